/*
 * Completes a signup by posting the caller's JSON to the registration-completion endpoint and
 * parsing the reply into a Response with Gson. When the reply has a user and no error, several
 * steps follow. The user is identified in Mixpanel, and a "signup successful" event is tracked
 * with super properties that are also registered. Profile, attribution and signup-date properties
 * are set, and the data is flushed. The user's profile JSON and id are saved in Preferences. The
 * whole Response is handed to onPostExecute, so the server's message can reach the callback on
 * failure.
 */
package com.dalrinex.webservices;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.dalrinex.SdkInstance;
import com.dalrinex.models.Response;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;
import com.dalrinex.util.ResultCallback;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONObject;

public class SignupTask extends AsyncTask<Void, Void, Response> {
    // the context in which the activity is
    private Context context;
    // the parent callback for results
    private ResultCallback callback;
    // post data for following
    private String requestBody;

    public SignupTask(Context context, ResultCallback handler, String jsonParams){
        this.context = context;
        requestBody = jsonParams;
        callback = handler;
    }

    /**
     * Returns the parsed Response even when it is an error, so onPostExecute can show the server's
     * message. It returns null only for no body or a caught exception.
     */
    @Override
    protected Response doInBackground(Void... voids) {
        try{
            String response = ApiClient.post(ApiEndpoints.REGISTER_COMPLETION_URL, requestBody);
            Logger.debug("response" , response);

            if(response==null)
                return null;

            Gson gson = new Gson();
            Response responseObj = gson.fromJson(response, Response.class);
            if(responseObj!=null){

                // Analytics and storage run only when there is a user and no error. Any other
                // parsed reply is returned untouched.
                if(responseObj.getUser()!=null && !responseObj.isError()) {
                    // Additional JSON
                    JSONObject superProperties = new JSONObject();
                    // This timestamp is in milliseconds, unlike the whole seconds used by the
                    // login task.
                    Long ts = System.currentTimeMillis();
                    String timestamp = ts.toString();
                    String userIdentity = "";

                    //Mixpanel events
                    MixpanelAPI mixpanel = SdkInstance.getMixpanel();
                    // Track super properties --------
                    try {
                        superProperties.put("timestamp", timestamp);
                        superProperties.put("SdkMerchant", Preferences.getInstance(context).getString("niki-sdk-merchant-name"));
                        superProperties.put("SdkChannel", "pubnub");
                        superProperties.put("SdkPlatform", "mobile");

                    } catch (Exception ex) {
                        Log.e("NikiRegisterActivity", "unexpected Json exception", ex);
                    }

                    // identifying the user
                    userIdentity = responseObj.getUser().getUserId();
                    // Identifying before tracking ties the signup event to the user id rather than
                    // an anonymous one.
                    mixpanel.identify(userIdentity);
                    mixpanel.getPeople().identify(userIdentity);
                    mixpanel.track("signup successful", superProperties);
                    // Registering the same properties makes Mixpanel attach them to later events
                    // from this instance, not just this one.
                    mixpanel.registerSuperProperties(superProperties);

                    mixpanel.getPeople().setPushRegistrationId(Preferences.getInstance(context).getString("niki-sdk-device-id"));
                    mixpanel.getPeople().set("$email", responseObj.getUser().getEmail());
                    mixpanel.getPeople().set("$name", responseObj.getUser().getName());
                    mixpanel.getPeople().set("$phone", responseObj.getUser().getPhoneNumber());
                    mixpanel.getPeople().set("$flavor", "");

                    // Pass extra data
                    mixpanel.getPeople().set("$source", Preferences.getInstance(context).getString("utm_source"));
                    mixpanel.getPeople().set("$medium", Preferences.getInstance(context).getString("utm_medium"));
                    mixpanel.getPeople().set("$campaign", Preferences.getInstance(context).getString("utm_campaign"));
                    mixpanel.getPeople().set("$feature", Preferences.getInstance(context).getString("feature"));
                    mixpanel.getPeople().set("$myparam1", Preferences.getInstance(context).getString("myParam1"));
                    mixpanel.getPeople().set("$myparam2", Preferences.getInstance(context).getString("myParam2"));

                    mixpanel.getPeople().set("SdkChannel", "pubnub");
                    mixpanel.getPeople().set("SdkPlatform", "mobile");
                    mixpanel.getPeople().set("SdkMerchant", Preferences.getInstance(context).getString("niki-sdk-merchant-name"));
                    try {
                        TimeZone timeZone = TimeZone.getTimeZone("GMT");
                        // The date is formatted in GMT to the minute: year-month-day, a literal T,
                        // then hours and minutes, with no seconds or zone suffix. A failure here
                        // is swallowed, so the flush and storage still run.
                        DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                        utcFormat.setTimeZone(timeZone);
                        long now = System.currentTimeMillis();
                        mixpanel.getPeople().set("$signup_date", utcFormat.format(now));
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    mixpanel.flush();


                    // Storing user profile data
                    Preferences.getInstance(context).putString("niki-sdk-user-profile-data", gson.toJson(responseObj.getUser()));
                    // storing user Id
                    Preferences.getInstance(context).putString("niki-sdk-user-id", responseObj.getUser().getUserId());
                }
            }

            return responseObj;

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return null;
    }


    /**
     * There are three routes. A non-error reply calls onComplete even when it had no user and so
     * stored nothing. An error reply passes the server's message. A null reply uses a fixed
     * message.
     */
    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);
        super.onPostExecute(response);
        if(response!=null && !response.isError()){
            callback.onComplete();
        }else if(response!=null){
            callback.onError(response.getMessage());
        }else{
            callback.onError("Something went wrong!");
        }

    }
}
