/*
 * Fetches the user's primary profile with a GET carrying the caller's parameters. When the reply
 * has "profile" and "success" is true, the profile JSON is stored in Preferences. The profile's
 * "userType" is then returned to onPostExecute, which reports it, or reports it missing, on the
 * main thread.
 */
package com.dalrinex.webservices;

import android.content.Context;
import android.os.AsyncTask;

import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;

import java.util.HashMap;

import org.json.JSONObject;

public class UserProfileTask extends AsyncTask<Void, Void, String> {
    private HashMap<String, String> params;
    private UserProfileCallback callback;
    private Context context;

    public interface UserProfileCallback{
        void onUserTypeLoaded(String userType);
        void onUserTypeMissing();
    }

    public UserProfileTask(Context context, UserProfileCallback callback, HashMap<String, String> params){
        this.callback = callback;
        this.params = params;
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try{
            String url = ApiEndpoints.PRIMARY_PROFILE_URL;
            // From here on, url holds the response body returned by ApiClient.get, not a URL.
            url = ApiClient.get(url, params);

            Logger.debug("url", url);

            String response = url;
            if(response==null)
                return null;

            JSONObject jsonObject = new JSONObject(response);
            if(jsonObject!=null){
                if(jsonObject.has("profile")){
                    // A reply with "profile" but no "success" key throws here and is caught,
                    // ending as a missing user type.
                    if(jsonObject.getBoolean("success")){
                        JSONObject data = jsonObject.getJSONObject("profile");
                        if(data!=null){
                            // The profile is stored under the same key the login and signup tasks
                            // use, even when it has no "userType". So onUserTypeMissing does not
                            // mean nothing was saved.
                            Preferences.getInstance(context).putString("niki-sdk-user-profile-data", data.toString());
                            if(data.has("userType")){
                                return data.getString("userType");
                            }
                        }
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
            Logger.debug("url", ex.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(String userType) {
        super.onPostExecute(userType);

        Logger.debug("url", userType);

        // Null covers every failure as well as a profile without "userType".
        if(userType!=null){
            callback.onUserTypeLoaded(userType);
        }else{
            callback.onUserTypeMissing();
        }

       }
}
