package com.dalrinex.example;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrinex.TestServer;
import com.dalrinex.config.NikiConfig;
import com.dalrinex.config.SessionConfig;
import com.dalrinex.server.ServerState;
import com.dalrinex.server.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: a host app's part and no more. It points the SDK at the stand-in server, initialises
 * it with the stand-in merchant's keys and a user's data, opens the chat and lets the SDK's own
 * screens go on; the services the SDK starts run as Android would run them. Each screen the SDK
 * opens is written to target/example-host-N-Screen.png, and its class and visible texts are
 * printed. Not part of the suite (the name does not end in Test):
 * mvn -B test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExampleHost {

    @Test
    public void start() throws Exception {
        StandInServer server = TestServer.get();
        System.out.println("Stand-in server at " + server.baseUrl());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "3a9e0c41d27b58f6");

        // The settings that point the SDK at a backend: the service base URL, the payment calls' host,
        // the merchant lookup, the score images and the chat's map images.
        NikiConfig.SERVICE_BASE_URL_ENDPOINT = server.baseUrl();
        NikiConfig.SECURE_BASE_URL_ENDPOINT = server.baseUrl();
        NikiConfig.MERCHANT_BASE_URL_ENDPOINT = server.baseUrl();
        NikiConfig.SCORE_IMAGE_BASE_URL_ENDPOINT = server.baseUrl() + "images/";
        NikiConfig.MAPS_BASE_URL_ENDPOINT = server.baseUrl();

        JSONObject user = new JSONObject().put("name", "Asha Rao")
                .put("email", "asha@example.com").put("phoneNumber", "9000012345");
        NikiConfig.initNiki(host, new SessionConfig.Builder().setAccessKey(ServerState.ACCESS_KEY)
                .setSecret(ServerState.SECRET).setUserData(user).build());
        NikiConfig.getInstance().startNikiChat(host);

        Intent next = shadowOf(host).getNextStartedActivity();
        for (int n = 1; next != null && n <= 5; n++) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            next = settle(screen, n, server);
        }
    }

    /**
     * Runs the main looper and the services the SDK starts until the screen opens another one, or
     * what it shows and what the server got stay the same for 3 s; then writes the last frame in
     * which it showed something to a PNG and prints it.
     */
    private static Intent settle(Activity screen, int n, StandInServer server) throws Exception {
        String drawn = shown(screen).toString(), last = null;
        Bitmap shown = draw(screen);
        Intent next = null;
        long since = System.currentTimeMillis(), end = since + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (Intent service; (service = shadowOf(screen.getApplication()).getNextStartedService()) != null; ) {
                Robolectric.buildIntentService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(IntentService.class), service).create().handleIntent();
            }
            if (shadowOf(screen).peekNextStartedActivity() != null) {
                next = shadowOf(screen).getNextStartedActivity();
                break;
            }
            String now = shown(screen).toString();
            if (!(now + server.state().received.size()).equals(last)) {
                last = now + server.state().received.size();
                since = System.currentTimeMillis();
                if (!shown(screen).isEmpty()) {
                    shown = draw(screen);
                    drawn = now;
                }
            } else if (System.currentTimeMillis() - since > 3000) {
                break;
            }
            Thread.sleep(20);
        }
        if (next == null && !shown(screen).isEmpty()) {
            shown = draw(screen);
            drawn = shown(screen).toString();
        }
        File png = new File("target", "example-host-" + n + "-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shown.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + n + ": " + screen.getClass().getName());
        System.out.println("  shows: " + drawn);
        System.out.println("  picture: " + png.getAbsolutePath());
        System.out.println("  then: " + (next != null ? "opens " + next.getComponent().getClassName() : "stays"));
        return next;
    }

    private static Bitmap draw(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The texts the screen shows, and a "(progress)" for each progress bar it shows. */
    private static List<String> shown(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ProgressBar) {
            texts.add("(progress)");
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
