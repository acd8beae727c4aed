/*
 * Drives NikiChatBaseActivity under Robolectric against the StandInServer from TestServer,
 * checking both what the user sees in the message list and which request bodies the server
 * recorded. setUp points the service endpoint at that server and seeds Preferences with a
 * logged-in user, so each test can open the chat directly. open() builds the activity and waits
 * for the greeting. Each test then acts through taps, views, broadcasts or activity results, and
 * polls with waitFor because replies arrive on background threads. tearDown destroys any activity
 * still alive and restores the static idle timeout that one test shortens.
 */
package com.dalrinex.activities;

import static com.dalrinex.TestProcess.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrinex.NikiPubnubClient;
import com.dalrinex.R;
import com.dalrinex.SdkInstance;
import com.dalrinex.TestServer;
import com.dalrinex.adapters.MessageAdapter;
import com.dalrinex.config.NikiConfig;
import com.dalrinex.models.Message;
import com.dalrinex.server.ServerState;
import com.dalrinex.server.StandInServer;
import com.dalrinex.util.Preferences;
import com.dalrinex.webservices.DomainUpdaterService;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The chat screen against the stand-in server, as a user meets it. */
@RunWith(RobolectricTestRunner.class)
public class NikiChatBaseActivityTest {

    private StandInServer server;
    private Context context;
    private ActivityController<NikiChatBaseActivity> controller;
    private NikiChatBaseActivity chat;
    /**
     * Adapter behind chatListView, which shown() reads; it must be fetched again whenever a new
     * activity is built, as the history test does.
     */
    private MessageAdapter messages;

    @Before
    public void setUp() {
        server = TestServer.get();
        // Static endpoint, set before any activity exists so every session request from the chat
        // reaches the test server.
        NikiConfig.SERVICE_BASE_URL_ENDPOINT = server.baseUrl();
        context = RuntimeEnvironment.getApplication();
        SdkInstance.init(context);
        Preferences preferences = Preferences.getInstance(context);
        // Clearing first removes keys an earlier test left in the shared preferences, such as
        // session_id, deep-link-data or menu flags, so only the keys written below hold.
        preferences.clearAllData(context);
        // The user, key, secret and merchant values come from ServerState, which the server's
        // recorded state is keyed on; the flag marks the user logged in.
        preferences.putString("niki-sdk-user-id", ServerState.USER_ID);
        preferences.putString("niki-sdk-unique-key", ServerState.ACCESS_KEY);
        preferences.putString("niki-sdk-secret-key", ServerState.SECRET);
        preferences.putString("niki-sdk-merchant-name", ServerState.MERCHANT_NAME);
        preferences.putBoolean("is-niki-sdk-user-logged-in", true);
        // Idle time of 90000 ms, the same value tearDown writes back into NikiBaseActivity's
        // static field.
        preferences.putLong("niki-sdk-userIdleTime", 90000);
    }

    @After
    public void tearDown() {
        // controller stays null in a test that never opens the chat, and some tests destroy the
        // activity themselves, so both cases skip the teardown.
        if (controller != null && !chat.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // userIdleTimeout is static, so the 2000 ms from idleTimeoutEndsTheUsersActivity would
        // otherwise carry into later tests in the same process.
        ReflectionHelpers.setStaticField(NikiBaseActivity.class, "userIdleTimeout", 90000L);
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start and resume, so it is visible before any
        // test acts on it.
        controller = Robolectric.buildActivity(NikiChatBaseActivity.class).setup();
        chat = controller.get();
        messages = (MessageAdapter) ((ListView) chat.findViewById(R.id.chatListView)).getAdapter();
        // Waiting for the greeting means the session exists before a test acts, and later rows sit
        // after it in the list.
        waitFor(() -> shown("What would you like to do"));
    }

    /**
     * Substring match over every row, skipping rows with no text; shown("what is new") is
     * therefore also true once the reply "You said: \"what is new\"" is listed.
     */
    private boolean shown(String text) {
        for (int i = 0; i < messages.getCount(); i++) {
            Message m = messages.getMessageAt(i);
            if (m.getMessage() != null && m.getMessage().contains(text)) return true;
        }
        return false;
    }

    private String lastSent() {
        List<JsonObject> sent = server.state().received("Session/v1/getResponse");
        // Message field of the newest getResponse body the server recorded, or null when none was
        // sent yet.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).get("message").getAsString();
    }

    @Test
    public void typedMessageShowsItAndTheServersReply() throws Exception {
        open();
        // The session id must already be stored once the greeting shows.
        assertNotNull(Preferences.getInstance(context).getString("session_id"));
        EditText input = (EditText) chat.findViewById(R.id.chatInput);
        input.setText("what is new");
        chat.findViewById(R.id.sendButton).performClick();
        // The input is emptied at once on send, before any reply.
        assertEquals("", input.getText().toString());
        // The row before the newest is the user's own message, of type 1; the newest is the row
        // the next test shows as the typing row.
        assertEquals(1, (int) messages.getMessageAt(messages.getCount() - 2).getType());
        waitFor(() -> shown("You said: \"what is new\""));
        assertTrue(shown("what is new"));
        List<JsonObject> sent = server.state().received("Session/v1/getResponse");
        // The reply request must carry the session id stored when the chat opened.
        assertEquals(Preferences.getInstance(context).getString("session_id"),
                sent.get(sent.size() - 1).get("sessionId").getAsString());
    }

    @Test
    public void theTypingRowStaysUntilTheReplyComes() throws Exception {
        open();
        CountDownLatch earlierTasksDone = new CountDownLatch(1); // such as the profile call the chat starts with
        // SERIAL_EXECUTOR runs one task at a time in order, so once this countDown runs, every
        // task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(earlierTasksDone::countDown);
        earlierTasksDone.await();
        synchronized (server.state()) { // the stand-in answers nothing while the test holds its state
            chat.onTap("what is new");
            // Captured before the redraw so the wait below can tell when the list has been
            // rebuilt.
            final Message typing = messages.getMessageAt(messages.getCount() - 1);
            // the user's message is stored and the list is drawn again from the store
            waitFor(() -> typing != messages.getMessageAt(messages.getCount() - 1));
            assertEquals("what is new", messages.getMessageAt(messages.getCount() - 2).getMessage());
            // A messageType of -1 marks the typing row, which stays last while the server cannot
            // answer.
            assertEquals(-1, (int) messages.getMessageAt(messages.getCount() - 1).getMessageType());
        }
        // Leaving the synchronized block lets the server answer; the reply, of type 0, then takes
        // the last place.
        waitFor(() -> shown("You said: \"what is new\""));
        assertEquals(0, (int) messages.getMessageAt(messages.getCount() - 1).getType());
    }

    @Test
    public void aPickedAddressShowsAsItsLineAndTheServerGetsItsJson() throws Exception {
        open();
        // onPickAddress starts NikiAddressActivity; the result below hands back the picked address
        // as a JSON string in the "address" extra.
        chat.onPickAddress();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(NikiAddressActivity.class.getName(), pick.getComponent().getClassName());
        String json = "{\"addressLine1\":\"12 Lake Road\",\"city\":\"Pune\",\"tag\":\"Home\"}";
        shadowOf(chat).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("address", json));
        // Shown at once, before any reply: addressLine1 and city are joined with ", " and the tag
        // is not part of the line.
        assertTrue(shown("12 Lake Road, Pune"));
        waitFor(() -> "12 Lake Road, Pune".equals(lastSent()));
        List<JsonObject> sent = server.state().received("Session/v1/getResponse");
        // The message text is the joined line, while meta carries the JSON string exactly as the
        // picker returned it.
        assertEquals(json, sent.get(sent.size() - 1).get("meta").getAsString());
    }

    @Test
    public void aCabBookedFromTheQuickReplyRowIsTrackedOnAMapRowWithItsImage() throws Exception {
        // Set before open so the static map URL built later starts with the server's base URL, as
        // the last assertion checks.
        NikiConfig.MAPS_BASE_URL_ENDPOINT = server.baseUrl();
        open();
        ListView list = (ListView) chat.findViewById(R.id.chatListView);
        chat.onTap("Book a cab");
        // A messageType of 8 is the row whose view holds quickReplyContainer.
        waitFor(() -> messages.getMessageAt(messages.getCount() - 1).getMessageType() == 8);
        // A null convertView makes the adapter inflate a fresh row, so its buttons can be clicked
        // outside the ListView.
        LinearLayout replies = (LinearLayout) messages.getView(messages.getCount() - 1, null, list)
                .findViewById(R.id.quickReplyContainer);
        assertEquals("Yes, book the cab", ((TextView) replies.getChildAt(0)).getText().toString());
        replies.getChildAt(0).performClick();
        waitFor(() -> shown("is booked, order "));
        // The order id comes from the first order the server recorded for the user, so the chat
        // text must quote the server's id.
        String booked = server.state().ordersOf(ServerState.USER_ID).get(0).get("orderId").getAsString();
        assertTrue(shown("is booked, order " + booked));
        for (int i = 0; i < messages.getCount(); i++) { // the answered quick-reply row is gone from the history
            assertFalse(Integer.valueOf(8).equals(messages.getMessageAt(i).getMessageType()));
        }

        chat.onTap("Track my ride");
        waitFor(() -> shown("Your ride " + booked));
        // ListView creates child rows only after measure and layout; an exact 1080 by 8000 size is
        // tall enough that rows down to the newest are laid out as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imagePreviewLayout).getVisibility());
        ImageView map = row.findViewById(R.id.chatPreviewImage);
        // the image loader hands out its answers in batches 100 ms apart
        waitFor(() -> {
            // Each poll moves the main looper clock on by 100 ms, so the loader's next batch is
            // delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return map.getDrawable() != null;
        });
        assertTrue(map.getDrawable() != null);
        // mUrl is read by reflection; it must begin with the server's base URL plus the static map
        // path.
        String url = ReflectionHelpers.getField(map, "mUrl");
        assertTrue(url, url.startsWith(server.baseUrl() + "maps/api/staticmap?"));
    }

    @Test
    public void askedForPlansTheListicleOffersShowMore() throws Exception {
        open();
        chat.onTap("Recharge my phone");
        waitFor(() -> shown("Plans for your number"));
        int last = messages.getCount() - 1;
        // The plans reply is the newest row, with messageType 2, and its freshly inflated view
        // must show the show-more option.
        assertEquals(2, (int) messages.getMessageAt(last).getMessageType());
        View row = messages.getView(last, null, (ListView) chat.findViewById(R.id.chatListView));
        assertEquals(View.VISIBLE, row.findViewById(R.id.listOptionShowMore).getVisibility());
    }

    @Test
    public void historyIsThereAfterTheScreenIsReopened() throws Exception {
        open();
        chat.onTap("hello");
        waitFor(() -> shown("Hello Asha Rao!"));
        // The first activity is fully destroyed; the one built next must list the earlier exchange
        // from stored history alone, with no new message sent.
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(NikiChatBaseActivity.class).setup();
        chat = controller.get();
        messages = (MessageAdapter) ((ListView) chat.findViewById(R.id.chatListView)).getAdapter();
        assertTrue(shown("Hello Asha Rao!"));
        assertTrue(shown("hello"));
    }

    @Test
    public void tappedSuggestionSendsItsTextAndTheDomainsSuggestionsFollow() throws Exception {
        open();
        // Robolectric only records a started service, so the test takes the DomainUpdaterService
        // intent and runs its handler itself.
        Intent domains = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DomainUpdaterService.class.getName(), domains.getComponent().getClassName());
        Robolectric.buildIntentService(DomainUpdaterService.class, domains).handleIntent();
        // Pausing and resuming after the service has run makes the chat fill its grid again, now
        // with 8 suggestions.
        controller.pause().resume();
        GridView grid = (GridView) chat.findViewById(R.id.suggestionsGrid);
        assertEquals(8, grid.getAdapter().getCount());

        // Item 0 sends "Book a cab"; after the Cab reply the grid narrows to 2 suggestions, "Track
        // my ride" second.
        grid.performItemClick(null, 0, 0);
        waitFor(() -> "Book a cab".equals(lastSent()));
        waitFor(() -> shown("let's sort out your Cab"));
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Track my ride",
                ((com.dalrinex.models.Suggestion) grid.getAdapter().getItem(1)).getSuggestion());
    }

    @Test
    public void pushedMessageAppearsInTheOpenChat() throws Exception {
        open();
        // isActivityVisible is static: true while the chat is resumed, false once it is destroyed.
        assertTrue(NikiChatBaseActivity.isActivityVisible);
        Message pushed = new Message();
        pushed.setMessageId("push-1");
        pushed.setMessage("Your cab is here");
        pushed.setType(0);
        pushed.setTimeStamp(System.currentTimeMillis());
        // Running the main looper afterwards lets any work the dispatch posted there run; the
        // message's domain "Cab" is then stored as the current domain.
        NikiPubnubClient.dispatchMessage(pushed, "Cab");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown("Your cab is here"));
        assertEquals("Cab", Preferences.getInstance(context).getString("niki-sdk-current-domain"));

        controller.pause().stop().destroy();
        assertFalse(NikiChatBaseActivity.isActivityVisible);
    }

    @Test
    public void menuOpensEachScreenItListsAndAFlagThatIsOffHidesItsItem() throws Exception {
        Preferences preferences = Preferences.getInstance(context);
        // These flags turn on the menu and the four items checked below; the promo-code flag is
        // never set, so its item is hidden.
        preferences.putBoolean("niki_menu_enabled", true);
        preferences.putBoolean("niki-sdk-merchant-menu-enabled", true);
        preferences.putBoolean("notification-center", true);
        preferences.putBoolean("niki-sdk-merchant-my-orders", true);
        preferences.putBoolean("niki-sdk-merchant-iye-enabled", true);
        open();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) chat.findViewById(R.id.appToolbar)).getMenu();
        assertFalse(menu.findItem(R.id.niki_menu_promocodes).isVisible());
        // The count includes the hidden item: four listed items plus promo codes make 5.
        assertEquals(5, menu.size());
        int[] items = {R.id.niki_menu_notifications, R.id.niki_menu_orders, R.id.niki_menu_iye, R.id.niki_menu_about};
        Class<?>[] screens = {NikiNotificationsActivity.class, NikiPastOrdersActivity.class,
                ImproveYourExperienceActivity.class, NikiAboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu.findItem(items[i]).isVisible());
            // performIdentifierAction returns true when the item was handled; each item must start
            // the screen at the same index in screens.
            assertTrue(menu.performIdentifierAction(items[i], 0));
            assertEquals(screens[i].getName(),
                    shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        }

        Intent repeat = new Intent().putExtra("repeatOrder", "Repeat my burger order");
        // Robolectric matches this intent to the one the orders item started to find its request
        // code; the repeatOrder text then goes to the server as a message.
        shadowOf(chat).receiveResult(new Intent(chat, NikiPastOrdersActivity.class), android.app.Activity.RESULT_OK, repeat);
        waitFor(() -> "Repeat my burger order".equals(lastSent()));
    }

    @Test
    public void losingTheConnectionShowsItAndComingBackHidesIt() throws Exception {
        open();
        View connectionText = chat.findViewById(R.id.connectionText);
        assertEquals(View.GONE, connectionText.getVisibility());

        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, connectionText.getVisibility());
        assertFalse(NikiChatBaseActivity.connectionTextHidden);

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Status calls counted before reconnecting; at least one more must reach the server once
        // wifi is back.
        int statusCalls = server.state().received("Session/v1/status").size();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, connectionText.getVisibility());
        assertTrue(NikiChatBaseActivity.connectionTextHidden);
        waitFor(() -> server.state().received("Session/v1/status").size() > statusCalls);
    }

    @Test
    public void idleTimeoutEndsTheUsersActivity() throws Exception {
        // An idle time of 2000 ms, read when the chat opens; advancing the clock 2500 ms passes
        // it, and a user interaction restarts the session.
        Preferences.getInstance(context).putLong("niki-sdk-userIdleTime", 2000);
        open();
        assertTrue(NikiBaseActivity.sessionActive);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(NikiBaseActivity.sessionActive);
        chat.onUserInteraction();
        assertTrue(NikiBaseActivity.sessionActive);
    }

    @Test
    public void deepLinkAndExtraDataAreSentWhenTheChatOpens() throws Exception {
        // Both values are written before open so the createSession request carries them; extraData
        // arrives as a JSON object and the deep link is removed from Preferences once sent.
        Preferences.getInstance(context).putString("deep-link-data", "offers/cab");
        Preferences.getInstance(context).putString("niki-sdk-extra-data", "{\"city\":\"Pune\"}");
        open();
        List<JsonObject> sessions = server.state().received("Session/v1/createSession");
        JsonObject sent = sessions.get(sessions.size() - 1);
        assertEquals("offers/cab", sent.get("deepLinkData").getAsString());
        assertEquals("Pune", sent.getAsJsonObject("extraData").get("city").getAsString());
        assertNull(Preferences.getInstance(context).getString("deep-link-data"));
    }
}
