/*
 * Opens the improve-your-experience screen against the shared test server and checks its greeting,
 * score image, rows, address tiles and what each tap starts or saves. setUp resets preferences and
 * gives a fixed user empty reminders, wallets, addresses and linked accounts. It stores that
 * user's id and profile, and sets the tooltip counter to 4 so tooltips stay hidden except in the
 * test that lowers it. Each test seeds server data, calls open() and finds rows by the text they
 * show. A change that reaches the server is checked first on the server's objects, then on the
 * reloaded list.
 */
package com.dalrinex.activities;

import static com.dalrinex.TestProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalrinex.R;
import com.dalrinex.TestProcess;
import com.dalrinex.TestServer;
import com.dalrinex.config.NikiConfig;
import com.dalrinex.models.Address;
import com.dalrinex.models.Reminder;
import com.dalrinex.server.ServerState;
import com.dalrinex.server.StandInServer;
import com.dalrinex.tooltip.Tooltip;
import com.dalrinex.util.Preferences;
import com.dalrinex.utils.PreferenceStore;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Improve-your-experience against the stand-in server, as a user meets it (a tall screen shows every row). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ImproveYourExperienceTest {
    private static final String USER = "iye-user";
    private StandInServer server;
    private ServerState.User user;
    /**
     * Both set by open(); row() and the tests read them after it returns.
     */
    private ImproveYourExperienceActivity screen;
    private ListView list;

    @Before
    public void setUp() {
        TestProcess.reset();
        server = TestServer.get();
        NikiConfig.SERVICE_BASE_URL_ENDPOINT = server.baseUrl();
        synchronized (server.state()) {
            user = server.state().usersById.get(USER);
            if (user == null) user = server.state().addUser(USER, "9000000077", "Meera", "meera@example.com", ServerState.ACCESS_KEY);
            user.reminders.clear();
            user.wallets.clear();
            user.addresses.clear();
            user.linked.clear();
        }
        Activity any = Robolectric.buildActivity(Activity.class).get();
        Preferences.getInstance(any).putString("niki-sdk-user-id", USER);
        // Score images are fetched from under the server's base URL, so the expected image URL can
        // be built from it.
        NikiConfig.SCORE_IMAGE_BASE_URL_ENDPOINT = server.baseUrl() + "images/";
        Preferences.getInstance(any).putString("niki-sdk-user-profile-data", "{\"name\":\"Meera\",\"userId\":\"" + USER + "\"}");
        // The tooltip test shows that visits stop showing tooltips once this counter reaches 4, so
        // 4 keeps them off here.
        PreferenceStore.getInstance(any).putInt("tooltip_iye", 4);
    }

    private void open() throws Exception {
        ActivityController<ImproveYourExperienceActivity> c = Robolectric.buildActivity(ImproveYourExperienceActivity.class).setup();
        screen = c.get();
        list = screen.findViewById(R.id.improveYourExpListView);
        // Waits until the adapter holds more than two entries, which needs the server's answer.
        waitFor(() -> list.getAdapter().getCount() > 2);
    }

    /**
     * Searches only the rows the ListView has laid out, which is why the class uses a very tall
     * screen. Returns null when no row shows that exact text.
     */
    private View row(int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private JsonObject reminder(String title, boolean active) {
        synchronized (server.state()) {
            // Due one day ahead (86400000 ms is 24 hours).
            JsonObject r = server.state().saveReminder(user, null, title, "Cab", "Cab", System.currentTimeMillis() + 86400000L, "0000000", "once");
            // Changes the server's own object and returns it, so a test can watch the screen's
            // server call flip isActive.
            r.addProperty("isActive", active);
            return r;
        }
    }

    private JsonObject address(String tag, String line) {
        JsonObject a = new JsonObject();
        a.addProperty("addressLine1", line);
        a.addProperty("tag", tag);
        a.addProperty("userId", USER);
        synchronized (server.state()) {
            // Added straight to the server's list; the screen sees it only on its next load.
            user.addresses.add(a);
        }
        return a;
    }

    @Test
    public void showsGreetingScoreAccountsRemindersWalletsAndAddressTiles() throws Exception {
        reminder("Pay rent", true);
        JsonObject w = new JsonObject();
        w.addProperty("phoneNumber", "9123456789");
        w.addProperty("merchant", "Paytm");
        user.wallets.put("paytm", w);
        address("Home", "12 Lake Road");
        open();

        assertEquals("Hello Meera, help us make your experience better", ((TextView) screen.findViewById(R.id.iyeTitleTv)).getText().toString());
        NetworkImageView score = screen.findViewById(R.id.iVPercentCompleted);
        // NetworkImageView exposes no URL getter, so the field is read by reflection. The expected
        // file name is the one the screen picks for this seeded data.
        assertEquals(server.baseUrl() + "images/hundred.png", ReflectionHelpers.getField(score, "mUrl"));
        assertNotNull(row(R.id.tvTitle, "Pay rent"));
        assertNotNull(row(R.id.walletNumber, "9123456789"));
        // A row for an account that was never seeded still appears, so account rows do not depend
        // on linked accounts.
        assertNotNull(row(R.id.merchantName, "Facebook"));
        assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(screen, "footerView")).getVisibility());
        // The Home label takes the button colour because a Home address was seeded.
        assertEquals(screen.getResources().getColor(R.color.colorButtonBackground), ((TextView) screen.findViewById(R.id.labelHome)).getCurrentTextColor());

        // an unlinked account opens its login page
        View uber = row(R.id.merchantName, "Uber");
        // An unlinked account's button opens the web screen on a login page carrying the user's
        // id.
        uber.findViewById(R.id.accountActionBtn).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(NikiWebActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url_string").contains("saveAccessToken/uber?userId=" + USER));

        // once linked, it shows its details instead
        user.linked.put("Uber", true);
        // Calls the screen's result handler directly with request code 10 and RESULT_OK. The
        // screen then reloads and shows the account as linked.
        screen.onActivityResult(10, Activity.RESULT_OK, null);
        // Waits for the reloaded row, recognised by the button now showing the link_on drawable.
        waitFor(() -> shadowOf(((ImageView) row(R.id.merchantName, "Uber").findViewById(R.id.accountActionBtn)).getDrawable())
                .getCreatedFromResId() == R.drawable.link_on);
        row(R.id.merchantName, "Uber").findViewById(R.id.accountActionBtn).performClick();
        // Tapping a linked account only shows a toast and starts no screen.
        assertEquals("Linked", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void reminderSwitchesTapsAndShowAll() throws Exception {
        JsonObject on = reminder("Pay rent", true);
        reminder("Renew insurance", false);
        reminder("Service the car", true);
        reminder("Book gas", true);
        open();

        // switching an active reminder off asks, then disables it on the server
        row(R.id.tvTitle, "Pay rent").findViewById(R.id.switchParent).performClick();
        // The latest dialog is the confirmation the switch tap just opened.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to disable this Reminder?", ((TextView) ask.findViewById(R.id.tvMessage)).getText().toString());
        ask.findViewById(R.id.btnYes).performClick();
        // Waits first for the server's reminder to become inactive, then below for the reloaded
        // list to show the switch off.
        waitFor(() -> !on.get("isActive").getAsBoolean());
        // the screen then loads again and shows the switch off
        waitFor(() -> !((Switch) row(R.id.tvTitle, "Pay rent").findViewById(R.id.switchOnOff)).isChecked());
        assertFalse(on.get("isActive").getAsBoolean());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // switching an inactive one on opens the editor with it
        row(R.id.tvTitle, "Renew insurance").findViewById(R.id.switchParent).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        // Turning an inactive reminder on does not change the server; it opens the editor with
        // that reminder.
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(NikiReminderActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Renew insurance", ((Reminder) edit.getSerializableExtra("reminder")).getTitle());

        // tapping a reminder opens the editor too
        row(R.id.tvTitle, "Pay rent").findViewById(R.id.reminderPanel).performClick();
        edit = shadowOf(screen).getNextStartedActivity();
        assertEquals("Pay rent", ((Reminder) edit.getSerializableExtra("reminder")).getTitle());

        // "show all" opens the reminder list with the loaded reminders
        for (int i = 0; i < list.getChildCount(); i++) {
            // The "show all" footer is inside one of the laid-out rows; clicking every footer
            // found triggers it.
            View f = list.getChildAt(i).findViewById(R.id.reminderFooter);
            if (f != null) f.performClick();
        }
        Intent all = shadowOf(screen).getNextStartedActivity();
        assertEquals(NikiReminderListActivity.class.getName(), all.getComponent().getClassName());
        // The reminders extra is a string, checked only for containing a title loaded from the
        // server.
        assertTrue(all.getStringExtra("reminders").contains("Renew insurance"));
    }

    @Test
    public void walletNumberIsUpdatedAndAWrongLengthRefused() throws Exception {
        JsonObject w = new JsonObject();
        w.addProperty("phoneNumber", "9123456789");
        w.addProperty("merchant", "Paytm");
        user.wallets.put("paytm", w);
        open();

        row(R.id.walletNumber, "9123456789").findViewById(R.id.editWalletIcon).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.paytmContactNumber);
        // Five digits are refused: a toast appears and the dialog stays open. Ten digits are
        // accepted below.
        number.setText("98765");
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Enter correct number", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        number.setText("9876543210");
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertFalse(dialog.isShowing());
        // The list reloads with the new number once the server has stored it.
        waitFor(() -> row(R.id.walletNumber, "9876543210") != null);
        assertEquals("9876543210", user.wallets.get("paytm").get("phoneNumber").getAsString());
        assertEquals("Your Paytm wallet 9876543210 is linked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressTilesShowSavedAddressesOrOpenTheFormWhoseResultIsSaved() throws Exception {
        address("Office", "5 Tech Park");
        address("Gym", "7 Fit Street");
        open();

        // Home has no address: the new-address form opens with the tag
        screen.findViewById(R.id.layoutHome).performClick();
        Intent form = shadowOf(screen).getNextStartedActivity();
        assertEquals(NikiAddNewAddressActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("Home", form.getStringExtra("tag"));

        Address home = new Address();
        home.setAddressLine1("12 Lake Road");
        home.setTag("Home");
        home.setUserId(USER);
        // Delivers the form's result as the screen would receive it. The screen saves the address
        // on the server, where it lands at index 2 after the two seeded ones.
        shadowOf(screen).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("address", home));
        // Waits for both the server copy and the Home label's colour change, since they arrive
        // separately.
        waitFor(() -> user.addresses.size() == 3 && ((TextView) screen.findViewById(R.id.labelHome)).getCurrentTextColor()
                == screen.getResources().getColor(R.color.colorButtonBackground));
        assertEquals("12 Lake Road", user.addresses.get(2).get("addressLine1").getAsString());
        assertEquals(screen.getResources().getColor(R.color.colorButtonBackground), ((TextView) screen.findViewById(R.id.labelHome)).getCurrentTextColor());

        // Office and Others show the saved ones
        screen.findViewById(R.id.layoutOffice).performClick();
        // Idling lets the dialog opened by the tap be shown before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("5 Tech Park"));
        screen.findViewById(R.id.layoutOthers).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String others = text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(others.contains("7 Fit Street"));
        // The Others tile lists the Gym address but not the Office one.
        assertFalse(others.contains("5 Tech Park"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Flattens a view tree into text. Each TextView adds its text and a newline, groups recurse
     * into their children in order, and any other view adds nothing.
     */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @Test
    public void firstRunTooltipsShowOnceEach() throws Exception {
        reminder("Pay rent", true);
        // Counter set to 0 so the screen shows its tooltips again on the visits that follow.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).putInt("tooltip_iye", 0);
        for (int visit = 0; visit < 5; visit++) {
            open();
            // 1.5 seconds of looper time lets a delayed tooltip appear before it is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            Tooltip tooltip = (Tooltip) ReflectionHelpers.getField(screen, "tooltip");
            // Visits 0 to 3 show a tooltip; visit 4 does not.
            assertEquals("visit " + visit, visit < 4, tooltip != null && tooltip.isShowing());
            // The counter goes 1, 2, 3, 4 and then stays at 4.
            assertEquals(Math.min(visit + 1, 4), PreferenceStore.getInstance(screen).getInt("tooltip_iye"));
            // Finishing lets the next open() build a new screen, so every visit starts fresh.
            screen.finish();
        }
    }

}
