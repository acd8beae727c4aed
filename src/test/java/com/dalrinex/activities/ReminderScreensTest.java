package com.dalrinex.activities;

import static com.dalrinex.TestProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrinex.R;
import com.dalrinex.TestProcess;
import com.dalrinex.TestServer;
import com.dalrinex.config.NikiConfig;
import com.dalrinex.models.Reminder;
import com.dalrinex.server.ServerState;
import com.dalrinex.server.StandInServer;
import com.dalrinex.util.Preferences;
import com.dalrinex.util.ResultCallback;
import com.dalrinex.webservices.SaveReminderTask;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The reminder editor and list against the stand-in server, as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderScreensTest {
    /**
     * The same id is the server's user key and the "niki-sdk-user-id" preference, so the screens
     * act as this user.
     */
    private static final String USER = "reminder-user";
    private StandInServer server;
    private ServerState.User user;

    @Before
    public void setUp() {
        TestProcess.reset();
        server = TestServer.get();
        NikiConfig.SERVICE_BASE_URL_ENDPOINT = server.baseUrl();
        // The server is shared across tests, so the user is created only on first use; clearing
        // its reminders gives each test an empty start.
        synchronized (server.state()) {
            user = server.state().usersById.get(USER);
            if (user == null) user = server.state().addUser(USER, "9000000001", "Rita", "rita@example.com", ServerState.ACCESS_KEY);
            user.reminders.clear();
        }
        // A bare Activity serves only as the Context Preferences needs.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        Preferences.getInstance(any).putString("niki-sdk-user-id", USER);
        // Categories are stored as a JSON array string; with no pick made, a new reminder gets
        // "Cab", as the first test asserts.
        Preferences.getInstance(any).putString("niki-sdk-reminder_subdomain_list", "[\"Cab\",\"Electricity\"]");
    }

    /**
     * Saves directly into server state without the screens; the null id makes the server assign
     * one. The JSON reply is turned into a Reminder so it can go into the editor's "reminder"
     * extra.
     */
    private Reminder stored(String title, long time) {
        JsonObject r;
        synchronized (server.state()) {
            r = server.state().saveReminder(user, null, title, "Cab", "Cab", time, "0000000", "once");
        }
        return new Gson().fromJson(r, Reminder.class);
    }

    /**
     * Returns null when no reminder has the title, which the delete checks rely on.
     */
    private JsonObject onServer(String title) {
        synchronized (server.state()) {
            for (JsonObject r : user.reminders.values()) if (title.equals(r.get("title").getAsString())) return r;
        }
        return null;
    }

    /**
     * Tomorrow at 15:30:00.000 local time. It is always in the future, its hour 15 can be checked
     * in the picker, and zeroed seconds and millis let scheduleTime be compared exactly.
     */
    private static long afternoonTomorrow() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 15);
        c.set(Calendar.MINUTE, 30);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * A null reminder opens the editor for a new one; setup() runs it through create, start and
     * resume.
     */
    private NikiReminderActivity editor(Reminder reminder) {
        Intent i = new Intent(Robolectric.buildActivity(Activity.class).get(), NikiReminderActivity.class);
        if (reminder != null) i.putExtra("reminder", reminder);
        return Robolectric.buildActivity(NikiReminderActivity.class, i).setup().get();
    }

    @Test
    public void aNewWeeklyReminderIsSavedWithItsCategoryAndDays() throws Exception {
        final NikiReminderActivity a = editor(null);
        ((EditText) a.findViewById(R.id.reminderTitle)).setText("Book a cab to work");
        // Weekly with Monday and Friday gives daysOfReminder "1000100": ones at index 0 (Monday)
        // and index 4 (Friday).
        a.findViewById(R.id.frequencyWeekly).performClick();
        a.findViewById(R.id.monday).performClick();
        a.findViewById(R.id.friday).performClick();
        a.findViewById(R.id.saveReminderButton).performClick();
        // Saving is asynchronous; the editor finishes only after the server accepts.
        waitFor(() -> a.isFinishing());

        JsonObject r = onServer("Book a cab to work");
        assertNotNull(r);
        assertEquals("Cab", r.get("subdomain").getAsString());
        assertEquals("Cab", r.get("domain").getAsString());
        assertEquals("weekly", r.get("repeatFrequency").getAsString());
        assertEquals("1000100", r.get("daysOfReminder").getAsString());
        // RESULT_OK is what tells the opener to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void withNoCategoriesAReminderIsSavedWithoutOne() throws Exception {
        // An empty list replaces setUp's categories; the saved reminder then has no "domain" field
        // at all.
        Preferences.getInstance(Robolectric.buildActivity(Activity.class).get()).putString("niki-sdk-reminder_subdomain_list", "[]");
        final NikiReminderActivity a = editor(null);
        ((EditText) a.findViewById(R.id.reminderTitle)).setText("Water the plants");
        a.findViewById(R.id.saveReminderButton).performClick();
        waitFor(() -> a.isFinishing());

        JsonObject r = onServer("Water the plants");
        assertNotNull(r);
        assertFalse(r.has("domain"));
    }

    @Test
    public void anEditedReminderKeepsItsTimeAndTakesTheNewTitle() throws Exception {
        long time = afternoonTomorrow();
        Reminder reminder = stored("Pay rent", time);
        final NikiReminderActivity a = editor(reminder);
        EditText title = a.findViewById(R.id.reminderTitle);
        assertEquals("Pay rent", title.getText().toString());
        // When editing, the title starts locked; the editTitle click below unlocks it.
        assertFalse(title.isEnabled());
        // The time picker opens on the reminder's own time: 15:30 stays in the afternoon.
        a.findViewById(R.id.linearLayoutTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(15, shadowOf(picker).getHourOfDay());
        // Dismissed so the later clicks reach the activity and not the dialog.
        picker.dismiss();
        a.findViewById(R.id.editTitle).performClick();
        title.setText("Pay the rent");
        a.findViewById(R.id.saveReminderButton).performClick();
        waitFor(() -> a.isFinishing());

        JsonObject r = onServer("Pay the rent");
        // The same reminderId shows the edit updated the existing reminder instead of adding one.
        assertEquals(reminder.getReminderId(), r.get("reminderId").getAsString());
        assertEquals(time, r.get("scheduleTime").getAsLong());
    }

    @Test
    public void aSaveTheServerRefusesShowsItsMessageAndStays() throws Exception {
        // Seeded and then wiped, so the editor holds a reminder the server no longer knows. The
        // server refuses the save, and the editor shows the reply as a toast and stays open.
        Reminder gone = stored("Old one", afternoonTomorrow());
        synchronized (server.state()) {
            user.reminders.clear();
        }
        final NikiReminderActivity a = editor(gone);
        a.findViewById(R.id.saveReminderButton).performClick();
        waitFor(() -> "Reminder not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Reminder not found", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void theEditorsMenuDeletesTheReminder() throws Exception {
        Reminder reminder = stored("Renew insurance", afternoonTomorrow());
        final NikiReminderActivity a = editor(reminder);
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_delete_reminder));
        waitFor(() -> a.isFinishing());
        assertEquals(null, onServer("Renew insurance"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void aReminderChangeIsReportedOnTheMainThread() throws Exception {
        // Calls the save task directly with isEnable false; the server records this as isActive
        // false, as the last assertion shows.
        Reminder reminder = stored("Water the plants", afternoonTomorrow());
        JsonObject body = new JsonObject();
        body.addProperty("reminderId", reminder.getReminderId());
        body.addProperty("userId", USER);
        body.addProperty("isEnable", false);
        AtomicReference<String> answer = new AtomicReference<>();
        new SaveReminderTask(body.toString(), new ResultCallback() {
            @Override
            public void onComplete() {
                // Records which looper ran the callback, so the assertion proves onComplete is
                // posted to the main thread.
                answer.set("done, on the " + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker") + " thread");
            }

            @Override
            public void onError(String error) {
                answer.set(error);
            }
        }, 1).execute();
        waitFor(() -> answer.get() != null);
        assertEquals("done, on the main thread", answer.get());
        assertFalse(onServer("Water the plants").get("isActive").getAsBoolean());
    }

    @Test
    public void theListEditsDisablesAndDeletesAndTellsItsOpenerToReload() throws Exception {
        List<Reminder> reminders = new ArrayList<>();
        reminders.add(stored("Gym", afternoonTomorrow()));
        reminders.add(stored("Dentist", afternoonTomorrow()));
        reminders.add(stored("Groceries", afternoonTomorrow()));
        // Marked active so tapping the switch offers to disable instead of enable.
        for (Reminder r : reminders) r.setActive(true);
        // The list screen takes its reminders as one JSON string extra, in this order.
        Intent i = new Intent(Robolectric.buildActivity(Activity.class).get(), NikiReminderListActivity.class)
                .putExtra("reminders", new Gson().toJson(reminders));
        ActivityController<NikiReminderListActivity> c = Robolectric.buildActivity(NikiReminderListActivity.class, i).setup();
        final NikiReminderListActivity a = c.get();
        final ListView list = a.findViewById(R.id.remindersList);
        // Makes the ListView create its rows so getChildAt returns them.
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        assertEquals("Gym", ((TextView) list.getChildAt(0).findViewById(R.id.reminderTitleList)).getText().toString());

        // A tap opens the editor on that reminder.
        shadowOf(list).performItemClick(1);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(NikiReminderActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Dentist", ((Reminder) edit.getSerializableExtra("reminder")).getTitle());

        // The switch of an active reminder asks, then disables it on the server.
        list.getChildAt(0).findViewById(R.id.switchPanel).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Do you want to disable this Reminder?", ((TextView) ask.findViewById(R.id.tvMessage)).getText().toString());
        ask.findViewById(R.id.btnYes).performClick();
        // Disabling runs in the background; poll until the server shows it.
        waitFor(() -> !onServer("Gym").get("isActive").getAsBoolean());
        assertFalse(onServer("Gym").get("isActive").getAsBoolean());

        // A long press starts selection; the checked rows are deleted together.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        shadowOf(list).populateItems();
        ((android.widget.CheckBox) list.getChildAt(1).findViewById(R.id.selectButtonReminder)).setChecked(true);
        ((android.widget.CheckBox) list.getChildAt(2).findViewById(R.id.selectButtonReminder)).setChecked(true);
        a.findViewById(R.id.deleteReminderLayout).performClick();
        // Both checked rows are deleted by one click, so wait until neither title is left.
        waitFor(() -> onServer("Dentist") == null && onServer("Groceries") == null);
        assertEquals(null, onServer("Dentist"));
        assertEquals(null, onServer("Groceries"));

        // Leaving after these changes makes the opener reload.
        a.onBackPressed(); // leaves selection mode
        // The second back press finishes; because reminders changed, the result is RESULT_OK.
        a.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
