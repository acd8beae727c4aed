/*
 * Parent of the screens here. It applies the library theme unless the host chose its parent theme,
 * and registers a local broadcast receiver for "close-nikichat" that stops the idle timer and
 * finishes the activity. It keeps one process-wide idle timer: the static sessionActive is set
 * true on create and on every user interaction. It is cleared by disconnectRunnable after
 * userIdleTimeout milliseconds without interaction, or in onDestroy when
 * NikiChatBaseActivity.isActivityVisible is false. Because the handler and runnable are static,
 * all instances share one pending disconnect.
 */
package com.dalrinex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.dalrinex.R;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;

public class NikiBaseActivity extends AppCompatActivity {
    /**
     * Default of 90000 ms, which is 90 seconds. A positive "niki-sdk-userIdleTime" preference
     * replaces it; the field is static, so the last value read applies to every screen.
     */
    private static long userIdleTimeout = 90000;
    public static boolean sessionActive = false;
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.debug("***********", "********RECEIVER*******");
                cancelIdleTimer();
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private static Handler idleHandler = new Handler();
    private static Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug("***********", "*******DISCONNECT********");
            NikiBaseActivity.sessionActive = false;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before subclasses call setContentView, so their views are inflated with
        // LibraryTheme unless "niki-sdk-parent-theme" is true.
        if (!Preferences.getInstance(this).getBoolean("niki-sdk-parent-theme")) {
            setTheme(R.style.LibraryTheme);
        }
        long idleTimeout = Preferences.getInstance(this).getLong("niki-sdk-userIdleTime");
        if (idleTimeout > 0) {
            Logger.debug("***********", "********user Time*******" + idleTimeout);
            userIdleTimeout = idleTimeout;
        }
        LocalBroadcastManager.getInstance(NikiBaseActivity.this).registerReceiver(closeReceiver, new IntentFilter("close-nikichat"));
        sessionActive=true;
        Logger.debug("***********", "********ON CREATE*******");
        resetIdleTimer();
        Logger.debug("***********", "********ON CREATE*******" + sessionActive);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug("***********", "********ON START*******");
    }

    /**
     * Removing the pending runnable before posting keeps at most one disconnect scheduled. For
     * example, with a 90 s timeout, interactions at 0 s and 60 s make sessionActive false at 150
     * s.
     */
    public void resetIdleTimer() {
        sessionActive=true;
        idleHandler.removeCallbacks(disconnectRunnable);
        idleHandler.postDelayed(disconnectRunnable, userIdleTimeout);
    }

    public void cancelIdleTimer() {
        idleHandler.removeCallbacks(disconnectRunnable);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Logger.debug("***********", "*************** User Interaction");
        resetIdleTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * The receiver is always unregistered; the rest of the cleanup runs only while the chat
     * activity is not visible. Otherwise the timer keeps running.
     */
    @Override
    protected void onDestroy() {
        try {
            LocalBroadcastManager.getInstance(NikiBaseActivity.this).unregisterReceiver(closeReceiver);
            if (!NikiChatBaseActivity.isActivityVisible) {
                cancelIdleTimer();
                closeReceiver = null;
                sessionActive = false;
                Logger.debug("***********", "*************** onDestroy() inside");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug("***********", "*************** onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }
}
