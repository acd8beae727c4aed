/*
 * Walks NikiRegisterActivity from the host Activity's startNikiChat call until
 * NikiChatBaseActivity is started, against the StandInServer. init sets the service endpoint
 * before initNiki and the merchant endpoint after it. start captures the intent startNikiChat
 * fires and builds the register screen from it. The helpers drive the pager through page 0
 * (phone), page 1 (OTP) and page 2 (sign-up), polling with waitFor for background replies. setUp
 * and tearDown log out, so SDK config and the login flag do not carry from one test to the next.
 */
package com.dalrinex.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.dalrinex.R;
import com.dalrinex.TestProcess;
import com.dalrinex.TestServer;
import com.dalrinex.config.NikiConfig;
import com.dalrinex.config.SessionConfig;
import com.dalrinex.models.Message;
import com.dalrinex.otp.RegisterFragment;
import com.dalrinex.server.ServerState;
import com.dalrinex.server.StandInServer;
import com.dalrinex.util.Preferences;
import com.dalrinex.webservices.MessageDbService;
import com.dalrinex.widgets.NikiNonSwipeViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import static com.dalrinex.TestProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the host's startNikiChat through merchant lookup, phone, OTP and sign-up to the chat. */
@RunWith(RobolectricTestRunner.class)
public class NikiRegisterActivityTest {
    /**
     * One shared server whose recorded requests grow across tests, so tests compare with counts
     * taken before acting.
     */
    private final StandInServer server = TestServer.get();
    private Activity host;
    private NikiRegisterActivity screen;
    private ActivityController<NikiRegisterActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestProcess.reset();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // A fixed ANDROID_ID in Robolectric's secure settings, for the SDK to read.
        Settings.Secure.putString(host.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1c9a2e7b3d4c60");
        // a test class that ran before may have left the SDK initialised with its own config
        NikiConfig.logout(host);
    }

    @After
    public void tearDown() {
        // Logging out after each test clears the config and login state this class set up.
        NikiConfig.logout(host);
    }

    private void init(String accessKey, JSONObject userData) {
        NikiConfig.SERVICE_BASE_URL_ENDPOINT = server.baseUrl();
        // User data is optional; passing null leaves the phone, OTP and sign-up pages to the test.
        NikiConfig.initNiki(host, new SessionConfig.Builder().setAccessKey(accessKey)
                .setSecret(ServerState.SECRET).setUserData(userData).build());
        NikiConfig.MERCHANT_BASE_URL_ENDPOINT = server.baseUrl();
    }

    private void start() {
        NikiConfig.getInstance().startNikiChat(host);
        // startNikiChat must start the register screen from the host; its intent is replayed into
        // a fresh controller.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(NikiRegisterActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(NikiRegisterActivity.class, intent).setup();
        screen = controller.get();
    }

    private void waitForChat() throws Exception {
        // Polls until the register screen starts something; that must be the chat, with the
        // register screen finishing and the logged-in flag stored.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(NikiChatBaseActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertTrue(Preferences.getInstance(screen).getBoolean("is-niki-sdk-user-logged-in"));
    }

    private NikiNonSwipeViewPager pager() {
        return (NikiNonSwipeViewPager) screen.findViewById(R.id.viewPagerRegister);
    }

    private void waitForPage(int page) throws Exception {
        // The adapter stays null until the merchant lookup succeeds, as the unknown-key test
        // shows.
        waitFor(() -> pager().getAdapter() != null && pager().getCurrentItem() == page);
    }

    private void enterPhone(String phone) throws Exception {
        waitForPage(0);
        ((EditText) screen.findViewById(R.id.edtTxtPhone)).setText(phone);
        // Submitting the phone on page 0 must move the pager to the OTP page, 1.
        screen.findViewById(R.id.btnSubmit).performClick();
        waitForPage(1);
    }

    private void typeOtp(String otp) {
        // One character per box: "5832" goes in as "5", "8", "3", "2"; no submit click follows, so
        // filling the boxes alone starts verification.
        int[] ids = {R.id.editTxtCode1, R.id.editTxtCode2, R.id.editTxtCode3, R.id.editTxtCode4};
        for (int i = 0; i < 4; i++) {
            ((EditText) screen.findViewById(ids[i])).setText(otp.substring(i, i + 1));
        }
    }

    @Test
    public void hostUserDataSignsUpWithoutTyping() throws Exception {
        // Name, email and phone given by the host let sign-up finish with no page shown; the
        // server stores the user under that phone.
        init(ServerState.ACCESS_KEY, new JSONObject().put("name", "Ravi Kumar")
                .put("email", "ravi@example.com").put("phoneNumber", "9060044444"));
        start();
        waitForChat();
        ServerState.User user = server.state().usersByPhone.get("9060044444");
        assertEquals("ravi@example.com", user.email);
        assertEquals(user.userId, Preferences.getInstance(screen).getString("niki-sdk-user-id"));

        // the chat shows the welcome the merchant lookup stored once: its session does not repeat it
        for (Intent service; (service = shadowOf(screen.getApplication()).getNextStartedService()) != null; ) {
            // Only MessageDbService intents are run by hand; Robolectric records started services
            // without running them.
            if (service.getComponent().getClassName().equals(MessageDbService.class.getName())) {
                Robolectric.buildIntentService(MessageDbService.class, service).create().handleIntent();
            }
        }
        ListView chat = Robolectric.buildActivity(NikiChatBaseActivity.class).setup().get().findViewById(R.id.chatListView);
        // Waits until more than the first row has loaded.
        waitFor(() -> chat.getAdapter().getCount() > 1);
        String welcome = server.state().merchant(ServerState.ACCESS_KEY).welcome;
        int shown = 0;
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            // Counts rows whose text equals the merchant's welcome; exactly one must appear.
            shown += welcome.equals(((Message) chat.getAdapter().getItem(i)).getMessage()) ? 1 : 0;
        }
        assertEquals(1, shown);
    }

    @Test
    public void knownUserTypesPhoneAndOtpAndLogsIn() throws Exception {
        init(ServerState.ACCESS_KEY, null);
        start();
        enterPhone(ServerState.USER_PHONE);
        typeOtp(server.state().otp(ServerState.USER_PHONE));
        waitForChat();
        assertEquals(ServerState.USER_ID, Preferences.getInstance(screen).getString("niki-sdk-user-id"));
    }

    @Test
    public void newUserGetsOtpBySmsThenSignsUpWithPickedAccount() throws Exception {
        init(ServerState.ACCESS_KEY, null);
        start();
        enterPhone("9060011111");
        // An SMS_RECEIVED broadcast whose PDU carries the server's OTP lets the screen read the
        // code itself and move to page 2 with no typing.
        host.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu("NIKIAI",
                        "Your code: " + server.state().otp("9060011111") + " is valid for 10 minutes")}));
        waitForPage(2);

        ((EditText) screen.findViewById(R.id.editTxtName)).setText("Mira Das");
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof RegisterFragment) {
                // The account picker's answer is delivered by calling onActivityResult on
                // RegisterFragment directly, with request code 1 and the chosen account name.
                f.onActivityResult(1, Activity.RESULT_OK,
                        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "mira@example.com"));
            }
        }
        screen.findViewById(R.id.btnSubmit).performClick();
        waitForChat();
        assertEquals("mira@example.com", server.state().usersByPhone.get("9060011111").email);
    }

    @Test
    public void wrongOtpShowsTheServersErrorAndStays() throws Exception {
        init(ServerState.ACCESS_KEY, null);
        start();
        enterPhone("9060022222");
        String otp = server.state().otp("9060022222");
        // Picks a code that cannot match: "4321" when the real OTP is "1234", otherwise "1234".
        typeOtp(otp.equals("1234") ? "4321" : "1234");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the server's error text, the pager stays on page 1 and nothing is
        // started.
        assertEquals("The OTP you entered is incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager().getCurrentItem());
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void anOtpAnswerThatComesAfterTheScreenClosedIsDropped() throws Exception {
        init(ServerState.ACCESS_KEY, null);
        start();
        enterPhone("9060055555");
        String otp = server.state().otp("9060055555");
        int asked = server.state().received("register/otpVerification").size();
        typeOtp(otp.equals("1234") ? "4321" : "1234");
        // Destroyed before the answer comes; the wait below ends once the server recorded the
        // request and the AsyncTask pool has no active task, and then no toast may have shown.
        controller.pause().stop().destroy();
        waitFor(() -> server.state().received("register/otpVerification").size() > asked
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otpByCallIsRequestedWhenNoCodeCameIn20Seconds() throws Exception {
        init(ServerState.ACCESS_KEY, null);
        start();
        enterPhone("9060033333");
        // Advancing the main clock 21 s passes the 20 s wait, so the screen asks the server to
        // call and shows the Calling text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        waitFor(() -> server.state().otpCalls.containsKey("9060033333"));
        assertEquals(screen.getString(R.string.Calling),
                ((TextView) screen.findViewById(R.id.txtCallTime)).getText().toString());
    }

    @Test
    public void unknownAccessKeyStopsAtTheMerchantLookup() throws Exception {
        // With a key the server does not know, the progress view is hidden, the pager never gets
        // an adapter and nothing is started.
        init("no-such-key", null);
        start();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.GONE, screen.findViewById(R.id.niki_progress_layout_register).getVisibility());
        assertNull(pager().getAdapter());
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void loggedInUserGoesStraightToTheChat() throws Exception {
        init(ServerState.ACCESS_KEY, null);
        Preferences.getInstance(host).putBoolean("is-niki-sdk-user-logged-in", true);
        // Lookups are counted first; a logged-in user must reach the chat with no further merchant
        // lookup.
        int lookups = server.state().received("getMerchantDetailsByAccessKey").size();
        start();
        waitForChat();
        assertEquals(lookups, server.state().received("getMerchantDetailsByAccessKey").size());
    }

    @Test
    public void onboardingPagesFromTheServerComeBeforeThePhonePage() throws Exception {
        init(ServerState.ACCESS_KEY, null);
        // initNiki alone fetches onboarding into Preferences; waiting for it keeps start from
        // racing that fetch.
        waitFor(() -> Preferences.getInstance(host).getBoolean("onboard-data-available")
                && Preferences.getInstance(host).getString("onboard-data-list") != null);
        start();
        waitFor(() -> screen.findViewById(R.id.startChattingButton) != null);
        // The first onboarding page must show the title of the server's first onboarding item.
        assertEquals(server.state().merchant(ServerState.ACCESS_KEY).onboarding.get(0).getAsJsonObject()
                .get("title").getAsString(), ((TextView) screen.findViewById(R.id.onBoardingTitle)).getText());
        screen.findViewById(R.id.startChattingButton).performClick();
        waitForPage(0);
        // Idling lets the pager drop the onboarding views, so the button is gone while the screen
        // stays open on the phone page.
        ShadowLooper.idleMainLooper();
        assertNull(screen.findViewById(R.id.startChattingButton));
        assertFalse(screen.isFinishing());
    }

    /** An SMS-DELIVER PDU from an alphanumeric sender, GSM 7-bit text. */
    private static byte[] smsPdu(String sender, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] address = GsmAlphabet.stringToGsm7BitPacked(sender);
        // The third byte derives from the sender's length: "NIKIAI", 6 characters, gives (6 * 7 +
        // 3) / 4 = 11.
        pdu.write(new byte[]{0x00, 0x04, (byte) ((sender.length() * 7 + 3) / 4), (byte) 0xD0});
        // The packed sender is copied without its first byte.
        pdu.write(address, 1, address.length - 1);
        pdu.write(new byte[9]);
        // The packed body is written whole, its first byte included.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
        return pdu.toByteArray();
    }
}
