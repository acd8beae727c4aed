/*
 * Logs a user in on a background thread by posting the caller's JSON body to the
 * registration-completion endpoint and parsing the reply into a Response with Gson. On success it
 * identifies the user in Mixpanel, sets their profile properties, tracks a "login successful"
 * event and flushes. It then saves the user's profile JSON and id in Preferences. The user object,
 * or null, passes from doInBackground to onPostExecute, which picks the callback. The error field
 * is the only other state shared between the two threads.
 */
package com.dalrinex.webservices;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.dalrinex.SdkInstance;
import com.dalrinex.models.Response;
import com.dalrinex.models.User;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;
import com.dalrinex.util.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<Void, Void, User> {
    private static final String TAG = LoginTask.class.getSimpleName();
    // the context in which the activity is
    private Context context;
    // the parent callback for results
    private ResultCallback callback;
    // post data for following
    private String requestBody;
    // the error to report on the main thread
    private String error;

    public LoginTask(Context context, ResultCallback handler, String jsonParams) {
        this.context = context;
        this.callback = handler;
        this.requestBody = jsonParams;
    }

    /**
     * Runs on the worker thread. It returns the user only for a non-error reply. It returns null
     * for a missing body, a server error, an unparsable reply or any exception thrown on the way,
     * since all of these are caught below.
     */
    @Override
    protected User doInBackground(Void... voids) {
        try {

            String response = ApiClient.post(ApiEndpoints.REGISTER_COMPLETION_URL, requestBody);

            if (response == null) {
                return null;
            }
                Logger.debug(TAG, response);
                Gson gson = new Gson();
                Response responseObj = gson.fromJson(response, Response.class);

                if (responseObj != null) {
                    if (responseObj.isError()) {
                        // The message is kept in a field because onPostExecute, on the main
                        // thread, is what reports it.
                        error = responseObj.getMessage();
                        return null;
                    } else {

                        // Additional JSON
                        JSONObject superProperties = new JSONObject();
                        // The timestamp is in whole seconds, so 12,345 ms becomes 12 and is sent
                        // as the string "12".
                        Long ts = System.currentTimeMillis() / 1000;
                        String timestamp = ts.toString();

                        try {
                            superProperties.put("timestamp", timestamp);
                            superProperties.put("SdkChannel", "pubnub");
                            superProperties.put("SdkPlatform", "mobile");
                            superProperties.put("SdkMerchant", Preferences.getInstance(context).getString("niki-sdk-merchant-name"));
                        } catch (JSONException ex) {
                            Log.e("RegisterActivity", "unexpected Json exception", ex);
                        }

                        // Both identify calls use the same user id, so the event and the people
                        // properties are tied to one user. Flush sends the queued data at once
                        // instead of waiting for a later batch.
                        MixpanelAPI mixpanel = SdkInstance.getMixpanel();
                        mixpanel.identify(responseObj.getUser().getUserId());
                        mixpanel.getPeople().identify(responseObj.getUser().getUserId());
                        mixpanel.getPeople().setPushRegistrationId(Preferences.getInstance(context).getString("niki-sdk-device-id"));
                        mixpanel.getPeople().set("$email", responseObj.getUser().getEmail());
                        mixpanel.getPeople().set("$name", responseObj.getUser().getName());
                        mixpanel.getPeople().set("$sdk_merchant", Preferences.getInstance(context).getString("niki-sdk-merchant-name"));
                        mixpanel.getPeople().set("$phone", responseObj.getUser().getPhoneNumber());
                        mixpanel.getPeople().set("$flavor", "");
                        mixpanel.getPeople().set("SdkChannel", "pubnub");
                        mixpanel.getPeople().set("SdkPlatform", "mobile");
                        mixpanel.getPeople().set("SdkMerchant", Preferences.getInstance(context).getString("niki-sdk-merchant-name"));
                        mixpanel.track("login successful", superProperties);
                        mixpanel.flush();

                        // storing user profile data
                        Preferences.getInstance(context).putString("niki-sdk-user-profile-data", gson.toJson(responseObj.getUser()));
                        // storing user Id
                        Preferences.getInstance(context).putString("niki-sdk-user-id", responseObj.getUser().getUserId());

                        return responseObj.getUser();
                    }
                } else {
                    if (responseObj != null && responseObj.isError()) {
                        error = responseObj.getMessage();
                    }
                }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A non-null user means success. Otherwise the error captured in the background is passed on.
     * It is still null when no server message was read, as with no response, an unparsable body or
     * an exception.
     */
    @Override
    protected void onPostExecute(User user) {
        super.onPostExecute(user);
        if (user != null) {
            callback.onComplete();
        } else {
            callback.onError(error);
        }
    }
}
