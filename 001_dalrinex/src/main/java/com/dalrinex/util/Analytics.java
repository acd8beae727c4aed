/*
 * Sends analytics events to Mixpanel for button taps, reminders, connectivity changes and crashes.
 * Each method builds a JSON property object with the current time in epoch seconds and fixed
 * channel and platform tags. It adds merchant and session values read from Preferences, tracks the
 * event on the shared Mixpanel instance from SdkInstance, and then identifies the user by the
 * stored user id. Any Exception, including a null Mixpanel instance or a JSON failure, is caught
 * and logged, so callers never see it.
 */
package com.dalrinex.util;

import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.dalrinex.SdkInstance;

import org.json.JSONObject;

public class Analytics {

    private static final String TAG = Analytics.class.getSimpleName();

    /**
     * Records a "User Tapped" event. This is the only method that also sends the stored current
     * domain.
     */
    public static void trackButtonTap(Context context, String buttonName) {
        Long tsLong = System.currentTimeMillis();
        try {

            JSONObject props = new JSONObject();
            MixpanelAPI mixpanelAPI = SdkInstance.getMixpanel();

            // Integer division drops the milliseconds before the value is stored as a string, e.g.
            // 1234567 ms becomes "1234".
            props.put("timestamp", String.valueOf(tsLong / 1000));
            props.put("Button name", buttonName);
            props.put("SdkChannel", "pubnub");
            props.put("SdkPlatform", "mobile");
            props.put("domain", Preferences.getInstance(context).getString("niki-sdk-current-domain"));
            props.put("SdkMerchant", Preferences.getInstance(context).getString("niki-sdk-merchant-name"));
            props.put("SdkMerchant", Preferences.getInstance(context).getString("niki-sdk-merchant-name"));
            props.put("Session Id", Preferences.getInstance(context).getString("session_id"));
            // Preference values are read again on every call, so a merchant, session or user id
            // stored later is picked up by the next event. Keys that were never stored are passed
            // as null.
            mixpanelAPI.track("User Tapped", props);
            mixpanelAPI.identify(Preferences.getInstance(context).getString("niki-sdk-user-id"));
        } catch (Exception e) {
            Log.e(TAG, "unexpected Json exception", e);
        }
    }

    /**
     * Records a "Reminder" event with the caller's reminder state and source.
     */
    public static void trackReminder(Context context, String reminderState, String source) {
        Long tsLong = System.currentTimeMillis();
        try {

            JSONObject props = new JSONObject();
            MixpanelAPI mixpanelAPI = SdkInstance.getMixpanel();

            props.put("timestamp", String.valueOf(tsLong / 1000));
            props.put("Reminder Source", source);
            props.put("SdkChannel", "pubnub");
            props.put("SdkPlatform", "mobile");
            props.put("SdkMerchant", Preferences.getInstance(context).getString("niki-sdk-merchant-name"));
            props.put("SdkMerchant", Preferences.getInstance(context).getString("niki-sdk-merchant-name"));
            props.put("Session Id", Preferences.getInstance(context).getString("session_id"));
            props.put("Reminder State", reminderState);
            mixpanelAPI.track("Reminder", props);
            mixpanelAPI.identify(Preferences.getInstance(context).getString("niki-sdk-user-id"));
        } catch (Exception e) {
            Log.e(TAG, "unexpected Json exception", e);
        }
    }


    /**
     * Here the status string itself is the Mixpanel event name and is also sent as a property, so
     * each distinct status becomes its own event.
     */
    public static void trackInternetStatus(Context context, String status) {
        Long tsLong = System.currentTimeMillis();
        try {

            JSONObject props = new JSONObject();
            MixpanelAPI mixpanelAPI = SdkInstance.getMixpanel();

            props.put("timestamp", String.valueOf(tsLong / 1000));
            props.put("Internet Status", status);
            props.put("SdkChannel", "pubnub");
            props.put("SdkPlatform", "mobile");
            props.put("SdkMerchant", Preferences.getInstance(context).getString("niki-sdk-merchant-name"));
            props.put("Session Id", Preferences.getInstance(context).getString("session_id"));
            mixpanelAPI.track(status, props);
            mixpanelAPI.identify(Preferences.getInstance(context).getString("niki-sdk-user-id"));
        } catch (Exception e) {
            // Goes through Logger without the exception, unlike the first two methods, which pass
            // it to Log.e.
            Logger.error(TAG, "unexpected Json exception");
        }
    }
    /**
     * Called by CrashHandler with the details of an uncaught throwable, before the process is
     * handed on to the previous handler.
     */
    public static void trackCrash(Context context, String stackTrace, String localizedMessage, String message,
                                  String cause, int lineNumber) {
        Long tsLong = System.currentTimeMillis();
        try {

            JSONObject props = new JSONObject();
            MixpanelAPI mixpanelAPI = SdkInstance.getMixpanel();

            props.put("timestamp", String.valueOf(tsLong / 1000));
            props.put("SdkChannel", "pubnub");
            props.put("stack trace", stackTrace);
            props.put("localized message", localizedMessage);
            props.put("message", message);
            props.put("cause", cause);

            // The line number is stored as a JSON number, while the timestamp is stored as a
            // string.
            props.put("linenumber",lineNumber);
            props.put("SdkPlatform", "mobile");
            props.put("SdkMerchant", Preferences.getInstance(context).getString("niki-sdk-merchant-name"));
            props.put("Session Id", Preferences.getInstance(context).getString("session_id"));
            mixpanelAPI.track("SDK crash", props);
            mixpanelAPI.identify(Preferences.getInstance(context).getString("niki-sdk-user-id"));
        } catch (Exception e) {
            Logger.error(TAG, "unexpected Json exception");
        }
    }
}
