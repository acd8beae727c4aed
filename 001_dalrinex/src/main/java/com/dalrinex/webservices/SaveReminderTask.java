/*
 * Performs one reminder operation by posting the caller's body to the set, toggle or delete
 * endpoint, chosen by reminderType. The reply's "success" flag and message are kept in fields
 * during the background step. onPostExecute turns them into onComplete or onError on the main
 * thread when a callback was given.
 */
package com.dalrinex.webservices;

import android.os.AsyncTask;

import com.dalrinex.util.Logger;
import com.dalrinex.util.ResultCallback;

import org.json.JSONObject;

public class SaveReminderTask extends AsyncTask<Void, Void, Void> {
    // post data for following
    private String requestBody;
    // the parent callback for results
    private ResultCallback callback;
    // the outcome, reported on the main thread; the error is the server's message when it gave one
    private boolean success;
    private String error = "Something went wrong!";
    // the type of reminder operation: 0 = set, 1 = update, 2 = delete
    private int reminderType = 0;

    /**
     * reminderType must be 0, 1 or 2 to reach an endpoint. Any other value sends no request.
     */
    public SaveReminderTask(String requestBody, ResultCallback callback, int reminderType){
        this.requestBody = requestBody;
        this.callback = callback;
        this.reminderType = reminderType;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try{
            String response = null;
            // Type 1 goes to the toggle endpoint. For a value outside 0–2, the response stays
            // null, so the task ends with the default error.
            if(reminderType == 0){
                response = ApiClient.post(ApiEndpoints.IYE_REMINDER_SET_URL, requestBody);
            }else if(reminderType == 1){
                response = ApiClient.post(ApiEndpoints.IYE_REMINDER_TOGGLE_URL, requestBody);
            }else if(reminderType == 2){
                response = ApiClient.post(ApiEndpoints.IYE_REMINDER_DELETE_URL, requestBody);
            }
            if(response!=null){
                JSONObject json = new JSONObject(response);
                if(json!=null){
                    if(json.has("success")){
                        if(callback!=null){
                            // A false "success" with no "message" makes getString throw. The catch
                            // keeps the default error. A reply without a "success" key also keeps
                            // it.
                            if(json.getBoolean("success"))
                                success = true;
                            else
                                error = json.getString("message");
                        }
                    }
                }
            }
            Logger.debug("SaveReminderTask", response);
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
