/*
 * Wraps android.util.Log for debug (also under the name log), error and info output. It drops every message when
 * NikiConfig.BUILD_FLAVOUR is SDKEnv.PRODUCTION, and it skips null messages instead of passing
 * them to Log.
 */
package com.dalrinex.utils;

import android.util.Log;

import com.dalrinex.config.NikiConfig;
import com.dalrinex.config.SDKEnv;

public class Logger {

    public static void debug(String tag, String msg) {
        if (isEnabled() && msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (isEnabled() && msg != null) {
            Log.e(tag, msg);
        }
    }


    public static void info(String tag, String msg) {
        if (isEnabled() && msg != null) {
            Log.i(tag, msg);
        }
    }


    private static boolean isEnabled() {
        if (NikiConfig.BUILD_FLAVOUR == SDKEnv.PRODUCTION) {
            return false;
        }
        return true;
    }
}
