package com.dalrinex.util;

import android.util.Log;

/**
 * A simple wrapper over android.util.Log so that we can enable/disable logging in library.
 */
public class Logger {

    public static void debug(String tag, final String message) {

        if(isEnabled()) {

            if(message != null) { // yes, android logging also crashes
                Log.d(tag, message);
            }

        }

    }

    public static void info(String tag, final String message) {

        if(isEnabled()) {

            if(message != null) { // yes, android logging also crashes
                Log.i(tag, message);
            }

        }

    }

    public static void error(String tag, final String message) {

        if(isEnabled()) {

            if(message != null) { // yes, android logging also crashes
                Log.e(tag, message);
            }

        }

    }


    /**
     * Checks if logging is currently enabled.
     *
     * @return always false, logging is switched off
     */
    private static boolean isEnabled() {

        return false;
    }
}
