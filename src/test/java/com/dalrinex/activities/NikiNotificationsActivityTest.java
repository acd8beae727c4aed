/*
 * Checks NikiNotificationsActivity against three notifications stored in NotificationRepository
 * out of time order. The list must show them newest first. A tap opens the screen its action
 * names, or, for a notification with a session, the chat with that session and domain stored, in
 * which case the screen finishes. Clear must empty both the list and the store and swap the empty
 * label in.
 */
package com.dalrinex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrinex.R;
import com.dalrinex.SdkInstance;
import com.dalrinex.TestProcess;
import com.dalrinex.models.Notification;
import com.dalrinex.models.NotificationRepository;
import com.dalrinex.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The notifications screen: stored notifications newest first, a tap routes by action, clear empties it. */
@RunWith(RobolectricTestRunner.class)
public class NikiNotificationsActivityTest {

    private Application app;

    @Before
    public void setUp() {
        TestProcess.reset();
        app = RuntimeEnvironment.getApplication();
        SdkInstance.init(app);
        // Stored with times 1000, 3000 and 2000, so a newest-first list reads 3000, 2000, 1000 and
        // differs from insertion order.
        store(1000L, "Old offer", "iye", null);
        store(3000L, "Newest reply", null, "s9");
        store(2000L, "Invite friends", "referral", null);
    }

    @Test
    public void listsNewestFirstAndATapOpensWhatItsActionNames() {
        ActivityController<NikiNotificationsActivity> screen = Robolectric.buildActivity(NikiNotificationsActivity.class).setup();
        ListView list = screen.get().findViewById(R.id.notificationsListView);
        // populateItems makes the ListView create its rows so item clicks reach them.
        shadowOf(list).populateItems();

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Newest reply", text(list, 0));
        assertEquals("Invite friends", text(list, 1));
        assertEquals("Old offer", text(list, 2));

        // Position 2 is the oldest, with action "iye": it opens ImproveYourExperienceActivity and
        // leaves the list open.
        shadowOf(list).performItemClick(2);
        Intent iye = shadowOf(app).getNextStartedActivity();
        assertEquals(ImproveYourExperienceActivity.class.getName(), iye.getComponent().getClassName());
        assertFalse(screen.get().isFinishing());

        // Position 0 has no action but session "s9": the chat opens with the text as an extra, s9
        // and the food domain are stored, and the list finishes.
        shadowOf(list).performItemClick(0);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(NikiChatBaseActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Newest reply", chat.getStringExtra("notification"));
        assertEquals("s9", Preferences.getInstance(app).getString("session_id"));
        assertEquals("food", Preferences.getInstance(app).getString("niki-sdk-current-domain"));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void clearEmptiesTheListAndTheStore() {
        NikiNotificationsActivity screen = Robolectric.buildActivity(NikiNotificationsActivity.class).setup().get();

        screen.findViewById(R.id.clearNotificationTxt).performClick();

        assertEquals(0, ((ListView) screen.findViewById(R.id.notificationsListView)).getAdapter().getCount());
        assertEquals(0, NotificationRepository.getAllNotifications(app).size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noNotificationsLabel).getVisibility());
        // After clearing, the empty label shows and the clear layout is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.clearNotificatuonsLayout).getVisibility());
    }

    private static String text(ListView list, int position) {
        // Each call inflates a new row view, since convertView is null.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.notificationText)).getText().toString();
    }

    private void store(long time, String message, String action, String sessionId) {
        // The time also goes to the constructor, so each of the three stored notifications gets a
        // distinct value there.
        Notification notification = new Notification(time);
        notification.setNotificationTime(time);
        notification.setTitle("Niki");
        notification.setMessage(message);
        notification.setAction(action);
        notification.setSessionId(sessionId);
        // A domain is set only for notifications that carry a session id.
        notification.setDomain(sessionId == null ? null : "food");
        NotificationRepository.insertOrUpdate(app, notification);
    }
}
