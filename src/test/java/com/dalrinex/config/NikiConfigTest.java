/*
 * Drives NikiConfig's public calls the way a host app would, with both service endpoints pointed
 * at the test server, and checks the results in three places: the PreferenceStore the SDK writes,
 * the activities it starts and the requests the server records. Each test starts with
 * TestProcess.reset(), a fresh host activity and the server's URL. Each test ends with logout,
 * which clears the init state, the endpoint field and the stored keys. Work that finishes after a
 * call returns, such as the onboarding fetch, event reports and session ends, is polled with
 * waitFor rather than assumed done.
 */
package com.dalrinex.config;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.dalrinex.SdkInstance;
import com.dalrinex.TestProcess;
import com.dalrinex.TestServer;
import com.dalrinex.activities.NikiBaseActivity;
import com.dalrinex.activities.NikiRegisterActivity;
import com.dalrinex.server.ServerState;
import com.dalrinex.server.StandInServer;
import com.dalrinex.utils.BitmapCache;
import com.dalrinex.utils.PreferenceStore;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.dalrinex.TestProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The calls a host app makes on NikiConfig, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NikiConfigTest {
    /**
     * Shared by every test; setUp writes its base URL into the endpoint fields, so the SDK's calls
     * in each test go to it.
     */
    private static final StandInServer server = TestServer.get();
    private Activity host;
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        TestProcess.reset();
        // Both fields are set again before every test because tearDown's logout nulls
        // SERVICE_BASE_URL_ENDPOINT, as the logout test asserts.
        NikiConfig.SERVICE_BASE_URL_ENDPOINT = server.baseUrl();
        NikiConfig.SECURE_BASE_URL_ENDPOINT = server.baseUrl();
        // setup() takes the activity through create, start and resume, so it is a live Context for
        // init and shadowOf(host) records the activities it starts.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The same store the SDK writes to, as the key assertions show; tests also plant values in
        // it (user id, session id, endpoint) to steer the SDK.
        prefs = PreferenceStore.getInstance(host);
    }

    @After
    public void tearDown() {
        NikiConfig.logout(host);
    }

    /**
     * Returns an unbuilt builder so each test can add its own settings; init stores regId as the
     * device id, and phoneNumber decides whether a later init or setUserData counts as a new user.
     */
    private static SessionConfig.Builder config(String phone) throws Exception {
        return new SessionConfig.Builder().setAccessKey(ServerState.ACCESS_KEY).setSecret(ServerState.SECRET)
                .setUserData(new JSONObject().put("phoneNumber", phone).put("regId", "device-1"));
    }

    @Test
    public void initStoresTheSessionConfigAndANewPhoneNumberClearsTheOldUsersData() throws Exception {
        // Before any init, getInstance() throws a RuntimeException with this exact message instead
        // of returning null.
        assertFalse(NikiConfig.isNikiInitialized());
        try {
            NikiConfig.getInstance();
            fail("getInstance before init");
        } catch (RuntimeException expected) {
            assertEquals("Init must be called before", expected.getMessage());
        }
        NikiConfig.initNiki(host, config("9000000001").setSdkEnv(SDKEnv.PRODUCTION).setTitleColor(Color.RED)
                .setMerchantTitle("Acme").setHelpEnabled(true).setMenuEnabled(false).build());

        assertTrue(NikiConfig.isNikiInitialized());
        // Each builder setting lands under its own preference key; phone number and regId are also
        // copied out of the user data, which is kept whole as JSON.
        assertEquals(ServerState.ACCESS_KEY, prefs.getString("niki-sdk-unique-key"));
        assertEquals(ServerState.SECRET, prefs.getString("niki-sdk-secret-key"));
        assertEquals("Acme", prefs.getString("niki-merchant-title"));
        assertEquals(Color.RED, prefs.getInt("niki-title-color"));
        assertTrue(prefs.getBoolean("niki_help_enabled"));
        assertFalse(prefs.getBoolean("niki_menu_enabled"));
        assertEquals("9000000001", prefs.getString("niki-sdk-registered-phone-number"));
        assertEquals("device-1", prefs.getString("niki-sdk-device-id"));
        assertEquals("9000000001", new JSONObject(prefs.getString("niki-sdk-user-data")).getString("phoneNumber"));
        assertFalse("001's flag follows the SDKEnv", NikiConfig.BUILD_FLAVOUR_BETA);
        // init fetches the merchant's onboarding pages and caches their images
        waitFor(() -> prefs.getBoolean("onboard-data-available"));
        // The onboarding flag is awaited first because the fetch finishes after initNiki returns;
        // only then is the stored list read.
        assertTrue(new JSONObject(prefs.getString("onboard-data-list")).getJSONArray("images").length() > 0);

        // The app starts again with another user: the old user's data goes.
        prefs.put("niki-sdk-user-id", "old-user");
        // Clearing the static singleton reflectively makes the next initNiki act as on a fresh app
        // start instead of on the already built instance.
        ReflectionHelpers.setStaticField(NikiConfig.class, "instance", null);
        NikiConfig.initNiki(host, config("9000000002").build());
        // The phone number changed from ...001 to ...002, so the earlier user's id is removed and
        // the new number stored.
        assertNull(prefs.getString("niki-sdk-user-id"));
        assertEquals("9000000002", prefs.getString("niki-sdk-registered-phone-number"));
        // This config sets no SdkEnv and the beta flag comes out true, while the PRODUCTION config
        // above left it false.
        assertTrue(NikiConfig.BUILD_FLAVOUR_BETA);
    }

    @Test
    public void aConfigWithItsPayloadsCanBeSerialized() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The config holds JSONObject payloads for user data and extra; the round trip through
        // Java serialization must keep both readable.
        new ObjectOutputStream(bytes).writeObject(config("9000000001").setExtra(new JSONObject().put("screen", "offers")).build());
        SessionConfig copy = (SessionConfig) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("9000000001", copy.getUserData().getString("phoneNumber"));
        assertEquals("offers", copy.getExtra().getString("screen"));
    }

    @Test
    public void theImageCacheDropsTheOldestImagesPastTwoHundredMegabytes() {
        BitmapCache cache = SdkInstance.getInstance(host).getImageCache();
        // Each 1024×1024 ARGB_8888 bitmap takes 1024 × 1024 × 4 bytes = 4 MiB, so 60 of them make
        // 240 MiB, over the 200 MB limit; the first put, image0, is gone and the last, image59, is
        // kept.
        for (int i = 0; i < 60; i++) {
            cache.putBitmap("image" + i, Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888));
        }
        assertNull(cache.getBitmap("image0"));
        assertNotNull(cache.getBitmap("image59"));
    }

    @Test
    public void aCrashIsHandedOnToTheHandlerBeforeTheSdks() throws Exception {
        final List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before initNiki, like a host app's own crash handler; the test checks that a
        // crash still reaches it after init.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            NikiConfig.initNiki(host, config("9000000001").build());
            RuntimeException crash = new RuntimeException("crash");
            // Calls whatever handler is the default after init, directly on this thread, so
            // delivery happens before the assertion.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // Exactly one delivery: the crash is handed on once, not dropped or repeated.
            assertEquals(Collections.singletonList(crash), handedOn);
        } finally {
            // Restored in finally so a failing assertion does not leave this test's handler in
            // place for later tests in the same JVM.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void theBaseUrlIsTheSettingThenTheStoredEndpointThenTheEnvironmentsHost() {
        // The field set in setUp is used first.
        assertEquals(server.baseUrl(), NikiConfig.getBaseUrl(host));
        // With the field null, the stored service_endpoint preference comes next.
        NikiConfig.SERVICE_BASE_URL_ENDPOINT = null;
        prefs.put("service_endpoint", "http://127.0.0.1:1/");
        assertEquals("http://127.0.0.1:1/", NikiConfig.getBaseUrl(host));
        // With neither, the host follows BUILD_FLAVOUR, and PRODUCTION and BETA map to different
        // hosts.
        prefs.remove("service_endpoint");
        NikiConfig.BUILD_FLAVOUR = SDKEnv.PRODUCTION;
        assertEquals("https://api.service.example/", NikiConfig.getBaseUrl(host));
        NikiConfig.BUILD_FLAVOUR = SDKEnv.BETA;
        assertEquals("https://beta-api.service.example/", NikiConfig.getBaseUrl(host));
        try {
            // A missing access key fails at build() with a NullPointerException whose message
            // begins as below.
            new SessionConfig.Builder().setSecret(ServerState.SECRET).build();
            fail("a config without access key");
        } catch (NullPointerException expected) {
            assertTrue(expected.getMessage().startsWith("Unique key can not be blank"));
        }
    }

    @Test
    public void setUserDataKeepsTheKeysWhenThePhoneChangesAndNullIsRefused() throws Exception {
        NikiConfig.initNiki(host, config("9000000001").build());
        // Planted after init, so only the setUserData calls below can remove it.
        prefs.put("niki-sdk-user-id", "old-user");

        // Same phone number as at init plus a name: the user id survives.
        NikiConfig.getInstance().setUserData(host, new JSONObject().put("phoneNumber", "9000000001").put("name", "A"));
        assertEquals("old-user", prefs.getString("niki-sdk-user-id"));

        // A new phone number drops the user id but keeps the access key and secret and stores the
        // new number.
        NikiConfig.getInstance().setUserData(host, new JSONObject().put("phoneNumber", "9000000003"));
        assertNull(prefs.getString("niki-sdk-user-id"));
        assertEquals(ServerState.ACCESS_KEY, prefs.getString("niki-sdk-unique-key"));
        assertEquals(ServerState.SECRET, prefs.getString("niki-sdk-secret-key"));
        assertEquals("9000000003", prefs.getString("niki-sdk-registered-phone-number"));

        // Extra metadata is stored as a JSON string under its own key.
        NikiConfig.getInstance().setExtraMetaData(host, new JSONObject().put("plan", "gold"));
        assertEquals("gold", new JSONObject(prefs.getString("niki-sdk-extra-data")).getString("plan"));
        // Null is refused with a RuntimeException carrying this message, for user data and extra
        // data alike.
        try {
            NikiConfig.getInstance().setUserData(host, null);
            fail("null user data");
        } catch (RuntimeException expected) {
            assertEquals("Set not null user data;", expected.getMessage());
        }
        try {
            NikiConfig.getInstance().setExtraMetaData(host, null);
            fail("null extra data");
        } catch (RuntimeException expected) {
            assertEquals("Set not null extra data;", expected.getMessage());
        }
    }

    @Test
    public void startNikiChatOpensRegistrationWithTheExtraData() throws Exception {
        NikiConfig.initNiki(host, config("9000000001").build());
        // Extra data passed with the chat start is stored under the same key that setExtraMetaData
        // uses.
        NikiConfig.getInstance().startNikiChat(host, new JSONObject().put("screen", "offers"));

        // The first screen started is registration, not the chat itself.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(NikiRegisterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("offers", new JSONObject(prefs.getString("niki-sdk-extra-data")).getString("screen"));
        // Starting the chat leaves the endpoint from setUp as it was.
        assertEquals(server.baseUrl(), NikiConfig.SERVICE_BASE_URL_ENDPOINT);
    }

    @Test
    public void sendDeepLinkDataOpensTheChatAndReportsTheClick() throws Exception {
        NikiConfig.initNiki(host, config("9000000001").build());
        // The click event takes its userId from this stored value, as the assertion below shows.
        prefs.put("niki-sdk-user-id", ServerState.USER_ID);
        NikiConfig.getInstance().sendDeepLinkData(host, "offer=42");

        assertEquals("offer=42", prefs.getString("deep-link-data"));
        assertEquals(NikiRegisterActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // The event is sent after sendDeepLinkData returns, so the test polls the server's record
        // for this path before reading its first entry.
        waitFor(() -> !server.state().received("Management/eventTrack").isEmpty());
        JsonObject event = server.state().received("Management/eventTrack").get(0);
        assertEquals("click", event.get("event_name").getAsString());
        assertEquals("offer=42", event.get("data").getAsString());
        assertEquals(ServerState.USER_ID, event.get("userId").getAsString());
    }

    /**
     * Reads the flag while holding the lock on server.state(), the same monitor openSession holds
     * when it adds the session.
     */
    private static boolean ended(ServerState.Session session) {
        synchronized (server.state()) {
            return !session.active;
        }
    }

    /**
     * Registers a live session on the server and stores its id as session_id, so invalidate and
     * logout have a session to end.
     */
    private ServerState.Session openSession(String id) {
        ServerState.Session session = new ServerState.Session();
        session.sessionId = id;
        synchronized (server.state()) {
            server.state().sessions.put(id, session);
        }
        prefs.put("session_id", id);
        return session;
    }

    @Test
    public void invalidateSessionEndsTheServerSessionAndKeepsTheCredentials() throws Exception {
        NikiConfig.initNiki(host, config("9000000001").build());
        ServerState.Session session = openSession("session-invalidate");

        // Invalidation only ends the session: session_id is cleared at once, the server session
        // ends later, and the keys and init state stay.
        NikiConfig.getInstance().invalidateSession(host);
        assertNull(prefs.getString("session_id"));
        waitFor(() -> ended(session));
        assertEquals(ServerState.ACCESS_KEY, prefs.getString("niki-sdk-unique-key"));
        assertTrue(NikiConfig.isNikiInitialized());
    }

    @Test
    public void logoutEndsTheSessionAndClearsEverything() throws Exception {
        NikiConfig.initNiki(host, config("9000000001").build());
        ServerState.Session session = openSession("session-logout");

        // Unlike invalidateSession, logout also drops the init state, the endpoint field, the
        // stored keys and the user data.
        NikiConfig.logout(host);
        assertFalse(NikiConfig.isNikiInitialized());
        assertNull(NikiConfig.SERVICE_BASE_URL_ENDPOINT);
        assertNull(prefs.getString("niki-sdk-unique-key"));
        assertNull(prefs.getString("niki-sdk-user-data"));
        waitFor(() -> ended(session));
    }

    @Test
    public void theUserIsActiveUntilIdleOrTheChatIsClosed() {
        // No user data here: isUserActive and closeChat need only the keys.
        NikiConfig.initNiki(host, new SessionConfig.Builder().setAccessKey(ServerState.ACCESS_KEY)
                .setSecret(ServerState.SECRET).build());
        ActivityController<NikiBaseActivity> screen = Robolectric.buildActivity(NikiBaseActivity.class).setup();
        // Active right after the SDK screen is set up.
        assertTrue(NikiConfig.getInstance().isUserActive(host));
        // 90 s without a touch end the user's activity; a touch starts the 90 s again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        screen.get().onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Touch at 60 s, then 60 s more: 60 s since the last touch is under 90, so the user is
        // still active.
        assertTrue(NikiConfig.getInstance().isUserActive(host));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // 31 s more makes 91 s since the touch, past 90, so the user is inactive.
        assertFalse(NikiConfig.getInstance().isUserActive(host));
        // A touch before closing, so the inactive result at the end comes from closing the chat,
        // not from idling.
        screen.get().onUserInteraction();

        NikiConfig.getInstance().closeChat(host);
        // Runs queued main-looper work so the screen is finishing by the time of the assertion.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.get().isFinishing());
        // The user counts as inactive after this destroy.
        screen.destroy();
        assertFalse(NikiConfig.getInstance().isUserActive(host));
    }

    @Test
    public void paymentAndAppEventsReachTheHostAndTheirStatusesReachTheServer() throws Exception {
        final List<String> seen = new ArrayList<>();
        // The callback passed to initNiki gets payment redirects and app events; seen is checked
        // right after the calls, so delivery happens on the calling thread.
        NikiConfig.initNiki(host, config("9000000001").build(), new NikiCallback() {
            @Override
            public void onInitPayment(JSONObject value) {
                seen.add("payment " + value.optString("amount"));
            }

            @Override
            public void onAppEvent(JSONObject value) {
                seen.add("event " + value.optString("name"));
            }
        });
        NikiConfig.getInstance().onPaymentRedirect(new JSONObject().put("amount", "120"));
        NikiConfig.getInstance().onAppEvent(new JSONObject().put("name", "open-cart"));
        // A null event reaches no callback, so seen holds only the two earlier entries.
        NikiConfig.getInstance().onAppEvent(null);
        assertEquals("[payment 120, event open-cart]", seen.toString());

        NikiConfig.getInstance().updatePaymentStatus(new JSONObject().put("orderId", "o-7").put("status", "paid"));
        NikiConfig.getInstance().updateEventStatus(new JSONObject().put("event", "open-cart").put("status", "done"));
        // Both status updates are posted after the calls return; the test waits until the server
        // has recorded a request on each path.
        waitFor(() -> !server.state().received("banks/getResponse").isEmpty() && !server.state().received("Session/events/callback").isEmpty());
        assertEquals("paid", server.state().received("banks/getResponse").get(0).get("status").getAsString());
        assertEquals("done", server.state().received("Session/events/callback").get(0).get("status").getAsString());
    }
}
