/*
 * Saves a raw address by posting {"rawUserAddress": address} to the save-address endpoint. The
 * background step reads the reply's "success" flag into a field, with the server's message as the
 * error. onPostExecute then calls onComplete or onError on the main thread. Nothing is reported
 * when no callback was given.
 */
package com.dalrinex.webservices;

import android.os.AsyncTask;

import com.dalrinex.util.Logger;
import com.dalrinex.util.ResultCallback;

import org.json.JSONObject;

public class SaveAddressTask extends AsyncTask<Void, Void, Void>{
    // post data for following
    private String address;
    // the parent callback for results
    private ResultCallback callback;
    // the outcome, reported on the main thread; the error is the server's message when it gave one
    private boolean success;
    /**
     * This default message is reported whenever the server gave no usable message: no body,
     * invalid JSON, no "success" key, or an exception.
     */
    private String error = "Something went wrong!";
    public SaveAddressTask(String address, ResultCallback callback){
        this.address = address;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try{
            String url = ApiEndpoints.SAVE_ADDRESS_URL;
            JSONObject params = new JSONObject();
            params.put("rawUserAddress", address);

            String response = ApiClient.post(url, String.valueOf(params));

            if(response!=null){
                JSONObject json = new JSONObject(response);
                if(json!=null){
                    if(json.has("success")){
                        // The outcome is recorded only when a callback exists, since nothing else
                        // reads it.
                        if(callback!=null){
                            // When "success" is false and the reply has no "message", getString
                            // throws. The catch then keeps the default error.
                            if(json.getBoolean("success"))
                                success = true;
                            else
                                error = json.getString("message");
                        }
                    }
                }
            }

            Logger.debug("SaveAddressTask", response);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if(callback!=null){
            if(success)
                callback.onComplete();
            else
                callback.onError(error);
        }
    }
}
