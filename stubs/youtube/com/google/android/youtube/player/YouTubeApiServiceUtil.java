/*
 * Stand-in for the YouTube Android Player API's YouTubeApiServiceUtil (not served by Maven Central).
 * Only the call the SDK makes: whether the YouTube service is there, answered from whether the
 * YouTube app is installed and enabled on this device.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class YouTubeApiServiceUtil {

    static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(YOUTUBE_PACKAGE, 0);
            return info.enabled ? YouTubeInitializationResult.SUCCESS : YouTubeInitializationResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return YouTubeInitializationResult.SERVICE_MISSING;
        }
    }
}
