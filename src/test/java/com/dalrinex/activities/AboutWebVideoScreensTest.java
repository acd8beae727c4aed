/*
 * Checks three screens through Robolectric without the test server. On the about screen, taps
 * start the video player, the web screen with a page extra, and a mail chooser. The web screen
 * loads its URL extra and drives its progress bar from its chrome client. The video player starts
 * once prepared and, after a configuration change rebuilds it, returns to the same position but
 * paused. Each test builds its own activity.
 */
package com.dalrinex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalrinex.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class AboutWebVideoScreensTest {

    @Test
    public void aboutOpensVideoPagesAndContactChooser() {
        // setupActivity runs create, start and resume, so the views are laid out and accept
        // clicks.
        NikiAboutActivity about = Robolectric.setupActivity(NikiAboutActivity.class);
        ShadowActivity shadow = shadowOf(about);
        assertEquals("About", ((TextView) about.findViewById(R.id.niki_title)).getText().toString());

        about.findViewById(R.id.niki_tvHowNikiWorks).performClick();
        // getNextStartedActivity removes each intent as it returns it, so every click is matched
        // with exactly the intent it started.
        assertEquals(NikiVideoPlayerActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // links and urls are parallel arrays: the view at index i must open the page at the same
        // index. The last two views lead to the same page.
        int[] links = {R.id.niki_tvTermsAndConditions, R.id.niki_tvFAQ, R.id.nameNiki, R.id.imageNiki};
        String[] urls = {"https://orbly.example/terms", "https://help.orbly.example/hc/en-us", "https://orbly.example/", "https://orbly.example/"};
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            Intent page = shadow.getNextStartedActivity();
            assertEquals(NikiWebActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(urls[i], page.getStringExtra("url_string"));
        }

        about.findViewById(R.id.niki_tcContactsUs).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent under EXTRA_INTENT, so the mail fields are
        // read from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@orbly.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Contact Orbly", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void webScreenLoadsGivenUrlAndShowsProgress() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NikiWebActivity.class)
                .putExtra("url_string", "http://127.0.0.1/help");
        NikiWebActivity web = Robolectric.buildActivity(NikiWebActivity.class, intent).setup().get();
        WebView page = (WebView) web.findViewById(R.id.payment_web_view);
        ProgressBar bar = (ProgressBar) web.findViewById(R.id.progress_bar_webview);
        assertEquals("http://127.0.0.1/help", shadowOf(page).getLastLoadedUrl());
        assertEquals("Niki", ((TextView) web.findViewById(R.id.niki_title)).getText().toString());

        // Calling the chrome client directly reports load progress without any network.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(1f, bar.getAlpha(), 0f);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        // Runs the main looper's delayed work for one second. After that, the bar must be fully
        // transparent at 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(100, bar.getProgress());
        assertEquals(0f, bar.getAlpha(), 0f);
    }

    @Test
    public void videoStartsAndKeepsPositionAcrossRotation() {
        ActivityController<NikiVideoPlayerActivity> player = Robolectric.buildActivity(NikiVideoPlayerActivity.class).setup();
        VideoView video = (VideoView) player.get().findViewById(R.id.video_view);
        assertEquals("https://media.example/videos/intro_low.mp4", shadowOf(video).getVideoPath());
        // Firing the prepared callback by hand, with no player, is what makes the screen start
        // playback; the shadow records the START state.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // 42000 ms, that is 42 seconds into the video.
        video.seekTo(42000);

        Configuration landscape = new Configuration(player.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        player.configurationChange(landscape);
        // Looked up again after the change, so the check holds whether the activity was recreated
        // or kept.
        VideoView rotated = (VideoView) player.get().findViewById(R.id.video_view);
        // The rotated view needs its own prepared callback; only then does it reach the saved
        // 42000 ms and stay paused.
        shadowOf(rotated).getOnPreparedListener().onPrepared(null);
        assertEquals(42000, rotated.getCurrentPosition());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(rotated).getCurrentVideoState());
    }
}
