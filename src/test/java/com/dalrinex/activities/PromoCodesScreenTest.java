/*
 * Robolectric tests of the promo-code screen and the applied-coupons screen against the server
 * from TestServer.get(). setUp resets the process and points NikiConfig at the server. Under the
 * state's lock it fetches or creates the test user and clears that user's applied codes and linked
 * accounts, then writes the ids and keys the screen reads from preferences. open waits for the
 * merchant list and lays it out so rows exist as children; row finds a row by its merchant label,
 * and apply types a code and waits for a message or a dialog. Tests check both the screen and the
 * user's record on the server.
 */
package com.dalrinex.activities;

import static com.dalrinex.TestProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrinex.R;
import com.dalrinex.TestProcess;
import com.dalrinex.TestServer;
import com.dalrinex.config.NikiConfig;
import com.dalrinex.server.ServerState;
import com.dalrinex.server.StandInServer;
import com.dalrinex.utils.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The promo-code screen and the applied coupons, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PromoCodesScreenTest {
    /**
     * Also sent as the state parameter of the login page, as the linked-account test checks.
     */
    private static final String USER = "promo-user";
    private StandInServer server;
    private ServerState.User user;
    private PreferenceStore prefs;

    @Before
    public void setUp() {
        TestProcess.reset();
        server = TestServer.get();
        NikiConfig.SERVICE_BASE_URL_ENDPOINT = server.baseUrl();
        // Holding the state's lock keeps the server from reading the user while it is being reset.
        synchronized (server.state()) {
            user = server.state().usersById.get(USER);
            if (user == null) user = server.state().addUser(USER, "9000000003", "Ravi", "ravi@example.com", ServerState.ACCESS_KEY);
            // Codes applied and accounts linked by earlier tests would otherwise show up in this
            // test.
            user.appliedCodes.clear();
            user.linked.clear();
        }
        prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        prefs.put("niki-sdk-user-id", USER);
        prefs.put("niki-sdk-merchant-name", ServerState.MERCHANT_NAME);
        prefs.put("niki-sdk-unique-key", ServerState.ACCESS_KEY);
        prefs.put("niki-sdk-secret-key", ServerState.SECRET);
        // Without a merchant offer the offers button stays hidden; the offers test sets one.
        prefs.remove("niki-sdk-merchant-offer");
    }

    private NikiPromoCodesActivity open(Intent intent) throws Exception {
        final NikiPromoCodesActivity a = Robolectric.buildActivity(NikiPromoCodesActivity.class, intent).setup().get();
        final RecyclerView list = a.findViewById(R.id.listPromoCodes);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // RecyclerView creates child views only after measure and layout. The 1000 by 3000 area
        // leaves room for the rows, and row() searches only the children that were laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return a;
    }

    private static View row(NikiPromoCodesActivity a, String merchant) {
        RecyclerView list = a.findViewById(R.id.listPromoCodes);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (merchant.equals(((TextView) row.findViewById(R.id.tvPromoMerchant)).getText().toString())) return row;
        }
        // The AssertionError fails the test when no laid-out row carries that merchant label.
        throw new AssertionError("no row for " + merchant);
    }

    private static TextView apply(NikiPromoCodesActivity a, String merchant, String code) throws Exception {
        row(a, merchant).findViewById(R.id.tvApplyPromoCode).performClick();
        ((EditText) a.findViewById(R.id.edtPromoCode)).setText(code);
        a.findViewById(R.id.btnApplyPromo).performClick();
        final TextView message = a.findViewById(R.id.promoMessage);
        // Waits for either outcome: message text for a valid or invalid code, or a dialog when the
        // code needs a linked account.
        waitFor(() -> message.getText().length() > 0 || ShadowDialog.getLatestDialog() != null);
        return message;
    }

    @Test
    public void theMerchantsLoadAndAValidCodeIsAppliedAndTheScreenCloses() throws Exception {
        NikiPromoCodesActivity a = open(new Intent());
        assertEquals("Food orders above 200", ((TextView) row(a, "FoodHub").findViewById(R.id.tvPromoApplicableFor)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.btnAvailableOffers).getVisibility());

        TextView message = apply(a, "FoodHub", "burger20");
        // Success is shown in the color "#15D300".
        assertEquals(Color.parseColor("#15D300"), message.getCurrentTextColor());
        assertEquals("burger20 applied: 20% off your burger order", message.getText().toString());
        // The server stores the code in upper case, so "burger20" is saved as "BURGER20".
        assertEquals("BURGER20", user.appliedCodes.get(0).get("promocode").getAsString());
        // Advancing the main looper by two seconds lets the delayed close run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aMerchantsListThatIsNoListLeavesTheScreenOpen() throws Exception {
        prefs.put("niki-sdk-user-id", "unknown-user"); // the stand-in refuses an unknown user with an error object
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The handler records exceptions thrown on any thread, including the background load,
        // without stopping the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            NikiPromoCodesActivity a = Robolectric.buildActivity(NikiPromoCodesActivity.class, new Intent()).setup().get();
            CountDownLatch loaded = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs one task at a time, so once this countDown runs, the load task
            // queued before it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
            assertTrue(loaded.await(30, TimeUnit.SECONDS));
            // A further half second gives any follow-up work on the reply time to fail before the
            // crash is checked.
            Thread.sleep(500);
            assertNull(crash.get());
            assertEquals(0, ((RecyclerView) a.findViewById(R.id.listPromoCodes)).getAdapter().getItemCount());
        } finally {
            // The earlier handler is restored so later tests do not have their exceptions
            // swallowed.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void anInvalidCodeShowsTheServersMessageInRedAndStays() throws Exception {
        NikiPromoCodesActivity a = open(new Intent());
        TextView message = apply(a, "FoodHub", "NOPE99");
        assertEquals("NOPE99 is not a valid promo code", message.getText().toString());
        assertEquals(Color.parseColor("#FE6D5D"), message.getCurrentTextColor());
        // After the same two seconds the screen is still open, unlike after a valid code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(a.isFinishing());
    }

    @Test
    public void aCodeThatNeedsALinkedAccountOpensTheLoginDialogAndItsPage() throws Exception {
        NikiPromoCodesActivity a = open(new Intent());
        apply(a, "Uber", "RIDE50");
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        login.findViewById(R.id.btnUberLogin).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(NikiWebActivity.class.getName(), web.getComponent().getClassName());
        // The login page URL must end with the user id as its state parameter.
        assertTrue(web.getStringExtra("url_string").endsWith("&state=" + USER));
    }

    @Test
    public void appliedCouponsAreListed() throws Exception {
        // The coupon is added under the state's lock so the server does not read the list while it
        // changes.
        synchronized (server.state()) {
            com.google.gson.JsonObject c = new com.google.gson.JsonObject();
            c.addProperty("promocode", "RECH10");
            c.addProperty("merchant", "RechargeNow");
            user.appliedCodes.add(c);
        }
        NikiPromoCodesActivity a = open(new Intent());
        TextView applied = row(a, "RechargeNow").findViewById(R.id.tvAppliedCoupons);
        // The row counts the user's applied codes, here one.
        assertEquals("1 code applied", applied.getText().toString());
        applied.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        NikiAppliedCoupons coupons = Robolectric.buildActivity(NikiAppliedCoupons.class, i).setup().get();
        RecyclerView list = coupons.findViewById(R.id.listViewAppliedCodes);
        // The coupons list is laid out as well, so its rows exist as children to read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getChildCount());
        assertEquals("RECH10", ((TextView) list.getChildAt(0).findViewById(R.id.appliedCode)).getText().toString());
    }

    @Test
    public void theOffersButtonShowsWithOffersAndTheSentCodeFillsTheForm() throws Exception {
        prefs.put("niki-sdk-merchant-offer", "Offers on rides");
        // The "promocodeData" JSON names the merchant and code that fill the form when the screen
        // opens.
        Intent i = new Intent().putExtra("promocodeData", "{\"merchant\":\"FoodHub\",\"promocode\":\"BURGER20\"}");
        NikiPromoCodesActivity a = open(i);
        // The offers button shows because a merchant offer is set in preferences.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnAvailableOffers).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.promoCodeContainer).getVisibility());
        EditText code = a.findViewById(R.id.edtPromoCode);
        assertEquals("BURGER20", code.getText().toString());
        assertEquals("Enter promocode for FoodHub", code.getHint().toString());
    }
}
