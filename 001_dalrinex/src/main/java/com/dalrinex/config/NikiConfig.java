package com.dalrinex.config;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;

import com.dalrinex.AnalyticsProvider;
import com.dalrinex.activities.NikiBaseActivity;
import com.dalrinex.activities.NikiRegisterActivity;
import com.dalrinex.util.Analytics;
import com.dalrinex.util.CrashHandler;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;

import java.io.Serializable;

import org.json.JSONObject;

/***************************************************
 * This class should be used to open the chat
 * window, set the user data and manage user
 * session.
 ***************************************************/
public class NikiConfig implements Serializable {

    private static final String TAG = NikiConfig.class.getSimpleName();
    public static String SERVICE_BASE_URL_ENDPOINT;
    public static boolean BUILD_FLAVOUR_BETA = false;
    private static NikiConfig instance;

    private NikiConfig() {
    }

    public static synchronized void initNiki(Context context, final SessionConfig configData) {
        if (instance == null) {
            AnalyticsProvider.init(context);
            instance = new NikiConfig();
            if (configData.getUserData() != null) {
                try {
                    if (configData.getUserData().has("phoneNumber")) {
                        String savedNumber = Preferences.getInstance(context).getString("niki-sdk-registered-phone-number");
                        Logger.debug("***** Saved Number", savedNumber + "Current no " + configData.getUserData().getString("phoneNumber"));
                        if (savedNumber != null) {
                            if (!savedNumber.equalsIgnoreCase(configData.getUserData().getString("phoneNumber"))) {
                                Preferences.getInstance(context).clearAllData(context);
                            }
                        }
                        Preferences.getInstance(context).putString2("niki-sdk-registered-phone-number", configData.getUserData().getString("phoneNumber"));
                    }
                    if (configData.getUserData().has("regId")) {
                        Preferences.getInstance(context).putString2("niki-sdk-device-id", configData.getUserData().getString("regId"));
                    }
                    Logger.debug("***** User Data", String.valueOf(configData.getUserData()));
                    Preferences.getInstance(context).putString2("niki-sdk-user-data", String.valueOf(configData.getUserData()));
                    Logger.debug("***** User Data after save", String.valueOf(configData.getUserData()));
                    Logger.debug("***** User Data from pref ", Preferences.getInstance(context).getString("niki-sdk-user-data"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Preferences.getInstance(context).putString2("niki-sdk-unique-key", configData.getAccessKey());
            Preferences.getInstance(context).putString2("niki-sdk-secret-key", configData.getSecret());
            if (configData.getMerchantTitle() != null) {
                Preferences.getInstance(context).putString2("niki-merchant-title", configData.getMerchantTitle());
            }
            if (configData.getTitleColor() != 0) {
                Preferences.getInstance(context).putInt2("niki-title-color", configData.getTitleColor());
            }
            if (configData.isParentTheme()) {
                Preferences.getInstance(context).putBoolean2("niki-sdk-parent-theme", true);
            } else {
                Preferences.getInstance(context).putBoolean2("niki-sdk-parent-theme", false);
            }
            if (configData.getExtra() != null) {
                Preferences.getInstance(context).putString2("niki-sdk-extra-data", String.valueOf(configData.getExtra()));
            } else {
                Preferences.getInstance(context).putString2("niki-sdk-extra-data", null);
            }
            if (configData.getLogoGravity() == Gravity.CENTER) {
                Preferences.getInstance(context).putInt2("niki-logo-gravity", configData.getLogoGravity());
            } else {
                Preferences.getInstance(context).putInt2("niki-logo-gravity", Gravity.LEFT);
            }

            if (configData.getLogoResourceId() != 0) {
                Preferences.getInstance(context).putInt2("niki-logo-resource", configData.getLogoResourceId());
            } else {
                Preferences.getInstance(context).putInt2("niki-logo-resource", 0);
            }
            if (configData.getBackgroundColor() != 0) {
                Preferences.getInstance(context).putInt2("niki-background-color", configData.getBackgroundColor());
            } else {
                Preferences.getInstance(context).putInt2("niki-background-color", 0);
            }
            if (configData.getMenuIconResourceId() != 0) {
                Preferences.getInstance(context).putInt2("niki-menu-icon", configData.getMenuIconResourceId());
            }
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
        }
        Logger.debug(TAG, "Init completed with unique key " + configData.getAccessKey());
    }

    //Stores the user data; phone number and regId are also saved separately.
    @Deprecated
    public void setUserData(Context context, String userName, String groupName, String ID, String regId) {
        try {
            JSONObject userData = new JSONObject();
            if (ID != null) {
                userData.put("phoneNumber", ID);
                Preferences.getInstance(context).putString2("niki-sdk-registered-phone-number", ID);
            }
            if (userName != null) {
                userData.put("name", userName);
            }
            if (groupName != null) {
                userData.put("email", groupName);
            }
            if (regId != null) {
                userData.put("regId", regId);
                Preferences.getInstance(context).putString2("niki-sdk-device-id", regId);
            }
            Preferences.getInstance(context).putString2("niki-sdk-user-data", String.valueOf(userData));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Stores the user data; a changed phone number clears stored data but keeps the unique and secret key.
    public void setUserData(Context context, JSONObject userData) {
        if (userData != null) {
            try {
                if (userData.has("phoneNumber")) {
                    String savedNumber = Preferences.getInstance(context).getString("niki-sdk-registered-phone-number");
                    Logger.debug("***** Saved Number", savedNumber + "Current no " + userData.getString("phoneNumber"));

                    if (savedNumber != null) {
                        if (!savedNumber.equalsIgnoreCase(userData.getString("phoneNumber"))) {
                            String uniqueKey = Preferences.getInstance(context).getString("niki-sdk-unique-key");
                            String secretKey = Preferences.getInstance(context).getString("niki-sdk-secret-key");
                            Preferences.getInstance(context).clearAllData(context);
                            Preferences.getInstance(context).putString2("niki-sdk-unique-key", uniqueKey);
                            Preferences.getInstance(context).putString2("niki-sdk-secret-key", secretKey);
                        }
                    }
                    Preferences.getInstance(context).putString2("niki-sdk-registered-phone-number", userData.getString("phoneNumber"));
                }
                if (userData.has("regId")) {
                    Preferences.getInstance(context).putString2("niki-sdk-device-id", userData.getString("regId"));
                }
                Preferences.getInstance(context).putString2("niki-sdk-user-data", String.valueOf(userData));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            throw new RuntimeException("Set not null user data;");
        }
    }

    //Stores extra JSON metadata for the user.
    public void setExtraMetaData(Context context, JSONObject extraData) {
        if (extraData != null) {
            try {
                Preferences.getInstance(context).putString2("niki-sdk-extra-data", String.valueOf(extraData));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            throw new RuntimeException("Set not null extra data;");
        }
    }


    public static synchronized NikiConfig getInstance() {
        if (null == instance) {
            throw new RuntimeException("Init must be called before");
        }
        return instance;
    }


    //Open Niki ChatBot
    public void startNikiChat(Context context) {
        if (null == instance) {
            throw new RuntimeException("Init must be called before");
        }
        openChatActivity(context);
    }

    //Open ChatBot with Extra data.
    public void startNikiChat(Context context, JSONObject extraData) {
        if (null == instance) {
            throw new RuntimeException("Init must be called before");
        }
        try {
            Preferences.getInstance(context).putString2("niki-sdk-extra-data", String.valueOf(extraData));
        } catch (Exception e) {
            e.printStackTrace();
        }
        openChatActivity(context);
    }

    //For Logout, all preferences are removed and the singleton is reset.
    public void logout(Context context) {
        Preferences.getInstance(context).clearAllData(context);
        SERVICE_BASE_URL_ENDPOINT = null;
        instance = null;
    }

    //Return true if User is actively using the service.
    public boolean isUserActive(Context context) {
        Logger.debug("***********", "********CHECK USER ACTIVE*******" + NikiBaseActivity.userActive);
        return NikiBaseActivity.userActive;
    }

    //Broadcasts a request to close the chat screen.
    public void closeChat(Context context) {
        Logger.debug("***********", "********CLOSE CHAT CALLED*******");
        Intent intent = new Intent("close-nikichat");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    //Check Niki Singleton is initialized.
    public static boolean isNikiInitialized() {
        return instance != null;
    }


    private static void openChatActivity(Context context) {
        SERVICE_BASE_URL_ENDPOINT = getBaseUrl(context);
        Intent i = new Intent(context, NikiRegisterActivity.class);
        context.startActivity(i);
        Analytics.trackInternetStatus(context, "SDK Open App");
    }

    public static String getBaseUrl(Context context)
    {
        //A stored endpoint overrides the default of the build flavour.
        if (BUILD_FLAVOUR_BETA) {
            if (Preferences.getInstance(context).getString("service_endpoint") != null) {
                return Preferences.getInstance(context).getString("service_endpoint");
            } else {
                return "http://beta-api.chat-service.example/";
            }
        } else {
            if (Preferences.getInstance(context).getString("service_endpoint") != null) {
                return Preferences.getInstance(context).getString("service_endpoint");
            } else {
                return "https://api.chat-service.example/";
            }
        }

    }

    public void sendDeepLinkData(Context context, String deepLinkData) {
           try {
            Preferences.getInstance(context).putString2("deep-link-data", deepLinkData);
            openChatActivity(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
