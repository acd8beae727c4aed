/*
 * Feeds push payloads to the SDK through NikiFirebaseMessagingService.onMessageReceived and
 * NikiGCMReceiver.onReceive and checks what follows. With no chat open, the message is stored,
 * kept as a Notification record and shown as a system notification whose tap opens a screen chosen
 * by the payload. With the chat open, it goes to the chat's listener instead. Each test resets the
 * process, initialises the SDK on the Robolectric application and marks the user logged in;
 * tearDown resets the chat's static flags and clears the listener. Robolectric only records
 * service starts, so tests that check storage run MessageDbService by hand.
 */
package com.dalrinex.firebase;

import static com.dalrinex.TestProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.dalrinex.NikiPubnubClient;
import com.dalrinex.SdkInstance;
import com.dalrinex.TestProcess;
import com.dalrinex.activities.ImproveYourExperienceActivity;
import com.dalrinex.activities.NikiChatBaseActivity;
import com.dalrinex.activities.NikiPastOrdersActivity;
import com.dalrinex.activities.NikiWebActivity;
import com.dalrinex.config.NikiGCMReceiver;
import com.dalrinex.models.Message;
import com.dalrinex.models.MessageDao;
import com.dalrinex.models.NotificationRepository;
import com.dalrinex.util.Preferences;
import com.dalrinex.webservices.MessageDbService;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** Push messages as FCM and the GCM broadcast hand them over: stored, shown, handed to an open chat, and tapped. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The others field as pushes carry it: message id, ticket id, listicle count, buttons and
     * recommendations as JSON, but the item list as a JSON array encoded inside a string, which
     * the stored Message still yields as parsed items.
     */
    private static final String OTHERS = "{\"msgId\":\"m7\",\"ticket_id\":\"T-9\",\"isRecommendation\":true,\"listicleCount\":4,"
            + "\"buttons\":[{\"value\":\"Track\",\"action\":\"track\",\"meta\":\"x\",\"isExpirable\":true}],"
            + "\"items\":\"[{\\\"name\\\":\\\"Pizza\\\",\\\"quantity\\\":\\\"2\\\"},{\\\"name\\\":\\\"Cola\\\",\\\"quantity\\\":\\\"1\\\"}]\","
            + "\"recommendations\":[{\"header\":\"Stay\",\"title\":\"Sea View\",\"price\":\"90\",\"buttons\":[{\"value\":\"Book\",\"action\":\"book\"}]}]}";

    private Application app;

    @Before
    public void setUp() {
        TestProcess.reset();
        app = RuntimeEnvironment.getApplication();
        SdkInstance.init(app);
        // Pushes are ignored unless this flag is true, as the logged-out test shows, so every test
        // starts logged in.
        Preferences.getInstance(app).putBoolean("is-niki-sdk-user-logged-in", true);
    }

    @After
    public void tearDown() {
        // These statics decide whether a push goes to the chat or becomes a notification;
        // resetting them keeps one test's open chat from reaching the next test.
        NikiChatBaseActivity.isActivityVisible = false;
        NikiChatBaseActivity.isChatActive = false;
        NikiPubnubClient.setListener(null);
    }

    @Test
    public void withNoChatOpenTheMessageIsStoredWithItsListsAndANotificationOpensTheChatWithItsExtras() {
        // No chat flags are set, so the push is stored and shown as a notification.
        push(data("sessionId", "s1", "chathead", "food", "action", "reorder", "offerValidity", "99", "others", OTHERS));

        // The service start is only recorded; handleIntent runs it on this thread so the message
        // is in the database before the query.
        Intent store = shadowOf(app).getNextStartedService();
        assertEquals(MessageDbService.class.getName(), store.getComponent().getClassName());
        Robolectric.buildIntentService(MessageDbService.class, store).create().handleIntent();
        // Clearing the DAO session's cache makes the query read the row back from the database
        // rather than return a cached object.
        SdkInstance.getInstance(app).getDaoSession().clear();
        Message stored = SdkInstance.getInstance(app).getDaoSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.MessageId.eq("m7")).unique();
        assertEquals("Your order is on its way", stored.getMessage());
        assertEquals(4, stored.getListicleCount().intValue());
        assertEquals("Pizza", stored.getItemList().get(0).getName());
        assertEquals("Sea View", stored.getRecommendationList().get(0).getTitle());
        // The recommendation's price 90 is stored as a detail line made of the label, a colon and
        // two spaces.
        assertEquals("price:  90", stored.getRecommendationList().get(0).getRecDetailList().get(0).getDetail());
        assertEquals("Track", stored.getButtonList().get(0).getValue());
        // The push's sessionId and chathead are written to preferences as the session id and the
        // current domain.
        assertEquals("s1", Preferences.getInstance(app).getString("session_id"));
        assertEquals("food", Preferences.getInstance(app).getString("niki-sdk-current-domain"));

        com.dalrinex.models.Notification kept = NotificationRepository.getAllNotifications(app).get(0);
        assertEquals("T-9", kept.getTicketId());
        // offerValidity arrives as the string 99 and is kept as a Long.
        assertEquals(99L, kept.getOfferValidity().longValue());

        // The tap intent carries source true, the push's action, the kept record's id and the
        // ticket id.
        Intent chat = tap(onlyNotification());
        assertEquals(NikiChatBaseActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("source", false));
        assertEquals("reorder", chat.getStringExtra("action"));
        assertEquals(kept.getId(), (Long) chat.getLongExtra("notificationId", 0));
        assertEquals("T-9", chat.getStringExtra("ticketId"));
    }

    @Test
    public void withTheChatOpenTheMessageGoesToTheChatAndNoNotificationIsShown() {
        // Both flags set: the chat is visible and active.
        NikiChatBaseActivity.isActivityVisible = true;
        NikiChatBaseActivity.isChatActive = true;
        final List<String> received = new ArrayList<>();
        NikiPubnubClient.setListener(new NikiPubnubClient.MessageListener() {
            @Override
            public void onMessageReceived(Message message, String domain) {
                received.add(message.getMessageId() + "/" + message.getMessage() + "/" + domain);
            }
        });

        push(data("sessionId", "s2", "chathead", "cabs", "others", OTHERS));

        // The listener gets the message parsed from others, with the push's chathead as its
        // domain.
        assertEquals("[m7/Your order is on its way/cabs]", received.toString());
        assertEquals(0, notifications().size());
        // Nothing is stored through MessageDbService either.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aPayloadFromElsewhereOrForALoggedOutUserIsIgnored() {
        // A payload without notification_source is ignored even for a logged-in user.
        Map<String, String> foreign = data();
        foreign.remove("notification_source");
        push(foreign);
        // The second push has the source, but the user is now logged out.
        Preferences.getInstance(app).putBoolean("is-niki-sdk-user-logged-in", false);
        push(data());

        assertEquals(0, notifications().size());
        assertEquals(0, NotificationRepository.getAllNotifications(app).size());
    }

    @Test
    public void eachKindOfNotificationOpensItsScreenWhenTapped() {
        // A url field opens the web screen with the url passed as url_string; without one, the
        // action picks the screen.
        Intent web = tapped(data("url", "http://127.0.0.1/offer"));
        assertEquals(NikiWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/offer", web.getStringExtra("url_string"));
        assertEquals(ImproveYourExperienceActivity.class.getName(), tapped(data("action", "iye")).getComponent().getClassName());
        assertEquals(NikiPastOrdersActivity.class.getName(), tapped(data("action", "myOrders")).getComponent().getClassName());
        assertEquals(NikiChatBaseActivity.class.getName(), tapped(data("action", "chat")).getComponent().getClassName());
    }

    @Test
    public void theGcmReceiverStoresAndShowsAMessageFromTheIntentAndIgnoresOthers() {
        Bundle extras = new Bundle();
        // The GCM path reads the same fields from the intent's extras.
        for (Map.Entry<String, String> e : data("action", "myOrders").entrySet()) {
            extras.putString(e.getKey(), e.getValue());
        }
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras);
        new NikiGCMReceiver().onReceive(app, intent);
        // An intent with only a message field and no source shows nothing, so exactly one
        // notification remains.
        new NikiGCMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hi"));

        assertEquals("Your order is on its way", NotificationRepository.getAllNotifications(app).get(0).getMessage());
        assertEquals(NikiPastOrdersActivity.class.getName(), tap(onlyNotification()).getComponent().getClassName());
    }

    @Test
    public void aPushWhosePictureCannotBeHadIsShownWithItsText() throws Exception {
        // The image cannot be loaded, yet the notification is still shown with its title once the
        // attempt ends, so the test waits for it.
        push(data("image", "http://127.0.0.1:1/offer.png"));
        waitFor(() -> notifications().size() == 1);
        assertEquals("Orders", onlyNotification().extras.getString(Notification.EXTRA_TITLE));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // After clearing notifications, the same payload through the GCM receiver must show one
        // again.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> e : data("image", "http://127.0.0.1:1/offer.png").entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        new NikiGCMReceiver().onReceive(app, intent);
        waitFor(() -> notifications().size() == 1);
    }

    @Test
    public void thePushesWakeLockIsLetGoAlsoWhenThePushIsIgnored() {
        // Logged out, so this FCM push is ignored; its wake lock is still checked.
        Preferences.getInstance(app).putBoolean("is-niki-sdk-user-logged-in", false);
        push(data());
        PowerManager.WakeLock fcm = ShadowPowerManager.getLatestWakeLock();
        // An ignored GCM intent must not leave its wake lock held once onReceive returns.
        new NikiGCMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hi"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The FCM push's lock is checked only after 11 minutes of main-looper time, so it need not
        // be let go at once, only within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertFalse(fcm.isHeld());
    }

    /**
     * Cancels earlier notifications so onlyNotification finds just the one this push shows.
     */
    private Intent tapped(Map<String, String> data) {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        push(data);
        return tap(onlyNotification());
    }

    /**
     * Sends the notification's PendingIntent and returns the activity it started; a failed send
     * becomes an AssertionError.
     */
    private Intent tap(Notification notification) {
        try {
            notification.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Asserts that exactly one notification is shown and returns it.
     */
    private Notification onlyNotification() {
        List<Notification> all = notifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * setupService creates the service, then the message is handed straight to onMessageReceived
     * on this thread.
     */
    private void push(Map<String, String> data) {
        Robolectric.setupService(NikiFirebaseMessagingService.class).onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build());
    }

    /**
     * Every payload starts with the niki source, a title and a message; pairs give key and value
     * in turn and override these, and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        data.put("notification_source", "niki");
        data.put("title", "Orders");
        data.put("message", "Your order is on its way");
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }
}
