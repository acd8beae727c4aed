package com.dalrinex.webservices;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.dalrinex.models.Response;
import com.dalrinex.util.Logger;

public class RegistrationCheckTask extends AsyncTask<Void, Void, Response> {
    // the parent callback for results
    private RegistrationCallback callback;
    // post data for following
    private String requestBody;

    // the interface for the registration check task

    public interface RegistrationCallback {
        void onRegistered(String message);
        void onNotRegistered();
        void onError(String errorMessage);
    }

    public RegistrationCheckTask( RegistrationCallback handler, String jsonParams ) {
        callback = handler;
        requestBody = jsonParams;
    }

    @Override
    protected Response doInBackground(Void... voids) {
        try {
            String response = ApiClient.post( ApiEndpoints.CHECK_REGISTRATION_URL, requestBody );
            Logger.debug("response" , response);

            if (response == null)
                return null;

            Gson gson = new Gson();
            return gson.fromJson(response, Response.class);
        }catch (Exception ex) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);

        // we have all the data in our response object.
        // let's just decide the routing
        if(response!=null && !response.isError() && response.isRegistered()) {
            callback.onRegistered(response.getMessage());
        } else if(response!=null && !response.isError() && !response.isRegistered()) {
            callback.onNotRegistered();
        } else {
            // show the error
            callback.onError("");
        }
    }
}
