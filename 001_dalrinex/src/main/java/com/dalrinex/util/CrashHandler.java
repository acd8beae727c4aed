/*
 * Uncaught-exception handler that reports the crash through Analytics and then passes the
 * throwable to the handler that was installed beforehand.
 */
package com.dalrinex.util;

import android.content.Context;

import java.util.Arrays;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Context context;
    // the handler installed before this one, which ends the process
    private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * The previous handler is captured at construction. Build this object before installing it as
     * the default, or it would capture itself.
     */
    public CrashHandler(Context context) {
        this.context = context;
    }


    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Throwable cause = throwable.getCause();
        Logger.debug("***************","Error = " + (cause != null ? Arrays.toString(cause.getStackTrace()) : "null"));
        throwable.printStackTrace();
        // The cause string is null when there is no cause. The line number comes from the top
        // stack frame.
        Analytics.trackCrash(context, throwable.toString(), throwable.getLocalizedMessage(), throwable.getMessage(),
                cause != null ? cause.toString() : null, throwable.getStackTrace()[0].getLineNumber());
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

}
