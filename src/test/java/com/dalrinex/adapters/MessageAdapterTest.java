package com.dalrinex.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrinex.R;
import com.dalrinex.TestServer;
import com.dalrinex.activities.NikiChatBaseActivity;
import com.dalrinex.activities.NikiPromoCodesActivity;
import com.dalrinex.activities.NikiWebActivity;
import com.dalrinex.models.Button;
import com.dalrinex.models.Item;
import com.dalrinex.models.Message;
import com.dalrinex.models.Recommendation;
import com.dalrinex.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MessageAdapter in a ListView: each message kind the chat gets, and the actions behind its taps. */
@RunWith(RobolectricTestRunner.class)
public class MessageAdapterTest {

    private Activity activity;
    private ListView list;
    private MessageAdapter adapter;
    /**
     * Collects every callback during one test; tests with several phases clear it between them.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new ListView(activity);
        activity.setContentView(list);
        adapter = new MessageAdapter(activity);
        // Each callback joins its label and arguments with spaces, so null arguments print as
        // "null", e.g. onAction("showMore", null, null) becomes "showMore null null".
        adapter.setActionListener(new MessageAdapter.ActionListener() {
            public void onTap(String t) { calls.add("tap " + t); }
            public void onPickLocation(String t) { calls.add("location " + t); }
            public void onPickAddress() { calls.add("address"); }
            public void onAuthorizeOtp() { calls.add("otp"); }
            public void onPickContact() { calls.add("contact"); }
            public void onAction(String a, String t, String u) { calls.add(a + " " + t + " " + u); }
            public void onCartUpdate(String t, String cart) { calls.add(t + " " + cart); }
            public void onRestApiCall(String options) { calls.add("options " + options); }
        });
        list.setAdapter(adapter);
    }

    private static Message message(int messageType, int type, String text) {
        Message m = new Message();
        m.setMessageType(messageType);
        m.setType(type);
        m.setMessage(text);
        return m;
    }

    /**
     * Buttons start not expired; the expirable flag decides whether expireButtons later disables
     * them.
     */
    private static Button button(String value, String action, String meta, boolean expirable) {
        Button b = new Button();
        b.setValue(value);
        b.setAction(action);
        b.setMeta(meta);
        b.setIsExpirable(expirable);
        b.setIsExpired(false);
        return b;
    }

    /**
     * Every card gets the title "Sea view", which lets the banner kind, which shows the title, be
     * told apart from kinds that show the header.
     */
    private static Recommendation recommendation(String header, Button... buttons) {
        Recommendation r = new Recommendation();
        r.setHeader(header);
        r.setTitle("Sea view");
        r.setButtonList(new ArrayList<>(Arrays.asList(buttons)));
        return r;
    }

    /** Lays the list out and returns the row at the position. */
    private View row(int position) {
        // Runs pending main-thread work first so adapter changes reach the list before it
        // measures.
        shadowOf(Looper.getMainLooper()).idle();
        // 1080 by 8000 exact is tall enough for every row these tests add. Subtracting the first
        // visible position turns an adapter position into a child index.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    /**
     * Each grid child is a wrapper whose first child is the clickable button or option view.
     */
    private static View cell(View row, int gridId, int index) {
        return ((ViewGroup) ((GridView) row.findViewById(gridId)).getChildAt(index)).getChildAt(0);
    }

    /**
     * Returns null if the click started no activity.
     */
    private Intent clickAndGetStarted(View view) {
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void botAndUserTextDrawOnTheirSides() {
        // The bold tags are rendered, not shown, so the row reads "Hello there".
        Message bot = message(0, 0, "Hello <b>there</b>");
        Message user = message(0, 1, "Hi");
        adapter.addMessage(bot);
        adapter.addMessage(user);

        View botRow = row(0);
        assertEquals(View.VISIBLE, botRow.findViewById(R.id.incominMessageLayout).getVisibility());
        assertEquals(View.GONE, botRow.findViewById(R.id.outGoingMsgLayout).getVisibility());
        assertEquals("Hello there", text(botRow, R.id.incomingMessage).getText().toString());
        View userRow = row(1);
        assertEquals(View.VISIBLE, userRow.findViewById(R.id.outGoingMsgLayout).getVisibility());
        assertEquals("Hi", text(userRow, R.id.outGoingMessage).getText().toString());
        // the newest row pops in once
        user.setAnimationEnabled(true);
        assertNotNull(adapter.getView(1, null, list).getAnimation());
        assertFalse(user.isAnimationEnabled());
        assertNull(adapter.getView(1, null, list).getAnimation());
        // A message without buttons hides the buttons area.
        assertEquals(View.GONE, userRow.findViewById(R.id.buttonsLayout).getVisibility());
    }

    @Test
    public void buttonsDrawExpireAndReportTheirTap() {
        Message m = message(0, 0, "Shall I book it?");
        m.setButtonList(new ArrayList<>(Arrays.asList(
                button("Book", "bookCab", "cab-7", true), button("Later", "tap", null, false))));
        adapter.addMessage(m);

        View row = row(0);
        assertEquals("Book", ((TextView) cell(row, R.id.listiclesButtonGridView, 0)).getText().toString());
        cell(row, R.id.listiclesButtonGridView, 0).performClick();
        cell(row, R.id.listiclesButtonGridView, 1).performClick();
        // "bookCab" goes to onAction as action, label and meta; the "tap" action goes to onTap
        // with just the label.
        assertEquals(Arrays.asList("bookCab Book cab-7", "tap Later"), calls);

        // Only the expirable button is disabled; the row is fetched again to see the redraw.
        adapter.expireButtons();
        row = row(0);
        assertFalse(cell(row, R.id.listiclesButtonGridView, 0).isEnabled());
        assertTrue(cell(row, R.id.listiclesButtonGridView, 1).isEnabled());
    }

    @Test
    public void buttonActionsTheAdapterHandlesDoWhatTheyName() {
        Message m = message(0, 0, "Pick one");
        m.setButtonList(new ArrayList<>(Arrays.asList(
                button("Site", "weblink", "http://127.0.0.1/offer", false),
                button("Call", "call", "5551234", false),
                button("Share", "share", "Look at this", false),
                button("Mail", "email", "help@shop.example", false),
                button("Codes", "promocode", null, false),
                button("Where", "pickLocation", null, false))));
        adapter.addMessage(m);
        View row = row(0);

        // Set beforehand so the assertion shows that opening a web link clears it.
        NikiChatBaseActivity.reconnectOnStart = true;
        Intent web = clickAndGetStarted(cell(row, R.id.listiclesButtonGridView, 0));
        assertEquals(NikiWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/offer", web.getStringExtra("url_string"));
        assertFalse(NikiChatBaseActivity.reconnectOnStart);

        Intent dial = clickAndGetStarted(cell(row, R.id.listiclesButtonGridView, 1));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // The outer intent carries the real share intent in EXTRA_INTENT, the way a chooser does;
        // the email case below is built the same way.
        Intent share = clickAndGetStarted(cell(row, R.id.listiclesButtonGridView, 2));
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look at this", shared.getStringExtra(Intent.EXTRA_TEXT));

        Intent mail = clickAndGetStarted(cell(row, R.id.listiclesButtonGridView, 3));
        Intent mailed = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@shop.example", mailed.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        Intent codes = clickAndGetStarted(cell(row, R.id.listiclesButtonGridView, 4));
        assertEquals(NikiPromoCodesActivity.class.getName(), codes.getComponent().getClassName());

        // Only pickLocation reaches the listener; the other five buttons start activities, so
        // calls holds one entry.
        cell(row, R.id.listiclesButtonGridView, 5).performClick();
        assertEquals(Arrays.asList("location Where"), calls);
    }

    @Test
    public void cartCountsChangeAndUpdateCartSendsThem() {
        Message m = message(0, 0, "Your order");
        Item veg = new Item();
        veg.setName("BK Veggie + 1 Pepsi Pet 600 Ml + 1 Regular Fries");
        veg.setQuantity("1");
        Item chicken = new Item();
        chicken.setName("BK Grill Chicken + 1 Pepsi Pet 600 Ml + 1 Regular Fries");
        chicken.setQuantity("1");
        m.setItemList(new ArrayList<>(Arrays.asList(veg, chicken)));
        m.setButtonList(new ArrayList<>(Arrays.asList(button("Proceed", "updatecart", null, false))));
        adapter.addMessage(m);

        View row = row(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.cartTempleteLayout).getVisibility());
        // Veg goes from 1 to 2. Non-veg goes from 1 to 0, and the second minus leaves it at 0, so
        // counts never drop below zero.
        row.findViewById(R.id.plusVEgItems).performClick();
        row.findViewById(R.id.minusNonVegItems).performClick();
        row.findViewById(R.id.minusNonVegItems).performClick();
        assertEquals("2", text(row, R.id.vegItemCount).getText().toString());
        assertEquals("0", text(row, R.id.nonVEgItemCount).getText().toString());
        cell(row, R.id.listiclesButtonGridView, 0).performClick();
        // Items at zero are left out of the cart JSON, so only the veg line with quantity "2" is
        // sent through onCartUpdate.
        assertEquals(Arrays.asList("Proceed {\"items\":[{\"name\":\"BK Veggie + 1 Pepsi Pet 600 Ml + 1 Regular Fries\",\"quantity\":\"2\"}]}"), calls);
    }

    private static Item item(String name, String quantity) {
        Item item = new Item();
        item.setName(name);
        item.setQuantity(quantity);
        return item;
    }

    @Test
    public void cartProceedsWithTheCountsItShowsWhenNoneIsChanged() {
        Message m = message(0, 0, "Your order");
        m.setItemList(new ArrayList<>(Arrays.asList(
                item("BK Veggie + 1 Pepsi Pet 600 Ml + 1 Regular Fries", "1"),
                item("BK Grill Chicken + 1 Pepsi Pet 600 Ml + 1 Regular Fries", "2"))));
        m.setButtonList(new ArrayList<>(Arrays.asList(button("Proceed", "updatecart", null, false))));
        adapter.addMessage(m);

        // With no taps, Proceed sends both items with the quantities they came with.
        cell(row(0), R.id.listiclesButtonGridView, 0).performClick();
        assertEquals(Arrays.asList("Proceed {\"items\":["
                + "{\"name\":\"BK Veggie + 1 Pepsi Pet 600 Ml + 1 Regular Fries\",\"quantity\":\"1\"},"
                + "{\"name\":\"BK Grill Chicken + 1 Pepsi Pet 600 Ml + 1 Regular Fries\",\"quantity\":\"2\"}]}"), calls);
    }

    @Test
    public void cartWithOneItemTakesTheOtherKindToo() {
        Message chickenOnly = message(0, 0, "Your order");
        chickenOnly.setItemList(new ArrayList<>(Arrays.asList(
                item("BK Grill Chicken + 1 Pepsi Pet 600 Ml + 1 Regular Fries", "1"))));
        chickenOnly.setButtonList(new ArrayList<>(Arrays.asList(button("Proceed", "updatecart", null, false))));
        adapter.addMessage(chickenOnly);
        View row = row(0);
        // With only chicken listed, the veg counter still shows and starts at 0: plus, plus, minus
        // gives 1, and chicken goes from 1 to 2. The payload lists veg first even though the
        // message had only chicken.
        row.findViewById(R.id.plusVEgItems).performClick();
        row.findViewById(R.id.plusVEgItems).performClick();
        row.findViewById(R.id.minusVegItems).performClick();
        row.findViewById(R.id.plusNonVegItems).performClick();
        assertEquals("1", text(row, R.id.vegItemCount).getText().toString());
        assertEquals("2", text(row, R.id.nonVEgItemCount).getText().toString());
        cell(row, R.id.listiclesButtonGridView, 0).performClick();
        assertEquals(Arrays.asList("Proceed {\"items\":["
                + "{\"name\":\"BK Veggie + 1 Pepsi Pet 600 Ml + 1 Regular Fries\",\"quantity\":\"1\"},"
                + "{\"name\":\"BK Grill Chicken + 1 Pepsi Pet 600 Ml + 1 Regular Fries\",\"quantity\":\"2\"}]}"), calls);

        calls.clear();
        Message vegOnly = message(0, 0, "Your order");
        vegOnly.setItemList(new ArrayList<>(Arrays.asList(
                item("BK Veggie + 1 Pepsi Pet 600 Ml + 1 Regular Fries", "1"))));
        vegOnly.setButtonList(new ArrayList<>(Arrays.asList(button("Proceed", "updatecart", null, false))));
        // setMessages replaces the whole list, so row 0 is now the veg-only cart.
        adapter.setMessages(Arrays.asList(vegOnly));
        row = row(0);
        // Here non-veg starts at 0: plus, plus, minus gives 1, and it is sent after the veg item.
        row.findViewById(R.id.plusNonVegItems).performClick();
        row.findViewById(R.id.plusNonVegItems).performClick();
        row.findViewById(R.id.minusNonVegItems).performClick();
        assertEquals("1", text(row, R.id.nonVEgItemCount).getText().toString());
        cell(row, R.id.listiclesButtonGridView, 0).performClick();
        assertEquals(Arrays.asList("Proceed {\"items\":["
                + "{\"name\":\"BK Veggie + 1 Pepsi Pet 600 Ml + 1 Regular Fries\",\"quantity\":\"1\"},"
                + "{\"name\":\"BK Grill Chicken + 1 Pepsi Pet 600 Ml + 1 Regular Fries\",\"quantity\":\"1\"}]}"), calls);
    }

    @Test
    public void anOddNumberOfOptionsInTwoColumnsShowsItsLastRow() {
        Message buttons = message(0, 0, "Pick one");
        buttons.setButtonList(new ArrayList<>(Arrays.asList(
                button("Red", "tap", null, false), button("Green", "tap", null, false), button("Blue", "tap", null, false))));
        adapter.addMessage(buttons);
        GridView grid = (GridView) row(0).findViewById(R.id.listiclesButtonGridView);
        assertEquals(3, grid.getChildCount());
        // With three options, the third cell must exist and report its own tap.
        cell(row(0), R.id.listiclesButtonGridView, 2).performClick();
        assertEquals(Arrays.asList("tap Blue"), calls);

        Message multi = message(4, 0, "Toppings?");
        multi.setListicle("[\"Cheese\",\"Olives\",\"Onion\"]");
        multi.setButtonList(new ArrayList<>(Arrays.asList(button("Done", "tap", null, true))));
        adapter.setMessages(Arrays.asList(multi));
        assertEquals(3, ((GridView) row(0).findViewById(R.id.multiselectGridView)).getChildCount());

        Message listicle = message(2, 0, "Which city?");
        listicle.setListicle("[\"Pune\",\"Delhi\",\"Goa\"]");
        listicle.setListicleCount(3);
        adapter.setMessages(Arrays.asList(listicle));
        assertEquals(3, ((GridView) row(0).findViewById(R.id.listiclesGridView)).getChildCount());
    }

    @Test
    public void restApiCallButtonCallsItsUrl() throws Exception {
        StandInServer server = TestServer.get();
        Message m = message(0, 0, "Track it?");
        m.setButtonList(new ArrayList<>(Arrays.asList(
                button("Track", "restApiCall", server.baseUrl() + "orders/track?orderId=77", false))));
        adapter.addMessage(m);
        cell(row(0), R.id.listiclesButtonGridView, 0).performClick();
        // Polls up to 100 times, 50 ms apart, idling the main looper, until the server has logged
        // the request. The orderId from the button's URL arrives, and no listener callback fires.
        for (int i = 0; i < 100 && server.state().received("orders/track").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("77", server.state().received("orders/track").get(0).get("orderId").getAsString());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void listicleSendsTheChosenOptionAndShowMoreShowsTheRest() {
        Message m = message(2, 0, "Which city?");
        m.setListicle("[\"Pune\",\"Delhi\",\"Goa\",\"Agra\",\"Kochi\",\"Leh\"]");
        // Six options with a count of 2 start with a short grid and a visible "show more".
        m.setListicleCount(2);
        adapter.addMessage(m);

        View row = row(0);
        GridView grid = (GridView) row.findViewById(R.id.listiclesGridView);
        // Captured before expanding so the later height can be compared.
        int shortHeight = grid.getLayoutParams().height;
        cell(row, R.id.listiclesGridView, 1).performClick();
        assertEquals(Arrays.asList("tap Delhi"), calls);

        View showMore = row.findViewById(R.id.listOptionShowMore);
        assertEquals(View.VISIBLE, showMore.getVisibility());
        showMore.performClick();
        // Show more both reports "showMore" through onAction and expands the grid in place.
        assertEquals("showMore null null", calls.get(1));
        assertEquals(View.GONE, showMore.getVisibility());
        assertTrue(m.isListicleExpanded());
        assertTrue(grid.getLayoutParams().height > shortHeight);
    }

    @Test
    public void multiSelectSendsTheChosenOptions() {
        Message m = message(4, 0, "Toppings?");
        m.setListicle("[\"Cheese\",\"Olives\",\"Onion\",\"Corn\"]");
        m.setButtonList(new ArrayList<>(Arrays.asList(button("Done", "tap", null, true))));
        adapter.addMessage(m);

        View row = row(0);
        View submit = row.findViewById(R.id.multiselectSubmit);
        assertEquals("Done", ((TextView) submit).getText().toString());
        // Submitting with nothing checked shows a toast and sends nothing.
        submit.performClick();
        assertEquals("Please select from options above", ShadowToast.getTextOfLatestToast());
        assertTrue(calls.isEmpty());

        GridView grid = (GridView) row.findViewById(R.id.multiselectGridView);
        ((CheckBox) grid.getChildAt(0).findViewById(R.id.multiSelectCheckBox)).setChecked(true);
        ((CheckBox) grid.getChildAt(2).findViewById(R.id.multiSelectCheckBox)).setChecked(true);
        submit.performClick();
        // Checked options are joined by commas in list order and go to onRestApiCall.
        assertEquals(Arrays.asList("options Cheese,Onion"), calls);
    }

    @Test
    public void recycledListicleAndMultiSelectCellsShowAndActForTheirOwnOption() {
        Message listicle = message(2, 0, "Which city?");
        listicle.setListicle("[\"Pune\",\"Delhi\",\"Goa\",\"Agra\"]");
        listicle.setListicleCount(4);
        adapter.addMessage(listicle);
        GridView grid = (GridView) row(0).findViewById(R.id.listiclesGridView);
        // Cell 0's view, bound to Pune, is reused for position 3. It must be rebound to show Agra,
        // and its click must report Agra.
        View recycled = grid.getAdapter().getView(3, grid.getChildAt(0), grid);
        TextView option = (TextView) recycled.findViewById(R.id.listOption);
        assertEquals("Agra", option.getText().toString());
        option.performClick();
        assertEquals(Arrays.asList("tap Agra"), calls);

        calls.clear();
        Message multi = message(4, 0, "Toppings?");
        multi.setListicle("[\"Cheese\",\"Olives\",\"Onion\",\"Corn\"]");
        multi.setButtonList(new ArrayList<>(Arrays.asList(button("Done", "tap", null, true))));
        adapter.setMessages(Arrays.asList(multi));
        View row = row(0);
        grid = (GridView) row.findViewById(R.id.multiselectGridView);
        ((CheckBox) grid.getChildAt(0).findViewById(R.id.multiSelectCheckBox)).setChecked(true);
        // The reused view came from the checked Cheese cell. Bound to Onion it must show
        // unchecked, and submit must send Cheese and Onion, so the checked state follows the
        // option and not the view.
        recycled = grid.getAdapter().getView(2, grid.getChildAt(0), grid);
        assertEquals("Onion", text(recycled, R.id.multiSelectOption).getText().toString());
        CheckBox box = (CheckBox) recycled.findViewById(R.id.multiSelectCheckBox);
        assertFalse(box.isChecked());
        box.setChecked(true);
        row.findViewById(R.id.multiselectSubmit).performClick();
        assertEquals(Arrays.asList("options Cheese,Onion"), calls);
    }

    @Test
    public void eachMediaCardPagerTellsItsOwnListener() {
        final List<String> first = new ArrayList<>();
        final List<String> second = new ArrayList<>();
        // Two pagers with separate listeners. Instantiating the second in the same container must
        // leave the first page's button reporting only to the first listener.
        RecommendationPagerAdapter firstPager = new RecommendationPagerAdapter(activity,
                Arrays.asList(recommendation("Hotel A", button("Book A", "tap", null, false))));
        firstPager.setListener((action, label, meta) -> first.add(action + " " + label));
        RecommendationPagerAdapter secondPager = new RecommendationPagerAdapter(activity,
                Arrays.asList(recommendation("Hotel B", button("Book B", "tap", null, false))));
        secondPager.setListener((action, label, meta) -> second.add(action + " " + label));

        FrameLayout container = new FrameLayout(activity);
        View page = (View) firstPager.instantiateItem(container, 0);
        secondPager.instantiateItem(container, 0);
        page.findViewById(R.id.recommendationActionButton1).performClick();
        assertEquals(Arrays.asList("tap Book A"), first);
        assertTrue(second.isEmpty());
    }

    @Test
    public void eachRecommendationKindDrawsItsPagesAndItsButtonsAct() {
        // A static flag, so it stays set for any later test in this process.
        NikiChatBaseActivity.connectionTextHidden = true;
        // Each row holds a messageType, the view showing the first card's label, and the button to
        // tap, where 0 means tap the whole page. Kind 5 shows the card title, and the others show
        // the header.
        int[][] kinds = {{1, R.id.recommendationHeader, R.id.recommendationActionButton1},
                {3, R.id.recommendationHeader, R.id.recommendationActionButton1},
                {6, R.id.tvRecTitle, R.id.recommendationActionButton1},
                {7, R.id.tvRecTitle, R.id.recommendationActionButton1},
                {5, R.id.bannerTitle, 0}};
        for (int[] kind : kinds) {
            calls.clear();
            Message m = message(kind[0], 0, null);
            m.setRecommendationList(new ArrayList<>(Arrays.asList(
                    recommendation("Hotel A", button("Book A", "tap", null, false)),
                    recommendation("Hotel B", button("Book B", "tap", null, false)))));
            adapter.setMessages(Arrays.asList(m));

            View row = row(0);
            ViewPager pager = (ViewPager) row.findViewById(R.id.recommendationPager);
            assertEquals("kind " + kind[0], 2, pager.getAdapter().getCount());
            View page = pager.getChildAt(0);
            String shown = text(page, kind[1]).getText().toString();
            assertEquals("kind " + kind[0], kind[0] == 5 ? "Sea view" : "Hotel A", shown);
            (kind[2] == 0 ? page : page.findViewById(kind[2])).performClick();
            assertEquals("kind " + kind[0], Arrays.asList("tap Book A"), calls);
        }
    }

    @Test
    public void mediaCardShowsPlayOnlyWithYouTubeAndPlaysTheVideoId() {
        // The card has no buttons; its video URL carries the id in its v parameter.
        Recommendation r = recommendation("Trailer");
        r.setVideo("https://www.youtube.com/watch?v=abc123XY&t=4");
        Message m = message(7, 0, null);
        m.setRecommendationList(new ArrayList<>(Arrays.asList(r)));
        adapter.addMessage(m);
        View play = ((ViewPager) row(0).findViewById(R.id.recommendationPager)).getChildAt(0)
                .findViewById(R.id.playVideoCardsBtn);
        // Without the YouTube app package installed, the play button stays hidden.
        assertEquals(View.GONE, play.getVisibility());

        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        shadowOf(activity.getPackageManager()).installPackage(youTube);
        // Redrawn after the install so the row checks the package again.
        adapter.setMessages(Arrays.asList(m));
        play = ((ViewPager) row(0).findViewById(R.id.recommendationPager)).getChildAt(0)
                .findViewById(R.id.playVideoCardsBtn);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // The id is cut from v= up to the next "&", giving "abc123XY", and is sent as
        // onAction("videoPlay", null, id).
        assertEquals(Arrays.asList("videoPlay null abc123XY"), calls);
    }

    @Test
    public void quickRepliesDrawAndGoWhenTheNextMessageComes() {
        adapter.addMessage(message(0, 0, "Hungry?"));
        Message chips = message(8, 0, null);
        // Quick replies come as a JSON array of value/action objects, one chip each.
        chips.setListicle("[{\"value\":\"Yes\",\"action\":\"tap\"},{\"value\":\"No\",\"action\":\"tap\"}]");
        adapter.addMessage(chips);

        LinearLayout container = (LinearLayout) row(1).findViewById(R.id.quickReplyContainer);
        assertEquals(2, container.getChildCount());
        assertEquals("No", ((TextView) container.getChildAt(1)).getText().toString());
        container.getChildAt(0).performClick();
        assertEquals(Arrays.asList("tap Yes"), calls);

        // A new message drops the chip row instead of adding after it: the count stays 2, and
        // position 1 is now the user's text message.
        adapter.addMessage(message(0, 1, "Yes"));
        assertEquals(2, adapter.getCount());
        assertEquals(Integer.valueOf(0), adapter.getMessageAt(1).getMessageType());
    }

    @Test
    public void typingRowShowsAndGoes() {
        adapter.addMessage(message(0, 1, "Hi"));
        // A messageType of -1 appends a typing row; removeTypingIndicator takes it off again.
        adapter.appendMessage(message(-1, 0, null));
        assertNotNull(row(1));
        assertEquals(2, list.getCount());
        adapter.removeTypingIndicator();
        assertEquals(1, adapter.getCount());

        adapter.appendMessage(message(-1, 0, null));
        // addMessage also replaces a pending typing row, so the count is 2, not 3.
        adapter.addMessage(message(0, 0, "Hello"));
        assertEquals(2, adapter.getCount());
        assertEquals("Hello", adapter.getMessageAt(1).getMessage());
    }

    @Test
    public void aMessageWithALocationDrawsItsMapImage() {
        Message m = message(0, 0, "Here");
        m.setLatitude(12.97);
        m.setLongitude(77.59);
        adapter.addMessage(m);
        // the row is built but not laid out, so the image is named but not fetched
        View row = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imagePreviewLayout).getVisibility());
        // The URL is read from the image view's private "mUrl" field by reflection.
        String url = ReflectionHelpers.getField(row.findViewById(R.id.chatPreviewImage), "mUrl");
        // The map is centred on the message's latitude and longitude, in that order.
        assertTrue(url, url.endsWith("staticmap?zoom=15&size=600x150&sensor=false&center=12.97,77.59"));
    }
}
