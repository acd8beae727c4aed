/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (not served by Maven
 * Central): the answers YouTubeApiServiceUtil gives here.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING,
    SERVICE_DISABLED
}
