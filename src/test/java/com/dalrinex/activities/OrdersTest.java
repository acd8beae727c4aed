/*
 * Robolectric tests drive the past-orders, order-detail and redemption-location screens against
 * the HTTP server that TestServer.get() returns, whose base URL is written into NikiConfig before
 * each test. setUp seeds a user and the preference keys the screens read. The helpers build an
 * activity and block in waitFor until a server reply has changed its views, so every assertion
 * runs after loading. Orders are added to ServerState as JsonObjects that the server keeps using,
 * so a test can add fields before the detail screen loads and read fields the server changed
 * afterwards. Detail actions are found by their label text, and anything handed back to the chat
 * is read from the finished activity's result intent.
 */
package com.dalrinex.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalrinex.R;
import com.dalrinex.TestServer;
import com.dalrinex.config.NikiConfig;
import com.dalrinex.server.ServerState;
import com.dalrinex.server.StandInServer;
import com.dalrinex.utils.PreferenceStore;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.dalrinex.TestProcess.waitFor;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Past orders, an order's detail and its actions, and redemption locations, against the
 * stand-in server, as a user meets them.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * Backed by the single server from TestServer.get(), so users and orders added by earlier
     * tests in the process can still be present. The server reads this state while answering, and
     * the dialog test relies on that by holding its lock.
     */
    private ServerState state;
    private PreferenceStore prefs;

    @Before
    public void setUp() throws Exception {
        StandInServer server = TestServer.get();
        // The endpoint is a static field, so it must be set before any activity is built for every
        // request to reach the test server.
        NikiConfig.SERVICE_BASE_URL_ENDPOINT = server.baseUrl();
        state = server.state();
        // The server state outlives each test, so the "od" user is added only when it is absent.
        if (state.user("od") == null) {
            state.addUser("od", "9000000042", "Ravi Rao", "ravi@example.com", ServerState.ACCESS_KEY);
        }
        prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        // The screens take the user id and merchant name from preferences, so the past-orders list
        // is the one the server keeps for ServerState.USER_ID.
        prefs.putString("niki-sdk-user-id", ServerState.USER_ID);
        prefs.putString("niki-sdk-merchant-name", ServerState.MERCHANT_NAME);
        // True marks the repeat tooltip as already seen, which keeps its popup out of the other
        // tests; the tooltip test sets it back to false.
        prefs.putBoolean("tooltip_order_repeat", true);
    }

    /**
     * Casts without checking, so the id must belong to a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Waits for either outcome of the first page load, a non-empty list or the visible no-orders
     * text, so tests with and without orders can both use it.
     */
    private NikiPastOrdersActivity pastOrders() throws Exception {
        final NikiPastOrdersActivity activity = Robolectric.buildActivity(NikiPastOrdersActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.pastOrdersList);
        waitFor(() -> list.getAdapter().getItemCount() > 0
                || activity.findViewById(R.id.txtNoOrdersFound).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Each order goes to user "od" with amount "600", status "pending" and the current time. The
     * returned object is the server's own record: properties added before detail() is called are
     * served, and server changes such as a cancelled status show up in it.
     */
    private JsonObject order(String domain, String subdomain) {
        return state.addOrder("od", domain, subdomain, "600", "pending", System.currentTimeMillis());
    }

    /**
     * Opens the detail screen for the order's id. The visible bottom layout is taken as the sign
     * that the reply has been shown.
     */
    private NikiOrderDetailActivity detail(JsonObject order) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NikiOrderDetailActivity.class)
                .putExtra("orderId", order.get("orderId").getAsString());
        final NikiOrderDetailActivity activity = Robolectric.buildActivity(NikiOrderDetailActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.ordersBottomlayout).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Each child of actionIconsLayout is a ViewGroup whose second child, at index 1, is the label.
     * The first child with a matching label is clicked, and the test fails if no label matches.
     */
    private static void tapAction(Activity activity, String name) {
        LinearLayout icons = activity.findViewById(R.id.actionIconsLayout);
        for (int i = 0; i < icons.getChildCount(); i++) {
            ViewGroup button = (ViewGroup) icons.getChildAt(i);
            if (((TextView) button.getChildAt(1)).getText().toString().equals(name)) {
                button.performClick();
                return;
            }
        }
        fail("no action " + name);
    }

    /**
     * Any screen that hands something back to the chat must be finishing with RESULT_OK; the
     * "repeatOrder" extra of its result is the text handed back.
     */
    private static String result(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("repeatOrder");
    }

    @Test
    public void pastOrdersLoadPageByPageAsTheListScrolls() throws Exception {
        final RecyclerView list = pastOrders().findViewById(R.id.pastOrdersList);
        // The first page holds five orders.
        assertEquals(5, list.getAdapter().getItemCount());
        // Two pages hold at most ten orders. If the server has seven orders for the user, the list
        // must grow to seven.
        final int twoPages = Math.min(10, state.ordersOf(ServerState.USER_ID).size());

        // Scrolling past the loaded rows triggers the load of the next page.
        list.scrollBy(0, 300);
        waitFor(() -> list.getAdapter().getItemCount() == twoPages);
        // The last summary request the server recorded must ask for page "2".
        JsonObject lastRequest = state.received("myOrders/v1/summary").get(state.received("myOrders/v1/summary").size() - 1);
        assertEquals("2", lastRequest.get("page").getAsString());
    }

    @Test
    public void aScrollWhileOfflineLeavesPagingToTheNextScroll() throws Exception {
        final RecyclerView list = pastOrders().findViewById(R.id.pastOrdersList);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the activity sees no connection, so the scroll only shows a toast
        // and sends no request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        list.scrollBy(0, 100);
        assertEquals("No network connection!", ShadowToast.getTextOfLatestToast());

        // The saved NetworkInfo is put back. The next scroll must still ask for page "2", which
        // shows the offline scroll did not advance the page count.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        list.scrollBy(0, 100);
        waitFor(() -> list.getAdapter().getItemCount() > 5);
        JsonObject lastRequest = state.received("myOrders/v1/summary").get(state.received("myOrders/v1/summary").size() - 1);
        assertEquals("2", lastRequest.get("page").getAsString());
    }

    @Test
    public void leavingWhileTheFirstPageLoadsDismissesItsDialog() throws Exception {
        ActivityController<NikiPastOrdersActivity> controller;
        synchronized (state) { // the stand-in answers nothing while the test holds its state
            controller = Robolectric.buildActivity(NikiPastOrdersActivity.class).setup();
            // The loading dialog is already showing while the first request waits for its answer.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // The activity is destroyed before any reply arrives.
            controller.pause().stop().destroy();
        }
        // After the lock is released the server can answer, but the dialog must already have been
        // dismissed by the destroy.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noOrdersShowsWhenThereAreNone() throws Exception {
        // A separate user with no orders, so the first load finds an empty list.
        state.addUser("nobody", "9000000043", "No One", "none@example.com", ServerState.ACCESS_KEY);
        prefs.putString("niki-sdk-user-id", "nobody");
        NikiPastOrdersActivity activity = pastOrders();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoOrdersFound).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.pastOrdersList)).getAdapter().getItemCount());
    }

    @Test
    public void tappingAnOrderOpensItsDetail() throws Exception {
        NikiPastOrdersActivity activity = pastOrders();
        RecyclerView list = activity.findViewById(R.id.pastOrdersList);
        // The click target is layoutItem inside the row, not the whole item view.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutItem).performClick();

        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NikiOrderDetailActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(state.ordersOf(ServerState.USER_ID).get(0).get("orderId").getAsString(), next.intent.getStringExtra("orderId"));
        // The detail screen is started for a result with request code 1, which is how the list
        // later receives a repeat chosen there.
        assertEquals(1, next.requestCode);
    }

    @Test
    public void repeatOrderReturnsItsMessageToTheChat() throws Exception {
        NikiPastOrdersActivity activity = pastOrders();
        RecyclerView list = activity.findViewById(R.id.pastOrdersList);
        // The row's repeat button returns the first order's repeatMessage at once, without opening
        // the detail screen.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.repeatOrder).performClick();
        assertEquals(state.ordersOf(ServerState.USER_ID).get(0).get("repeatMessage").getAsString(), result(activity));

        // A repeat chosen on the detail screen is passed on the same way.
        NikiPastOrdersActivity again = pastOrders();
        ((RecyclerView) again.findViewById(R.id.pastOrdersList)).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.layoutItem).performClick();
        // A result from the detail screen is simulated. The list must pass its "repeatOrder" extra
        // on unchanged and finish.
        shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("repeatOrder", "Repeat my cab ride"));
        assertEquals("Repeat my cab ride", result(again));
    }

    /**
     * Waits until any popup window exists, then joins the text of the popup content's direct
     * children, each of which must be a TextView.
     */
    private static String tooltip() throws Exception {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        StringBuilder text = new StringBuilder();
        ViewGroup content = (ViewGroup) popup.getContentView();
        for (int i = 0; i < content.getChildCount(); i++) {
            text.append(((TextView) content.getChildAt(i)).getText());
        }
        return text.toString();
    }

    @Test
    public void theRepeatTooltipShowsOnTheFirstVisit() throws Exception {
        // False marks the tooltip as unseen. Showing it must set the flag back to true, which the
        // last assertion checks.
        prefs.putBoolean("tooltip_order_repeat", false);
        pastOrders();
        assertTrue(tooltip().contains("Repeat a past transaction in seconds"));
        assertTrue(prefs.getBoolean("tooltip_order_repeat"));
    }

    @Test
    public void theDetailShowsItsFirstRunTooltipOnTheAction() throws Exception {
        // The detail screen keeps a flag of its own; this one is checked for a Cab order, whose
        // tooltip is shown on its action.
        prefs.putBoolean("tooltip_order_cab", false);
        detail(order("Cab", "Cab ride"));
        assertTrue(tooltip().contains("Change of plans? Tap to add new destination"));
        assertTrue(prefs.getBoolean("tooltip_order_cab"));
    }

    @Test
    public void detailShowsTheOrdersFieldsAndBilling() throws Exception {
        JsonObject cab = order("Cab", "Cab ride");
        // Fields are added before detail() so the server includes them in the order it returns.
        cab.addProperty("cabType", "Sedan");
        cab.addProperty("pickupLocation", "MG Road");
        NikiOrderDetailActivity activity = detail(cab);

        assertEquals("Cab ORDER", text(activity, R.id.title));
        assertEquals("pending", text(activity, R.id.orderStatus));
        assertEquals("Order Id : " + cab.get("orderId").getAsString(), text(activity, R.id.orderId));
        // For a Cab order the bordingPoint view carries the cab type and the landmark view the
        // pickup location.
        assertEquals("Cab Type : Sedan", text(activity, R.id.bordingPoint));
        assertEquals("Pickup Location: \nMG Road", text(activity, R.id.landmark));
        assertEquals("Fulfilled by " + ServerState.MERCHANT_NAME, text(activity, R.id.poweredByOrder));
        // The paid amount is shown as a decimal ("600" becomes "600.0"), while the total keeps the
        // server's text "600".
        assertEquals("\u20b9 600.0", text(activity, R.id.amountPaid));
        assertEquals("\u20b9 600", text(activity, R.id.totalAmountPaid));
        // No promo code is set on the order, so the promo row stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.nikiPromoCodeApplied).getVisibility());
    }

    @Test
    public void anOrderTheServerDoesNotKnowShowsNoOrder() throws Exception {
        // "NOPE" is an id the server has no order for, so it cannot use detail(), which waits for
        // the bottom layout.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NikiOrderDetailActivity.class).putExtra("orderId", "NOPE");
        final NikiOrderDetailActivity activity = Robolectric.buildActivity(NikiOrderDetailActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.txtNoOrdersFound).getVisibility() == View.VISIBLE);
        // The progress bar is hidden and the bottom action layout is not shown.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarOrder).getVisibility());
        assertFalse(activity.findViewById(R.id.ordersBottomlayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void callDialsTheSupportNumber() throws Exception {
        NikiOrderDetailActivity activity = detail(order("Hotel", "Hotel stay"));
        tapAction(activity, "Call support");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The support call opens the dialer with a tel: URI and does not place the call.
        assertEquals("tel:08000000000", dial.getDataString());
    }

    @Test
    public void cancellingBusTicketsAsksFirst() throws Exception {
        JsonObject bus = order("Bus", "Bus to Mysore");
        // The passenger list is parsed leniently, so unquoted keys and single quotes are accepted.
        bus.add("passengerList", JsonParser.parseString("[{name:'Ravi Rao',seatNumber:'12'},{name:'Asha Rao',seatNumber:'13'}]"));
        NikiOrderDetailActivity activity = detail(bus);
        tapAction(activity, "Cancel tickets");
        // The root view of the latest dialog is reached through its No button.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).getRootView();
        assertTrue(((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString().contains("cancel all ticket?"));
        // Choosing No sends no request, so the order stays "pending".
        dialog.findViewById(R.id.btnNo).performClick();
        assertEquals("pending", bus.get("status").getAsString());

        tapAction(activity, "Cancel tickets");
        // Choosing Yes sends the cancel request. The server marks the order "cancelled" and the
        // screen shows a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("is cancelled"));
        assertEquals("cancelled", bus.get("status").getAsString());
    }

    @Test
    public void cancellingBusTicketsWithNoPassengerListAsksForTheTicket() throws Exception {
        // Without a passengerList the question is asked about a single ticket.
        NikiOrderDetailActivity activity = detail(order("Bus", "Bus to Mysore"));
        tapAction(activity, "Cancel tickets");
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).getRootView();
        assertEquals("Are you sure you want to cancel the ticket?", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test
    public void cancellingACabRideNeedsNoConfirmation() throws Exception {
        JsonObject cab = order("Cab", "Cab ride");
        // The ride is cancelled straight away, so the test waits on the status the server writes
        // into the shared order.
        tapAction(detail(cab), "Cancel ride");
        waitFor(() -> "cancelled".equals(cab.get("status").getAsString()));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("is cancelled"));
    }

    @Test
    public void bookReturnHandsTheReturnTripToTheChat() throws Exception {
        JsonObject bus = order("Bus", "Bus to Mysore");
        bus.addProperty("source", "Bangalore");
        bus.addProperty("destination", "Mysore");
        NikiOrderDetailActivity activity = detail(bus);
        tapAction(activity, "Book return");
        // The return trip swaps source and destination: a trip from Bangalore to Mysore returns
        // from Mysore to Bangalore.
        assertEquals("Book a bus from Mysore to Bangalore", result(activity));
    }

    @Test
    public void showOnMapOpensTheOrdersPlace() throws Exception {
        JsonObject cab = order("Cab", "Cab ride");
        cab.addProperty("latitude", "12.9756");
        cab.addProperty("longitude", "77.6050");
        NikiOrderDetailActivity activity = detail(cab);
        tapAction(activity, "Show on map");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The coordinates are written with six decimals, so "12.9756" becomes "12.975600".
        assertEquals("geo:12.975600,77.605000", view.getDataString());
    }

    @Test
    public void updateDestinationSendsThePickedPlace() throws Exception {
        JsonObject cab = order("Cab", "Cab ride");
        NikiOrderDetailActivity activity = detail(cab);
        tapAction(activity, "Change destination");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Change destination starts the place picker for a result.
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.intent.getAction());

        // The picker's result carries latitude and longitude as doubles. The screen sends them to
        // the server, which stores them as "12.95, 77.7".
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("latitude", 12.95).putExtra("longitude", 77.7));
        waitFor(() -> cab.has("destination"));
        assertEquals("12.95, 77.7", cab.get("destination").getAsString());
        waitFor(() -> "Your driver is taking you to 12.95, 77.7".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emailActionAndSupportWriteToSupport() throws Exception {
        // The profile JSON in preferences supplies the email used in the support subject below.
        prefs.putString("niki-sdk-user-profile-data", "{\"name\":\"Ravi Rao\",\"email\":\"ravi@example.com\"}");
        JsonObject hotel = order("Hotel", "Hotel stay");
        NikiOrderDetailActivity activity = detail(hotel);

        tapAction(activity, "Email support");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The email action starts a chooser that wraps the send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The support view starts the send intent directly, with no chooser and a different
        // address.
        activity.findViewById(R.id.support).performClick();
        mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("support@helio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject joins the merchant name, the profile email and the order id, separated by "
        // @" and "#".
        assertEquals("Helio Support @" + ServerState.MERCHANT_NAME + " #ravi@example.com#" + hotel.get("orderId").getAsString(),
                mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void sendInvoiceAsksTheServerToMailIt() throws Exception {
        JsonObject hotel = order("Hotel", "Hotel stay");
        NikiOrderDetailActivity activity = detail(hotel);
        activity.findViewById(R.id.sendInvoice).performClick();
        // The toast is shown as soon as the button is pressed, before the server has recorded the
        // request.
        assertEquals("Invoice has been sent to registered email", ShadowToast.getTextOfLatestToast());
        // The server records the order id in invoices once the request arrives.
        waitFor(() -> state.invoices.contains(hotel.get("orderId").getAsString()));
    }

    @Test
    public void redemptionLocationsOfADealShowInTheListAndOnTheMap() throws Exception {
        JsonObject movie = order("Movie", "Movie tickets");
        // A deal for three tickets with two redemption locations, each given as latitude,
        // longitude, name and address.
        state.addDeal(movie, "Free popcorn", 3, new String[]{"12.9784", "77.6408", "Star Multiplex Indiranagar", "100 Ft Road"},
                new String[]{"12.9166", "77.6101", "Star Multiplex BTM", "16th Main"});
        NikiOrderDetailActivity activity = detail(movie);
        assertEquals("No. of tickets:   3", text(activity, R.id.hotelName));
        ListView deals = activity.findViewById(R.id.dealsListView);
        // The voucher code is read from adapter position 1 of the deals list.
        assertEquals("DEAL-" + movie.get("orderId").getAsString(),
                ((TextView) deals.getAdapter().getView(1, null, deals).findViewById(R.id.voucherCode)).getText().toString());
        tapAction(activity, "Where to redeem");
        Intent open = shadowOf(activity).getNextStartedActivity();
        // Where to redeem opens NikiRedeemptionLocations, and its intent is reused below to build
        // that screen.
        assertEquals(NikiRedeemptionLocations.class.getName(), open.getComponent().getClassName());

        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // A package with the maps app's name is registered in the shadow package manager before
        // the locations screen is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
        NikiRedeemptionLocations locations = Robolectric.buildActivity(NikiRedeemptionLocations.class, open).setup().get();
        // A one-element array lets the lambda store the map it is handed.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) locations.getSupportFragmentManager().findFragmentById(R.id.addressMap))
                .getMapAsync(googleMap -> map[0] = googleMap);
        // Idling the main looper delivers the getMapAsync callback along with other pending work.
        shadowOf(getMainLooper()).idle();

        assertEquals("2 Redemption Locations", text(locations, R.id.title));
        ListView list = locations.findViewById(R.id.redemlist);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        assertEquals("Star Multiplex Indiranagar", ((TextView) first.findViewById(R.id.rlocation)).getText().toString());
        // The first location starts selected, with its divblue marker visible and the camera on
        // its latitude.
        assertEquals(View.VISIBLE, first.findViewById(R.id.divblue).getVisibility());
        assertEquals(2, map[0].getMarkers().size());
        assertEquals(12.9784, map[0].getCameraPosition().target.latitude, 1e-9);

        // Tapping the second row moves the camera there and takes the highlight off the first row.
        second.findViewById(R.id.redemlayout).performClick();
        assertEquals(12.9166, map[0].getCameraPosition().target.latitude, 1e-9);
        assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.divblue).getVisibility() == View.VISIBLE);

        // Clicking the first marker selects row 0 again, which shows that list and map stay in
        // step both ways.
        map[0].clickMarker(map[0].getMarkers().get(0));
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.divblue).getVisibility());
        assertFalse(list.getAdapter().getView(1, null, list).findViewById(R.id.divblue).getVisibility() == View.VISIBLE);
    }

    @Test
    public void withLocationPermissionRedemptionLocationsAskPlayServicesForTheLocation() throws Exception {
        // With fine-location permission granted, the screen builds its googleApiClient during
        // setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NikiRedeemptionLocations.class)
                .putExtra("redemptionLocations", "[{latitude:12.97,longitude:77.59,location:'MG Road',address:'1 MG Road'}]");
        NikiRedeemptionLocations locations = Robolectric.buildActivity(NikiRedeemptionLocations.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("1 Redemption Locations", text(locations, R.id.title));
        assertTrue(locations.googleApiClient != null);
    }
}
