/*
 * Wraps one private SharedPreferences file for the whole process. getInstance lazily creates the
 * singleton and, while preferences is still null, opens the file from the given context; after
 * that, the context passed in is ignored. Writes use a fresh editor with apply(), so reads see
 * them at once while the disk write happens later. clearAll instead commits synchronously and then
 * empties the model repositories. Getters return fixed defaults (null, 0 or false) for absent
 * keys.
 */
package com.dalrinex.utils;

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

/**
 * Persist sdk data.
 *
 */

public class PreferenceStore {

    /**
     * Every instance method reads the static preferences field that only init sets, so the store
     * must be obtained through getInstance, never through this field before that first call.
     */
    public static PreferenceStore instance;

    private static SharedPreferences preferences;

    private static SharedPreferences.Editor editor;

    private PreferenceStore() {
    }

    /**
     * Synchronized with getInstance on the class, so concurrent first calls open the file only
     * once.
     */
    private synchronized static void init(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences
                    ("niki-com.techbins.niki.shared_preference",
                            android.content.Context.MODE_PRIVATE);
            editor = preferences.edit();
        }
    }

    public synchronized static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        init(context);
        return instance;
    }


    /**
     * Save String value
     *
     * @param key   Unique key used for identifications
     * @param value String Value to be stored
     */
    public void putString(String key, String value) {
        // Each put is its own editor and apply(), so consecutive puts are separate edits rather
        // than one atomic batch.
        preferences.edit().putString(key, value).apply();
    }


    public void put(String key, String value) {
        putString(key, value);
    }

    public void put(String key, int value) {
        putInt(key, value);
    }

    public void put(String key, boolean value) {
        putBoolean(key, value);
    }

    /**
     * Remove an item from the shared preference
     *
     * @param key Key of the item to be removed
     */
    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * Save integer value
     *
     * @param key   Unique key of the value used for identifications
     * @param value Integer Value to be stored
     */
    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    /**
     * Save long value
     *
     * @param key   Unique key of the value used for identifications
     * @param value long Value to be stored
     */
    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * Save boolean value
     *
     * @param key   Unique key of the value used for identifications
     * @param value boolean Value to be stored
     */
    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Get String value from shared preference
     *
     * @param key The name of the preference values to retrieve.
     * @return String if the value exists and null if not
     */
    public String getString(String key) {
        // A value stored under this key with another type makes SharedPreferences throw
        // ClassCastException rather than return the default.
        return preferences.getString(key, null);
    }

    /**
     * Get integer value from shared preference
     *
     * @param key The name of the preference values to retrieve.
     * @return integer if the value exists and 0 if not
     */
    public int getInt(String key) {
        // An absent key and a stored 0 give the same result; use contains() to tell them apart.
        return preferences.getInt(key, 0);
    }

    /**
     * Get long value from shared preference
     *
     * @param key The name of the preference values to retrieve.
     * @return long if the value exists and 0 if not
     */
    public long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    /**
     * Get boolean value from shared preference
     *
     * @param key The name of the preference values to retrieve.
     * @return boolean if the value exists and false if not
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }


    /**
     * Check if the sdk contains the specific key stored in shared preferences
     *
     * @param key User specified key
     * @return boolean value
     */
    public boolean contains(String key) {
        return preferences.contains(key);
    }


    /**
     * Retrieve current user details
     *
     * @return User
     */
    public User getUser() {
        // The profile is stored as JSON text and parsed into User with Gson. An absent key or any
        // parse error gives null; the error is only printed.
        try {
            String userInfo = preferences.getString("niki-sdk-user-profile-data", null);
            if (userInfo == null)
                return null;
            return new Gson().fromJson(userInfo, User.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void clear(Context context) {
        clearAll(context);
    }

    /**
     * Clear all the sdk stored shared preferences
     */
    public void clearAll(Context context) {
        try {
            // commit() blocks until the file is written. If the preferences or any repository
            // throws, the repositories after it are not cleared, and the exception is only
            // printed.
            preferences.edit().clear().commit();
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
