/*
 * Handles uncaught exceptions. It logs the cause's stack frames (debug builds only), prints the
 * full trace, and reports the crash through AnalyticsTracker.trackCrash, using the line number of
 * the top stack frame.
 * Each crash is then handed on to the handler this one replaced.
 */
package com.dalrinex.utils;

import android.content.Context;

import java.util.Arrays;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    /** The handler this one replaces; each crash is handed on to it, so the process still ends. */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Throwable cause = ex.getCause();
        Logger.debug("***************", "Error = " + Arrays.toString(cause != null ? cause.getStackTrace() : null));
        ex.printStackTrace();
        // String.valueOf turns a missing cause into the text "null" instead of passing a null
        // value.
        AnalyticsTracker.trackCrash(context, ex.toString(),
                ex.getLocalizedMessage(), ex.getMessage(),
                String.valueOf(cause), ex.getStackTrace()[0].getLineNumber());
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
