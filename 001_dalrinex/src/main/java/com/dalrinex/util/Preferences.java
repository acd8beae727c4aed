/*
 * Singleton over one private SharedPreferences file that holds SDK settings, the user profile JSON
 * and session values. getInstance creates the instance and opens the file. The file handle is
 * static, so every accessor depends on getInstance having run first. Missing keys read as null, 0
 * or false. clearAllData wipes the file and then the model repositories.
 */
package com.dalrinex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.dalrinex.models.ButtonsRepository;
import com.dalrinex.models.ItemsRepository;
import com.dalrinex.models.MessageRepository;
import com.dalrinex.models.NotificationRepository;
import com.dalrinex.models.RecommendationDetailRepository;
import com.dalrinex.models.RecommendationRepository;
import com.dalrinex.models.User;

public class Preferences {
    public static Preferences instance;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    private Preferences() {
        /** Not allowed to use this constructor from outside this class. */
    }

    private static synchronized void init(Context context) {
        // The file is opened only once, and contexts passed on later calls are ignored.
        if (prefs == null) {
            prefs = context.getSharedPreferences("niki-com.techbins.niki.shared_preference", Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }

    public static synchronized Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences();
        }
        Preferences.init(context);
        return instance;
    }

    public void putString(String key, String value) {
        final SharedPreferences.Editor editor = prefs.edit();
        // apply() returns at once and writes to disk in the background. Reads through this object
        // see the new value immediately.
        editor.putString(key, value).apply();

    }

    public void remove(String key) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key).apply();
    }

    public void putInt(String key, int value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key,value).apply();
    }

    public String getString(String key) {
        // Null means the key is absent. getInt, getLong and getBoolean cannot tell a stored 0 or
        // false from a missing key, so use contains for that.
        return prefs.getString(key, null);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * Deserialises the stored profile JSON with Gson. Returns null if nothing is stored or if
     * parsing throws.
     */
    public User getUser() {
        String userString;
        User user;
        try {
            userString = prefs.getString("niki-sdk-user-profile-data", null);
            if (null == userString) {
                return null;
            }
            user = new Gson().fromJson(userString, User.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return user;
    }

    public void clearAllData(Context context) {
        try {
            // commit() blocks until the file is written, so the preferences are empty before any
            // repository is cleared. An exception in one repository skips the ones after it.
            prefs.edit().clear().commit();
            RecommendationDetailRepository.clearAllData(context);
            RecommendationRepository.clearAllData(context);
            ItemsRepository.clearAllData(context);
            ButtonsRepository.clearAllData(context);
            NotificationRepository.deleteAllNotification(context);
            MessageRepository.clearAllData(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
