/*
 * Sets up the SDK once per process, saves the host's session settings and user data in
 * PreferenceStore, and opens the chat screen. initNiki must run first: it creates the singleton
 * that getInstance and the launch methods need, fixes the environment, saves the config, installs
 * a crash handler, and on every call queues an onboarding fetch whose images go into the SDK image
 * cache. Instance methods then store user or extra data, launch chat, relay payment and app events
 * to the registered NikiCallback, and post statuses or tracked events on background tasks. logout
 * wipes stored data and the singleton so a later init can redo the setup.
 */
package com.dalrinex.config;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalrinex.SdkInstance;
import com.dalrinex.activities.NikiBaseActivity;
import com.dalrinex.activities.NikiRegisterActivity;
import com.dalrinex.utils.AnalyticsTracker;
import com.dalrinex.utils.CrashHandler;
import com.dalrinex.utils.Logger;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.webservices.ApiClient;
import com.dalrinex.webservices.ApiUrls;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/***************************************************
 * This class should be used to open the chat
 * window, set the user data and manage user
 * session.
 ***************************************************/
public class NikiConfig implements Serializable {
    private static final String logTag = NikiConfig.class.getSimpleName();
    /**
     * Singleton that is non-null only between the first initSdk and logout; its presence alone
     * decides whether setup runs again and whether the launch methods throw.
     */
    private static NikiConfig instance;
    /**
     * Defaults to BETA until initSdk copies the environment from SessionConfig; getBaseUrl falls
     * back on it only when no endpoint is cached or stored.
     */
    public static SDKEnv BUILD_FLAVOUR = SDKEnv.BETA;
    /**
     * Cached base URL set by launchChat, returned first by getBaseUrl, and reset to null by logout
     * so the next lookup reads preferences again.
     */
    public static String SERVICE_BASE_URL_ENDPOINT;
    /**
     * Mirrors BUILD_FLAVOUR == BETA but is updated only in initSdk, so it stays false until the
     * first init.
     */
    public static boolean BUILD_FLAVOUR_BETA = false;
    // Hosts of the payment calls (ApiUrls' flavour host), the merchant lookup, the score images and
    // the chat's map images; their fixed defaults when null
    public static String SECURE_BASE_URL_ENDPOINT;
    public static String MERCHANT_BASE_URL_ENDPOINT;
    public static String SCORE_IMAGE_BASE_URL_ENDPOINT;
    public static String MAPS_BASE_URL_ENDPOINT;
    /**
     * Set only by the three-argument initNiki and not cleared by logout; while null, payment and
     * app events are dropped.
     */
    private static NikiCallback callback;

    private NikiConfig() {
        // hidden constructor
    }

    /*
     * @param {Context} context Should be instance of either  Activity or Application.
     * It is advisable to pass an Application instance to avoid potential memory leaks.
     * @function {initSdk} Initialize the SDK
     */
    public synchronized static void initNiki(Context context, SessionConfig sessionConfig) {
        initSdk(context, sessionConfig);
    }

    /**
     * Stores the callback after init on every call, so a repeat call replaces the earlier listener
     * even when the SDK is already set up, while the two-argument form leaves it as it was.
     */
    public synchronized static void initNiki(Context context, SessionConfig sessionConfig, NikiCallback nikiCallback) {
        initSdk(context, sessionConfig);
        callback = nikiCallback;
    }

    /**
     * The one-time setup runs only while instance is null, so a second call keeps the first
     * environment and saved settings; the onboarding fetch below still runs each time with the new
     * key.
     */
    private static void initSdk(Context context, SessionConfig sessionConfig) {
        if (instance == null) {
            SdkInstance.init(context);
            instance = new NikiConfig();
            // Must be set before fetchOnboardData at the end of this method, because getBaseUrl
            // falls back on BUILD_FLAVOUR when nothing is cached or stored.
            BUILD_FLAVOUR = sessionConfig.getSdkEnv();
            BUILD_FLAVOUR_BETA = BUILD_FLAVOUR == SDKEnv.BETA;
            saveSessionConfig(context, sessionConfig);
            installCrashHandler(context);
        }
        Logger.log(logTag, "Init completed with unique key " + sessionConfig.getAccessKey());
        fetchOnboardData(context, sessionConfig.getAccessKey());
    }


    /**
     * Builds the user JSON from the non-null arguments only, so a missing field is left out rather
     * than stored as null; unlike the JSON overload it does not clear preferences when the phone
     * number changes, and any failure is printed and swallowed.
     */
    @Deprecated
    public void setUserData(Context context, String username, String email, String phone, String deviceId)
            throws RuntimeException {
        try {
            JSONObject userData = new JSONObject();
            if (phone != null) {
                userData.put("phoneNumber", phone);
                PreferenceStore.getInstance(context).put("niki-sdk-registered-phone-number", phone);
            }

            if (username != null)
                userData.put("name", username);

            if (email != null)
                userData.put("email", email);

            if (deviceId != null) {
                userData.put("regId", deviceId);
                PreferenceStore.getInstance(context).put("niki-sdk-device-id", deviceId);
            }

            // Replaces the stored user data even when every argument was null, in which case the
            // saved text is {}.
            PreferenceStore.getInstance(context).put("niki-sdk-user-data", String.valueOf(userData));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Null input throws; otherwise the object is stored as given. If it carries a phone number
     * that differs, ignoring case, from the stored one, every preference is wiped except the
     * unique and secret keys. Example: stored 111, new 222, so clear runs, both keys are written
     * back, then 222 is saved as the registered number.
     */
    public void setUserData(Context context, JSONObject userData) throws RuntimeException {
        if (userData != null) {
            try {
                if (userData.has("phoneNumber") ) {
                    String number = PreferenceStore.getInstance(context).getString("niki-sdk-registered-phone-number");
                    Logger.log("***** Saved Number", number + "Current no "+ userData.getString("phoneNumber"));
                    if (number != null && !number.equalsIgnoreCase(userData.getString("phoneNumber"))) {
                        // Both keys are read before clear so they can be restored; without this a
                        // user switch would erase the keys saved at init.
                        String uKey = PreferenceStore.getInstance(context).getString("niki-sdk-unique-key");
                        String sKey = PreferenceStore.getInstance(context).getString("niki-sdk-secret-key");
                        PreferenceStore.getInstance(context).clear(context);
                        PreferenceStore.getInstance(context).put("niki-sdk-unique-key",uKey);
                        PreferenceStore.getInstance(context).put("niki-sdk-secret-key",sKey);
                    }
                    PreferenceStore.getInstance(context).put("niki-sdk-registered-phone-number", userData.getString("phoneNumber"));
                }
                // regId is copied to the device-id key, as in the deprecated overload.
                if (userData.has("regId")) {
                    PreferenceStore.getInstance(context).put("niki-sdk-device-id", userData.getString("regId"));
                }
                PreferenceStore.getInstance(context).put("niki-sdk-user-data", String.valueOf(userData));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            throw new RuntimeException("Set not null user data;");
    }

    /**
     * Replaces any stored extra data with this object's text; null throws instead of clearing the
     * key.
     */
    public void setExtraMetaData(Context context, JSONObject extraData) throws RuntimeException {
        if (extraData != null) {
            try {
                PreferenceStore.getInstance(context).put("niki-sdk-extra-data", String.valueOf(extraData));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            throw new RuntimeException("Set not null extra data;");
    }

    /**
     * Throws until initNiki has run, and again after logout until the next init.
     */
    public synchronized static NikiConfig getInstance() {
        if (instance == null) {
            throw new RuntimeException("Init must be called before");
        }
        return instance;
    }


    public void startNikiChat(Context context) throws RuntimeException {

        // Still needed on an instance method, since a caller may hold a reference obtained before
        // logout reset the singleton.
        if (instance == null) {
            throw new RuntimeException("Init must be called before");
        }

        launchChat(context);

    }

    public void startNikiChat(Context context, JSONObject extraData) throws RuntimeException {

        if (instance == null) {
            throw new RuntimeException("Init must be called before");
        }
        try {
            // String.valueOf turns a null argument into the text null, which is stored instead of
            // removing the key; failures here do not stop the launch.
            PreferenceStore.getInstance(context).put("niki-sdk-extra-data", String.valueOf(extraData));
        } catch (Exception e) {
            e.printStackTrace();
        }
        launchChat(context);
    }


    /*
     * @Function logout Invalidates existing session and clears all saved credentials
     * Should be called in case of User logout or any other instance that requires the data to be cleared.
     * */
    public static void logout(Context context) {

        try {
            // The session id is read before clear below, because clearing would erase it; the
            // termination call runs on a background task and is not awaited.
            String sessionId = PreferenceStore.getInstance(context).getString("session_id");
            if (sessionId != null) {
                String logout_url = ApiUrls.terminateSessionUrl + sessionId;
                new SessionCloser().execute(logout_url);
            }
            PreferenceStore.getInstance(context).clear(context);
            // Resetting the endpoint and singleton lets the next initNiki redo the full setup and
            // getBaseUrl read fresh values; the callback is left as set and any exception is
            // ignored.
            SERVICE_BASE_URL_ENDPOINT = null;
            instance = null;

        } catch (Exception e) {
        }

    }

    /*
    * @Function to invalidate the Session without clearing of credentials
    * */
    public void invalidateSession(Context context) {
        // Ends only the server session: the stored session id is removed while keys, user data and
        // the singleton remain usable.
        try {

            String sessionId = PreferenceStore.getInstance(context).getString("session_id");
            if (sessionId != null) {
                String logout_url = ApiUrls.terminateSessionUrl + sessionId;
                new SessionCloser().execute(logout_url);
            }
            PreferenceStore.getInstance(context).remove("session_id");

        } catch (Exception e) {
        }

    }

    /*
     * @Function to check if user has closed existing chat session
     * @param context
     * @return Does not check for active chat session, instead checks if user is still on chat screen
     * or has performed other activity within app.
     */
    public boolean isUserActive(Context context){
        Logger.log("***********","********CHECK USER ACTIVE*******"+ NikiBaseActivity.sessionActive);
        // Reads a static flag kept by NikiBaseActivity; the context argument is not used.
        return NikiBaseActivity.sessionActive;
    }

    /*
     * @Function to close Existing chat session
     * @param context
     */
    public void closeChat(Context context){
        Logger.log("***********","********CLOSE CHAT CALLED*******");
        // Chat screens are closed through a local broadcast with action close-nikichat, so only
        // receivers for that action in this process react; with none registered nothing happens.
        Intent intent = new Intent("close-nikichat");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /*
     * @returns {boolean} true == initialized, false otherwise
     */
    public static boolean isNikiInitialized() {
        return instance != null ? true : false;
    }

    private static void launchChat(Context context) {
        // Resolving here also caches the endpoint, so later getBaseUrl calls skip preferences
        // until logout clears the field.
        SERVICE_BASE_URL_ENDPOINT = getBaseUrl(context);
        context.startActivity(new Intent(context, NikiRegisterActivity.class));
        AnalyticsTracker.trackInternetStatus(context,"SDK Open App");
    }

    private static void installCrashHandler(Context context) {
        // Replaces the default uncaught-exception handler for all threads of the process, so
        // crashes in the host app also reach CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
    }

    /**
     * Lookup order is the cached field, then the endpoint stored under service_endpoint, then a
     * fixed host chosen by BUILD_FLAVOUR. Example: after logout with nothing stored and
     * BUILD_FLAVOUR BETA, the beta host is returned; with any other environment, the production
     * host.
     */
    public static String getBaseUrl(Context context) {

        if (SERVICE_BASE_URL_ENDPOINT != null)
            return SERVICE_BASE_URL_ENDPOINT;

        else if (PreferenceStore.getInstance(context).getString("service_endpoint") != null)
            return PreferenceStore.getInstance(context).getString("service_endpoint");

        else if (BUILD_FLAVOUR == SDKEnv.BETA)
            return "https://beta-api.service.example/";

        return "https://api.service.example/";
    }

    /**
     * Applies the same phone-change rule as setUserData, but this clear keeps nothing; the keys
     * survive only because saveSessionConfig writes them right after this call.
     */
    private static void saveUserData(Context context, SessionConfig sessionConfig) {
        if (sessionConfig.getUserData() != null) {
            try {
                if (sessionConfig.getUserData().has("phoneNumber") ) {
                    String number = PreferenceStore.getInstance(context).getString("niki-sdk-registered-phone-number");
                    Logger.log("***** Saved Number", number + "Current no "+ sessionConfig.getUserData().getString("phoneNumber"));
                    if (number != null && !number.equalsIgnoreCase(sessionConfig.getUserData().getString("phoneNumber"))) {
                        PreferenceStore.getInstance(context).clear(context);
                    }
                    PreferenceStore.getInstance(context).put("niki-sdk-registered-phone-number", sessionConfig.getUserData().getString("phoneNumber"));
                }
                if (sessionConfig.getUserData().has("regId")) {
                    PreferenceStore.getInstance(context).put("niki-sdk-device-id", sessionConfig.getUserData().getString("regId"));
                }
                Logger.log("***** User Data", String.valueOf(sessionConfig.getUserData()));
                PreferenceStore.getInstance(context).put("niki-sdk-user-data", String.valueOf(sessionConfig.getUserData()));
                Logger.log("***** User Data after save", String.valueOf(sessionConfig.getUserData()));
                Logger.log("***** User Data from pref ",PreferenceStore.getInstance(context).getString("niki-sdk-user-data") );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void saveSessionConfig(Context context, SessionConfig sessionConfig) {

        // User data goes first because a phone-number change clears every preference; the keys and
        // display settings written below would otherwise be wiped.
        saveUserData(context, sessionConfig);
        PreferenceStore.getInstance(context).put("niki-sdk-unique-key", sessionConfig.getAccessKey());
        PreferenceStore.getInstance(context).put("niki-sdk-secret-key", sessionConfig.getSecret());
        if(sessionConfig.getMerchantTitle()!=null){
            PreferenceStore.getInstance(context).put("niki-merchant-title", sessionConfig.getMerchantTitle());
        }
        // Zero means unset for this color and for the resource ids below; entries without an else
        // branch keep whatever an earlier init stored.
        if(sessionConfig.getTitleColor() !=0){
            PreferenceStore.getInstance(context).put("niki-title-color", sessionConfig.getTitleColor());
        }

        // Flags are written on every init, so a later init can switch a feature off.
        if (sessionConfig.isParentTheme()) {
            PreferenceStore.getInstance(context).put("niki-sdk-parent-theme", true);
        } else {
            PreferenceStore.getInstance(context).put("niki-sdk-parent-theme", false);
        }

        // With no extra data the key is written with null rather than left holding an earlier
        // init's value.
        if (sessionConfig.getExtra() != null)
            PreferenceStore.getInstance(context).put("niki-sdk-extra-data", String.valueOf(sessionConfig.getExtra()));
        else
            PreferenceStore.getInstance(context).put("niki-sdk-extra-data", null);

        //Save gravity,resource id of logo to be displayed in toolbar,background color of chat window
        if (sessionConfig.getLogoGravity() == Gravity.CENTER)
            PreferenceStore.getInstance(context).put("niki-logo-gravity", sessionConfig.getLogoGravity());
        else
            PreferenceStore.getInstance(context).put("niki-logo-gravity", Gravity.LEFT);


        // Unlike the menu and back icons, logo and background are always written, 0 included, so
        // an earlier value is replaced.
        if (sessionConfig.getLogoResourceId() != 0) {
            PreferenceStore.getInstance(context).put("niki-logo-resource", sessionConfig.getLogoResourceId());
        } else
            PreferenceStore.getInstance(context).put("niki-logo-resource", 0);

        if (sessionConfig.getBackgroundColor() != 0) {
            PreferenceStore.getInstance(context).put("niki-background-color", sessionConfig.getBackgroundColor());
        } else
            PreferenceStore.getInstance(context).put("niki-background-color", 0);

        //Save menu icon resource id
        if (sessionConfig.getMenuIconResourceId() != 0) {
            PreferenceStore.getInstance(context).put("niki-menu-icon", sessionConfig.getMenuIconResourceId());
        }

        if (sessionConfig.getHelpColor() != 0){
            PreferenceStore.getInstance(context).put("niki-help-ic-color", sessionConfig.getHelpColor());
        }

        //Save back icon resource id
        if (sessionConfig.getBackIconResourceId() != 0) {
            PreferenceStore.getInstance(context).put("niki-back-icon", sessionConfig.getBackIconResourceId());
        }

        if (sessionConfig.isHelpEnabled()){
            PreferenceStore.getInstance(context).put("niki_help_enabled", true);
        }else {
            PreferenceStore.getInstance(context).put("niki_help_enabled", false);
        }

        if (sessionConfig.isMenuEnabled()){
            PreferenceStore.getInstance(context).put("niki_menu_enabled", true);
        }else {
            PreferenceStore.getInstance(context).put("niki_menu_enabled", false);
        }
    }

    /**
     * Sends a bodiless POST to the termination URL off the main thread; errors are only printed
     * and nobody waits for the result.
     */
    private static class SessionCloser extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... urls) {
            try {
                ApiClient.post(urls[0], (HashMap) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Requests onboarding content for the access key, saves the whole response as text, then
     * queues one image download per entry that has a link. Example: key abc gives base plus
     * onboard/educate/abc, so the base URL has to end with a slash. A failed request is ignored,
     * leaving earlier stored data in place.
     */
    private static void fetchOnboardData(final Context context, String key) {
        String url = getBaseUrl(context) + "onboard/educate" + "/"+key;
         JsonObjectRequest onboardDataRequest =
                new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Logger.log("Response - ", response.toString());
                            // Saved before the images are read, so the text is kept even if
                            // parsing the images array throws.
                            PreferenceStore.getInstance(context).put("onboard-data-list", response.toString());
                            if (response.has("images")) {
                                //cache each onboarding image from the server
                                JSONArray imagesLinkArray = response.getJSONArray("images");
                                if (imagesLinkArray != null) {
                                    for (int i = 0; i < imagesLinkArray.length(); i++) {
                                        JSONObject entity = imagesLinkArray.getJSONObject(i);
                                        if (entity.has("link")) {

                                            String imgUrl = entity.getString("link");
                                            downloadImage(context, imgUrl);
                                        }
                                    }
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        SdkInstance.getRequestQueue(context).add(onboardDataRequest);
    }

    /**
     * Each image is decoded to at most 550 by 550 pixels with center crop and cached under its own
     * URL, the key later lookups need. The availability flag becomes true after the first
     * successful download; failures leave it unchanged.
     */
    private static void downloadImage(final Context context, final String url) {
        ImageRequest imgRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                SdkInstance.getInstance(context).getImageCache().putBitmap(url, response);
                PreferenceStore.getInstance(context).put("onboard-data-available", true);
                Logger.log("************", "saving image");
            }
        }, 550, 550, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        SdkInstance.getRequestQueue(context).add(imgRequest);
    }

    /**
     * Stores the link value under deep-link-data, opens chat, then records a click event; tracking
     * comes after the launch and catches its own errors, so it cannot stop the chat from opening.
     */
    public void sendDeepLinkData(Context context,String value){
        try {
            PreferenceStore.getInstance(context).put("deep-link-data", value);
            launchChat(context);
            //Track Deeplink click event
            trackDeepLink(context,value);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void trackDeepLink(Context context,String value){

        try{
            trackEvent(context,"click",value);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Forwarded only when both the value and a callback are set; otherwise the event is silently
     * dropped.
     */
    public void onPaymentRedirect(JSONObject value){
        if(value!=null && callback!=null){
            callback.onInitPayment(value);
        }
    }

    public void onAppEvent(JSONObject value){
        if(value!=null && callback!=null){
            callback.onAppEvent(value);
        }
    }

    /**
     * Posts the JSON text to the bank-response URL on a background task; the caller gets no result
     * or error back.
     */
    public void updatePaymentStatus(JSONObject value){
        new PaymentStatusUploader().execute(value);
    }

    public void updateEventStatus(JSONObject value){
        new EventStatusUploader().execute(value);
    }

    /**
     * Started with execute, so it runs on AsyncTask's serial executor and queues behind other
     * tasks started the same way, such as SessionCloser.
     */
    private class PaymentStatusUploader extends AsyncTask<JSONObject,Void,Void>{

        @Override
        protected Void doInBackground(JSONObject... params) {
            ApiClient.post(ApiUrls.banksResponseUrl,String.valueOf(params[0]));
            return null;
        }
    }

    private class EventStatusUploader extends AsyncTask<JSONObject,Void,Void>{

        @Override
        protected Void doInBackground(JSONObject... params) {
            ApiClient.post(ApiUrls.sessionEventsCallbackUrl,String.valueOf(params[0]));
            return null;
        }
    }

    /**
     * Builds the event body on the calling thread and posts it in the background. userId comes
     * from the niki-sdk-user-id preference; when that is null, JSONObject.put removes the key, so
     * the field is left out of the body.
     */
    private void trackEvent(Context context,final String eventName, final String data) {
        try {
            final JSONObject eventData = new JSONObject();
            eventData.put("userId", PreferenceStore.getInstance(context).getString("niki-sdk-user-id"));
            eventData.put("event_name",eventName);
            eventData.put("data", data);

            AsyncTask<Void, Void, Void> sendEventTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Logger.log("Event Data",eventData.toString());
                        ApiClient.post(ApiUrls.eventTrackUrl, eventData.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

            };
            // executeOnExecutor with the thread pool lets the event post run in parallel instead
            // of waiting behind tasks on the serial executor.
            sendEventTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}
