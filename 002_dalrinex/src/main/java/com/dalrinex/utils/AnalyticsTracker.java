/*
 * Sends usage events to Mixpanel through the shared MixpanelAPI returned by
 * SdkInstance.getMixpanel(). Each method builds a fresh JSONObject with common properties
 * (timestamp, channel and platform tags, merchant name and session id read from PreferenceStore)
 * plus its own event fields, then calls track. Most methods then call identify with the stored
 * user id. Every exception, including a null Mixpanel instance or a JSON error, is caught and
 * logged, so tracking never throws into the caller.
 */
package com.dalrinex.utils;

import android.content.Context;
import android.util.Log;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.dalrinex.SdkInstance;

import org.json.JSONObject;

/**
 * Mixpanel event tracking class.
 */

public class AnalyticsTracker {

    private static final String TAG = AnalyticsTracker.class.getSimpleName();

    /**
     * Track button tap interactions the user makes
     * @param context   Activity context
     * @param button    Button name
     */
    public static void trackButtonTap(Context context, String button) {
        try {
            // Integer division turns milliseconds into whole seconds, stored as a string; for
            // example, 1700000000123 becomes "1700000000".
            Long timeStamp = System.currentTimeMillis();
            JSONObject data = new JSONObject();
            MixpanelAPI mixpanel = SdkInstance.getMixpanel();
            data.put("timestamp", String.valueOf(timeStamp / 1000));
            data.put("Button name", button);
            data.put("SdkChannel", "pubnub");
            data.put("SdkPlatform", "mobile");
            // getString returns null for an absent preference, and org.json's put with a null
            // value leaves that property out instead of storing a null.
            data.put("domain", PreferenceStore.getInstance(context).getString("niki-sdk-current-domain"));
            data.put("SdkMerchant", PreferenceStore.getInstance(context).getString("niki-sdk-merchant-name"));
            data.put("SdkMerchant", PreferenceStore.getInstance(context).getString("niki-sdk-merchant-name"));
            data.put("Session Id", PreferenceStore.getInstance(context).getString("session_id"));
            // identify runs only after track returns without throwing, using the id stored under
            // niki-sdk-user-id, which may be null.
            mixpanel.track("User Tapped", data);
            mixpanel.identify(PreferenceStore.getInstance(context).getString("niki-sdk-user-id"));
        } catch (Exception e) {
            Log.e(TAG, "unexpected Json exception", e);
        }
    }


    /**
     * Track reminder interactions the user makes
     * @param context   Activity context
     * @param status    Reminder status
     * @param source    Reminder source
     */
    public static void trackReminder(Context context, String status, String source) {
        // Records a "Reminder" event with the reminder's source and state alongside the common
        // properties.
        try {
            Long timeStamp = System.currentTimeMillis();
            JSONObject data = new JSONObject();
            MixpanelAPI mixpanel = SdkInstance.getMixpanel();
            data.put("timestamp", String.valueOf(timeStamp / 1000));
            data.put("Reminder Source", source);
            data.put("SdkChannel", "pubnub");
            data.put("SdkPlatform", "mobile");
            data.put("SdkMerchant", PreferenceStore.getInstance(context).getString("niki-sdk-merchant-name"));
            data.put("SdkMerchant", PreferenceStore.getInstance(context).getString("niki-sdk-merchant-name"));
            data.put("Session Id", PreferenceStore.getInstance(context).getString("session_id"));
            data.put("Reminder State", status);
            mixpanel.track("Reminder", data);
            mixpanel.identify(PreferenceStore.getInstance(context).getString("niki-sdk-user-id"));
        } catch (Exception e) {
            Log.e(TAG, "unexpected Json exception", e);
        }
    }


    /**
     * Track user internet connectivity status
     * @param context   Activity context
     * @param channel   Internet status, also used as the event name
     * @param status    Value tracked as "field"
     */
    public static void trackInternetStatus(Context context, String channel, String status) {
        // This overload adds the status under "field", sends the event under the channel's own
        // name, and does not call identify.
        try {
            JSONObject data = new JSONObject();
            MixpanelAPI mixpanel = SdkInstance.getMixpanel();
            data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            data.put("Internet Status", channel);
            data.put("SdkChannel", "pubnub");
            data.put("SdkPlatform", "mobile");
            data.put("SdkMerchant", PreferenceStore.getInstance(context).getString("niki-sdk-merchant-name"));
            data.put("field", status);
            data.put("Session Id", PreferenceStore.getInstance(context).getString("session_id"));
            mixpanel.track(channel, data);
        } catch (Exception e) {
            // Logger.error drops the exception itself and prints nothing when the build flavour is
            // PRODUCTION, unlike the Log.e calls in the reminder and tap methods.
            Logger.error(TAG, "unexpected Json exception");
        }
    }

    /**
     * Track user internet connectivity status
     * @param context   Activity context
     * @param channel   Internet status, also used as the event name
     */
    public static void trackInternetStatus(Context context, String channel) {
        // Same event shape as the three-argument overload, but without "field", and it reads the
        // merchant name from preferences, as that overload does, and calls identify afterwards.
        try {
            JSONObject data = new JSONObject();
            MixpanelAPI mixpanel = SdkInstance.getMixpanel();
            data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            data.put("Internet Status", channel);
            data.put("SdkChannel", "pubnub");
            data.put("SdkPlatform", "mobile");
            data.put("SdkMerchant", PreferenceStore.getInstance(context).getString("niki-sdk-merchant-name"));
            data.put("Session Id", PreferenceStore.getInstance(context).getString("session_id"));
            mixpanel.track(channel, data);
            mixpanel.identify(PreferenceStore.getInstance(context).getString("niki-sdk-user-id"));
        } catch (Exception e) {
            Logger.error(TAG, "unexpected Json exception");
        }
    }


    /**
     * Track application crashes
     * @param context                       Activity context
     * @param stackTrace                    Stack trace of crash
     * @param localizedMessage              Localized crash message
     * @param message                       Crash message
     * @param cause Reason for crash
     * @param lineNumber                    The line number at which the crash happened
     */
    public static void trackCrash(Context context, String stackTrace, String
                                  localizedMessage, String message, String cause, int lineNumber) {
        // Reports the crash details under the fixed event name "SDK crash".
        try {
            JSONObject data = new JSONObject();
            MixpanelAPI mixpanel = SdkInstance.getMixpanel();
            data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            data.put("SdkChannel", "pubnub");
            data.put("stack trace", stackTrace);
            data.put("localized message", localizedMessage);
            data.put("message", message);
            data.put("cause", cause);
            // The line number is the only numeric property; all the others are strings.
            data.put("linenumber", lineNumber);
            data.put("SdkPlatform", "mobile");
            data.put("SdkMerchant", PreferenceStore.getInstance(context).getString("niki-sdk-merchant-name"));
            data.put("Session Id", PreferenceStore.getInstance(context).getString("session_id"));
            mixpanel.track("SDK crash", data);
            mixpanel.identify(PreferenceStore.getInstance(context).getString("niki-sdk-user-id"));
        } catch (Exception e) {
            Logger.error(TAG, "unexpected Json exception");
        }
    }

    public static void trackReminderWithMessage(Context context, String status, String source, String message) {
        // Sends the same "Reminder" event as trackReminder with an extra "message" property, and
        // does not call identify afterwards.
        try {
            Long timeStamp = System.currentTimeMillis();
            JSONObject data = new JSONObject();
            MixpanelAPI mixpanel = SdkInstance.getMixpanel();
            data.put("timestamp", String.valueOf(timeStamp / 1000));
            data.put("Reminder Source", source);
            data.put("SdkChannel", "pubnub");
            data.put("SdkPlatform", "mobile");
            data.put("SdkMerchant", PreferenceStore.getInstance(context).getString("niki-sdk-merchant-name"));
            data.put("message", message);
            data.put("Session Id", PreferenceStore.getInstance(context).getString("session_id"));
            data.put("Reminder State", status);
            mixpanel.track("Reminder", data);
        } catch (Exception e) {
            Log.e(TAG, "unexpected Json exception", e);
        }

    }
}
