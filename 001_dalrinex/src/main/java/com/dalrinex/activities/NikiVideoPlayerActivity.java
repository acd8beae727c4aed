/*
 * Plays one fixed remote video in a VideoView with a MediaController, and shows a cancelable
 * loading dialog until the player is prepared. The playback position survives recreation:
 * onSaveInstanceState stores it, onRestoreInstanceState reads it back, and onPrepared applies it,
 * auto-playing a fresh start but leaving a restored nonzero position paused.
 */
package com.dalrinex.activities;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalrinex.R;

public class NikiVideoPlayerActivity extends NikiBaseActivity {

    private VideoView videoView;
    private MediaController mediaController;
    /**
     * Milliseconds from getCurrentPosition. It stays 0 on a first launch, and 0 is what makes
     * onPrepared start playback.
     */
    private int savedPosition = 0;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.niki_activity_video_player);
        if (mediaController == null) {
            mediaController = new MediaController(this);
        }
        videoView = (VideoView) findViewById(R.id.video_view);
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setTitle("Niki");
        loadingDialog.setMessage("Loading please wait...");
        loadingDialog.setCancelable(true);
        loadingDialog.show();
        try {
            videoView.setMediaController(mediaController);
            videoView.setVideoPath("https://media.example/videos/intro_low.mp4");
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }

        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mediaPlayer) {
                loadingDialog.dismiss();
                // For example, after recreation at 42000 ms the video seeks to 42000 and stays
                // paused; on a first launch it seeks to 0 and starts.
                videoView.seekTo(savedPosition);
                if (savedPosition == 0) {
                    videoView.start();
                } else {
                    videoView.pause();
                }
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the position under "Position" and pauses, so playback does not continue while the
        // activity is being torn down.
        savedInstanceState.putInt("Position", videoView.getCurrentPosition());
        videoView.pause();
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savedPosition = savedInstanceState.getInt("Position");
        videoView.seekTo(savedPosition);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed has already finished the activity; these lines stop the player and
        // drop the controller and dialog references.
        videoView.stopPlayback();
        videoView.setMediaController(null);
        mediaController = null;
        loadingDialog = null;
        finish();
    }

    @Override
    protected void onDestroy() {
        // The loading dialog goes with the screen when the video was not ready yet
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }
}
