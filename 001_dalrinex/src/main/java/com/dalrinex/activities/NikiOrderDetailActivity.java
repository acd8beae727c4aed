/*
 * Shows the full detail of one order and the actions that can be taken on it. onCreate binds the
 * views, reads the order id from the launching intent and starts FetchOrderTask. That task fetches
 * the order JSON off the main thread, parses it with Gson into an OrderDetail and hands it to
 * populateOrder. populateOrder fills a fixed set of shared text views, so the order of its null
 * checks decides which value a reused view ends up showing, and it also builds action buttons and
 * passenger rows at run time. Cancel, destination-update and invoice requests each run in their
 * own AsyncTask. The place-picker round trip is matched through request code 111 in
 * onActivityResult.
 * First-time tooltips are gated by PreferenceStore flags, and the tooltip on screen is kept in a field so that any user
 * interaction or destruction closes it.
 */
package com.dalrinex.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.gson.Gson;
import com.dalrinex.R;
import com.dalrinex.adapters.DealsAdapter;
import com.dalrinex.tooltip.Tooltip;
import com.dalrinex.models.OrderDetail;
import com.dalrinex.models.Response;
import com.dalrinex.models.User;
import com.dalrinex.util.Analytics;
import com.dalrinex.util.AppUtils;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;
import com.dalrinex.utils.AnalyticsTracker;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.webservices.ApiClient;
import com.dalrinex.webservices.ApiEndpoints;
import com.dalrinex.widgets.NikiCustomTextView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class NikiOrderDetailActivity extends NikiBaseActivity implements DealsAdapter.DealsAdapterListener {

    /**
     * Tag passed to Logger.debug when FetchOrderTask logs the raw response and the parsed order.
     */
    private String logTag = NikiOrderDetailActivity.class.getName();

    /**
     * Many of these views are reused for several kinds of order. For example, bordingPoint can
     * show a venue, a boarding point, a cab type or "Items :". Check populateOrder before giving
     * any of them a new meaning.
     */
    private NikiCustomTextView titleText, orderStatus, orderId, orderDate, domainName, otherParam1,
            orderDetails, departureDetails, bordingPoint,
            sourceDestination, sendInvoiceButton, supportButton, landmark, operator,
            customerId, paymentMethod, pickUpTime, hotelInvoiceId, travelDetails,
            cancellationCharges, amountPaid, creditUsed, totalAmountPaid, otherParam2, poweredBy,
            hotelName, nikiCreditEarned, uniqueId, showDateTime, fulfilledBy, fulfilledByLabel, dealSummary,
            promoCode,promoCodeLabel;


    private NikiCustomTextView noOrdersText;

    /**
     * Order id read from the "orderId" intent extra. It is used for the fetch, support email,
     * invoice and destination update, so it must be set before any of those run.
     */
    private String intentOrderId;

    private ProgressBar progressBar;

    private ImageView repeatOrderIcon;

    /**
     * passengerDetails and actionIconsLayout start empty and are filled with rows and buttons
     * built in populateOrder; itemsLayout gets one TextView per ordered item.
     */
    private LinearLayout passengerDetails, actionIconsLayout, paymentLayout, itemsLayout, bottomLayout;

    private ListView dealsListView;

    /**
     * Gets the order's deals only when FetchOrderTask receives a non-empty deals list; otherwise
     * it keeps whatever it was built with.
     */
    private DealsAdapter dealsAdapter;
    /**
     * The tooltip currently on screen. The show listener in showTooltip sets it, the dismiss
     * listener clears it, and dismissTooltip reads it to close an open tooltip.
     */
    private Tooltip tooltip;
    /**
     * Set once the redeem-locations tooltip has been shown by this activity. onUpdateTip checks it
     * so the voucher tooltip is not shown as well.
     */
    private boolean redeemTooltipShown = false;

    /**
     * Sets up the toolbar, the list with its header and footer, the view fields and the two click
     * handlers, then starts the fetch. The screen stays mostly hidden until FetchOrderTask's
     * onPostExecute reveals bottomLayout and the list.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.com_dalrinex_activity_right_in, R.anim.com_dalrinex_activity_close_scale);
        setContentView(R.layout.niki_order_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleText = (NikiCustomTextView) toolbar.findViewById(R.id.title);
        titleText.setText("Order Detail");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_niki_back);
        // The back arrow simply finishes the activity, so no result is set on this path.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        dealsListView = (ListView) findViewById(R.id.dealsListView);
        dealsAdapter = new DealsAdapter(this, this);
        View headerView = getLayoutInflater().inflate(R.layout.order_header, dealsListView, false);
        View footerView = getLayoutInflater().inflate(R.layout.order_footer, dealsListView, false);
        // Header and footer are added before setAdapter, because older Android versions throw when
        // a header or footer is added to a ListView that already has an adapter.
        dealsListView.addFooterView(footerView);
        dealsListView.addHeaderView(headerView);
        dealsListView.setAdapter(dealsAdapter);

        domainName = (NikiCustomTextView) findViewById(R.id.orderDomainName);
        poweredBy = (NikiCustomTextView) findViewById(R.id.poweredByOrder);

        orderStatus = (NikiCustomTextView) findViewById(R.id.orderStatus);
        orderDate = (NikiCustomTextView) findViewById(R.id.orderDate);
        orderId = (NikiCustomTextView) findViewById(R.id.orderId);
        paymentMethod = (NikiCustomTextView) findViewById(R.id.paymentMethod);
        amountPaid = (NikiCustomTextView) findViewById(R.id.amountPaid);
        creditUsed = (NikiCustomTextView) findViewById(R.id.creditUsed);
        totalAmountPaid = (NikiCustomTextView) findViewById(R.id.totalAmountPaid);
        nikiCreditEarned = (NikiCustomTextView) findViewById(R.id.nikiCreditEarned);

        passengerDetails = (LinearLayout) findViewById(R.id.passengerDetails);
        sourceDestination = (NikiCustomTextView) findViewById(R.id.sourceDestination);

        orderDetails = (NikiCustomTextView) findViewById(R.id.orderDetails);
        departureDetails = (NikiCustomTextView) findViewById(R.id.departureDetails);
        bordingPoint = (NikiCustomTextView) findViewById(R.id.bordingPoint);
        landmark = (NikiCustomTextView) findViewById(R.id.landmark);
        operator = (NikiCustomTextView) findViewById(R.id.operator);
        customerId = (NikiCustomTextView) findViewById(R.id.customerId);

        actionIconsLayout = (LinearLayout) findViewById(R.id.actionIconsLayout);
        paymentLayout = (LinearLayout) findViewById(R.id.payMentLayout);

        itemsLayout = (LinearLayout) findViewById(R.id.itemsLayout);

        supportButton = (NikiCustomTextView) findViewById(R.id.support);
        sendInvoiceButton = (NikiCustomTextView) findViewById(R.id.sendInvoice);

        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reads intentOrderId when it happens, not when the listener is created,
                // so it always uses the id taken from the intent below.
                emailOrderSupport(intentOrderId);
                Analytics.trackButtonTap(NikiOrderDetailActivity.this, "Order Support");
            }
        });

        sendInvoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invoice sending is attempted only when AppUtils reports a network. Without one,
                // only the offline toast appears and no task starts.
                if(AppUtils.isNetworkAvailable(NikiOrderDetailActivity.this)) {
                    sendInvoice(intentOrderId);
                    // The confirmation toast appears as soon as the task is queued.
                    // SendInvoiceTask does not report the server's answer back to the screen.
                    Toast.makeText(NikiOrderDetailActivity.this, "Invoice has been sent to registered email", Toast.LENGTH_SHORT).show();
                    Analytics.trackButtonTap(NikiOrderDetailActivity.this, "Send Invoice");
                } else {
                    Toast.makeText(NikiOrderDetailActivity.this, "No Internet connectivity", Toast.LENGTH_SHORT).show();
                }
            }
        });

        bottomLayout = (LinearLayout) findViewById(R.id.ordersBottomlayout);

        noOrdersText = (NikiCustomTextView) findViewById(R.id.txtNoOrdersFound);
        progressBar = (ProgressBar) findViewById(R.id.progressBarOrder);
        repeatOrderIcon = (ImageView) findViewById(R.id.repeatOrderDetails);
        travelDetails = (NikiCustomTextView) findViewById(R.id.travellDetails);
        pickUpTime = (NikiCustomTextView) findViewById(R.id.pickUpTime);

        // A missing extra leaves this null, and FetchOrderTask then sends null as the "sessionId"
        // parameter.
        intentOrderId = getIntent().getStringExtra("orderId");

        hotelName = (NikiCustomTextView) findViewById(R.id.hotelName);
        cancellationCharges = (NikiCustomTextView) findViewById(R.id.cancellationCharges);
        hotelInvoiceId = (NikiCustomTextView) findViewById(R.id.hotelInvoiceId);
        uniqueId = (NikiCustomTextView) findViewById(R.id.orderUniqueId);
        otherParam1 = (NikiCustomTextView) findViewById(R.id.orderParam1);
        otherParam2 = (NikiCustomTextView) findViewById(R.id.orderParam2);
        showDateTime = (NikiCustomTextView) findViewById(R.id.showdateTime);
        fulfilledByLabel = (NikiCustomTextView) findViewById(R.id.labelFulfilledBy);
        fulfilledBy = (NikiCustomTextView) findViewById(R.id.fullFilledBy);
        dealSummary = (NikiCustomTextView) findViewById(R.id.dealSummary);
        promoCode = (NikiCustomTextView) findViewById(R.id.nikiPromoCodeApplied);
        promoCodeLabel = (NikiCustomTextView) findViewById(R.id.nikiPromoCodeAppliedLbl);

        // Must run last, after every view field is bound, because onPostExecute calls
        // populateOrder, which writes to all of them on the main thread.
        new FetchOrderTask().execute(intentOrderId);
    }

    /**
     * Fills the header, footer and payment views from one fetched order. Most blocks only set text
     * and make a view VISIBLE when a field is non-null. Several blocks write to the same view, so
     * the last matching block wins. For example, an order with both an event name and a deal
     * merchant shows "Merchant Name : …" in travelDetails. Everything runs inside one try, so an
     * exception partway through leaves the remaining views unfilled.
     */
    private void populateOrder(final OrderDetail order) {
        try {
            // The repeat icon is clickable only when a non-empty repeat message exists; otherwise
            // it gets the "off" image and no listener.
            if(order.getRepeatMessage()!=null && !order.getRepeatMessage().isEmpty()) {
                repeatOrderIcon.setImageResource(R.drawable.repeat_order);
                repeatOrderIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        repeatOrder(order.getRepeatMessage());
                    }
                });
            }
            else{
                repeatOrderIcon.setImageResource(R.drawable.repeat_order_off);
            }
            // The inner try keeps a bad colour string from Color.parseColor, which throws
            // IllegalArgumentException, from aborting the rest of populateOrder. In that case
            // poweredBy keeps its previous text and visibility.
            if (order.getPoweredBy() != null) {
                try {
                    String fulfilledByText = "Fulfilled by ";
                    String finalText = fulfilledByText + order.getPoweredBy().getMerchant();
                    SpannableString spannableText = new SpannableString(finalText);
                    // The span starts after the 13-character prefix "Fulfilled by " and runs to
                    // the end. With merchant "Acme", characters 13 to 17 ("Acme") are painted in
                    // the server-supplied colour.
                    spannableText.setSpan(new ForegroundColorSpan(Color.parseColor(order.getPoweredBy().getColor())), fulfilledByText.length(), finalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    poweredBy.setText(spannableText);
                    Logger.debug("PoweredBy", order.getPoweredBy().getMerchant());
                    poweredBy.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                poweredBy.setVisibility(View.GONE);
            }
            titleText.setText(order.getDomain() + " ORDER");
            orderDetails.setText(order.getDomain() + " details");
            domainName.setText(order.getDomain());
            orderStatus.setText(order.getOrderStatus());
            // Status matching is case-insensitive and substring-based, checked in the order
            // success, failed, pending. A status matching none keeps the view's default colour.
            if (order.getOrderStatus() != null) {
                if (order.getOrderStatus().toLowerCase().contains("success")) {
                    orderStatus.setTextColor(Color.parseColor("#15D300"));
                } else if (order.getOrderStatus().toLowerCase().contains("failed")) {
                    orderStatus.setTextColor(Color.parseColor("#FE6D5D"));
                } else if (order.getOrderStatus().toLowerCase().contains("pending")) {
                    orderStatus.setTextColor(Color.parseColor("#F5A623"));
                }
            }

            // Reveals the invoice line only when present. If the order also has a deal title
            // further down, that text replaces it in the same view.
            if (order.getOyoInvoiceId() != null) {
                hotelInvoiceId.setText("OYO Invoice Id : " + order.getOyoInvoiceId());
                hotelInvoiceId.setVisibility(View.VISIBLE);
            }

            orderId.setText("Order Id : " + order.getOrderId());

            // Locale.US keeps month and AM/PM names in English regardless of the device locale.
            // For example, a completion time renders like "05 Mar 2020 : 03:07 PM".
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy : hh:mm a", Locale.US);
            // getCompletedTime is passed straight to format. If it is null or cannot be formatted,
            // the resulting exception jumps to the outer catch and skips every field below.
            orderDate.setText("Order date : " + format.format(order.getCompletedTime()));

            if (order.getOperator() != null) {
                operator.setText("Operator : " + order.getOperator());
                operator.setVisibility(View.VISIBLE);
            }

            if (order.getCustomerId() != null) {
                customerId.setVisibility(View.VISIBLE);
                customerId.setText("Phone no. : " + order.getCustomerId());
            }

            // travelDetails is shared by travel agent, event name and deal merchant; whichever of
            // these is non-null last in this method is what the user sees.
            if (order.getTravelAgent() != null) {
                travelDetails.setText("Travels : " + order.getTravelAgent());
                travelDetails.setVisibility(View.VISIBLE);

            }
            if(order.getEventName() != null) {
                travelDetails.setText("Event : " + order.getEventName());
                travelDetails.setVisibility(View.VISIBLE);
            }

            // bordingPoint is later overwritten by a boarding address, a cab type or the "Items :"
            // label, whichever comes last and applies.
            if(order.getEventVenue() != null){
                bordingPoint.setText("Venue : "+order.getEventVenue());
                bordingPoint.setVisibility(View.VISIBLE);
            }

            // hotelName shows the ticket count only for counts above zero, and is replaced by
            // "Hotel : …" if the order also has a hotel name.
            if(order.getTicketCount() > 0){
                hotelName.setText("No. of tickets:   "+order.getTicketCount());
                hotelName.setVisibility(View.VISIBLE);
            }

            // pickUpTime shows event date and duration, but a non-null pickup time further down
            // replaces this text.
            if(order.getEventDate() != null) {
                pickUpTime.setText("Event Date : " + order.getEventDate() + ", " + order.getEventDuration());
                pickUpTime.setVisibility(View.VISIBLE);
            }
            // Each boarding-point part is checked separately, so a boarding point with only an
            // address still shows the address while departureDetails stays as it was.
            if (order.getBordingPointDetail() != null) {
                if (order.getBordingPointDetail().getTime() != null) {
                    departureDetails.setText("Departure details - " + order.getTravelTime() + " " +
                            order.getBordingPointDetail().getTime());
                    departureDetails.setVisibility(View.VISIBLE);
                }

                if (order.getBordingPointDetail().getAddress() != null) {
                    bordingPoint.setText("Bording Point : " + order.getBordingPointDetail().getAddress());
                    bordingPoint.setVisibility(View.VISIBLE);
                }

                if (order.getBordingPointDetail().getLandMark() != null) {
                    landmark.setText("Bording Landmark : " + order.getBordingPointDetail().getLandMark());
                    landmark.setVisibility(View.VISIBLE);
                }

            }

            if (order.getPickupTime() != null) {
                pickUpTime.setText("Pickup Time : " + order.getPickupTime());
                pickUpTime.setVisibility(View.VISIBLE);
            }

            if (order.getHotelName() != null) {
                hotelName.setText("Hotel : " + order.getHotelName());
                hotelName.setVisibility(View.VISIBLE);
            }

            // Overrides any venue or boarding address already written into bordingPoint.
            if (order.getCabType() != null) {
                bordingPoint.setText("Cab Type : " + order.getCabType());
                bordingPoint.setVisibility(View.VISIBLE);
            }

            // landmark is written by up to four location blocks in a row, so the final text comes
            // from the last one that is non-null: hotel address, then delivery location, then
            // pickup address, then pickup location.
            if(order.getPickupLocation() != null){
                landmark.setText("Pickup Location: \n"+order.getPickupLocation());
                landmark.setVisibility(View.VISIBLE);
            }

            if(order.getPickupAddress() != null){
                landmark.setText("Pickup Address: \n"+order.getPickupAddress());
                landmark.setVisibility(View.VISIBLE);
            }

            if(order.getDeliveryLocation() != null){
                landmark.setText("Delivery Location: \n"+order.getDeliveryLocation());
                landmark.setVisibility(View.VISIBLE);
            }
            if(order.getHotelAddress() != null){
                landmark.setText("Hotel Address: \n"+order.getHotelAddress());
                landmark.setVisibility(View.VISIBLE);
            }

            // operator is shared by operator name, stay duration, drop location and movie. A
            // movie, which is checked last, wins over all others.
            if (order.getCheckInDate() != null) {
                operator.setText("Duration : " + order.getCheckInDate() + " - " + order.getCheckOutDate());
                operator.setVisibility(View.VISIBLE);
            }

            if (order.getDrop() != null) {
                operator.setText("Drop Location : \n" + order.getDrop());
                operator.setVisibility(View.VISIBLE);
            }

            // customerId can hold the phone number, the guest count or the theatre; theatre,
            // checked later, takes precedence.
            if (order.getNoOfGuests() != null) {
                customerId.setText("Guest Accomodation : " + order.getNoOfGuests());
                customerId.setVisibility(View.VISIBLE);
            }

            // Zero or negative charges hide nothing; they just leave the view in its layout state.
            if (order.getCancellationCharge() > 0) {
                cancellationCharges.setText("( Cancellation charges applicable : Rs." + order.getCancellationCharge() + " )");
                cancellationCharges.setVisibility(View.VISIBLE);
            }

            if (order.getUniqueId() != null) {
                uniqueId.setText(order.getUniqueId());
                uniqueId.setVisibility(View.VISIBLE);
            }

            if (order.getOtherParam1() != null) {
                otherParam1.setText(order.getOtherParam1());
                otherParam1.setVisibility(View.VISIBLE);
            }

            if (order.getOtherParam2() != null) {
                otherParam2.setText(order.getOtherParam2());
                otherParam2.setVisibility(View.VISIBLE);
            }

            if (order.getTheatre() != null) {
                customerId.setText("Theatre: " + order.getTheatre());
                customerId.setVisibility(View.VISIBLE);
            }

            if (order.getMovie() != null) {
                operator.setText("Movie: " + order.getMovie());
                operator.setVisibility(View.VISIBLE);
            }

            // A booking id replaces the plain unique id text in the same view, prefixed with
            // "Booking ID: ".
            if (order.getBookingId() != null) {
                uniqueId.setText("Booking ID: " + order.getBookingId());
                uniqueId.setVisibility(View.VISIBLE);
            }

            // Screen and seats take over the two generic parameter views when present, replacing
            // the values set just above.
            if (order.getScreen() != null){
                otherParam1.setVisibility(View.VISIBLE);
                otherParam1.setText("Screen/Audi: "+order.getScreen());
            }

            if (order.getSeats() != null){
                otherParam2.setVisibility(View.VISIBLE);
                otherParam2.setText("Seats: "+order.getSeats());
            }

            if(order.getShowTime() != null){
                showDateTime.setText("Date & Time: "+order.getShowTime());
                showDateTime.setVisibility(View.VISIBLE);
            }

            // Label and value are shown or hidden together so a label never appears without its
            // value.
            if (order.getFulfieldBy() != null) {
                fulfilledByLabel.setVisibility(View.VISIBLE);
                fulfilledBy.setText(order.getFulfieldBy());
                fulfilledBy.setVisibility(View.VISIBLE);
            } else {
                fulfilledByLabel.setVisibility(View.GONE);
                fulfilledBy.setVisibility(View.GONE);
            }
            if (order.getDealBy() != null) {
                travelDetails.setText("Merchant Name : " + order.getDealBy());
                travelDetails.setVisibility(View.VISIBLE);
            }

            if (order.getDealTitle() != null) {
                hotelInvoiceId.setText("Deal : " + order.getDealTitle());
                hotelInvoiceId.setVisibility(View.VISIBLE);
            }
            if (order.getDealSummary() != null) {
                dealSummary.setVisibility(View.VISIBLE);
                dealSummary.setText(order.getDealSummary());
            }

            // Any items switch bordingPoint into an "Items :" heading. The lines below it are
            // added to itemsLayout as "<quantity> <name>", e.g. "2 Coffee".
            if (order.getItems() != null && order.getItems().size() > 0) {

                bordingPoint.setText("Items : ");
                bordingPoint.setVisibility(View.VISIBLE);
                itemsLayout.setVisibility(View.VISIBLE);

                // Views are appended, not replaced, so calling populateOrder twice would duplicate
                // the item lines.
                for (int i = 0; i < order.getItems().size(); i++) {

                    TextView tvItems = new TextView(this);
                    Typeface bookFont = Typeface.createFromAsset(this.getAssets(), "fonts/GothamRoundedBook.ttf");
                    tvItems.setMaxLines(2);
                    tvItems.setTypeface(bookFont);
                    tvItems.setPadding(0, 0, 0, 0);
                    tvItems.setTextSize(13);
                    tvItems.setTextColor(Color.parseColor("#8b8b8b"));
                    tvItems.setText(order.getItems().get(i).getQuantity() + " " + order.getItems().get(i).getName());

                    itemsLayout.addView(tvItems);

                }
            }

            // The whole payment block is shown whenever billing info exists, even if individual
            // amounts are missing.
            if (order.getBillingInfo() != null) {
                paymentLayout.setVisibility(View.VISIBLE);
                if (order.getBillingInfo().getPaymentStatus() != null) {
                    // Prefix length 13 marks where the coloured part starts. It must stay in step
                    // with the start of paymentText.
                    String paidAmountTag = "Amount paid (";
                    String paymentText = "Amount paid (via " + order.getBillingInfo().getPaymentMethod() + " )";
                    // Colour only the "via <method>" part by payment status
                    if (order.getBillingInfo().getPaymentStatus().toLowerCase().contains("success")) {
                        SpannableString str = new SpannableString(paymentText);
                        // The span end adds 4 for "via ". For method "UPI" the text is "Amount
                        // paid (via UPI )", and the span covers 13 to 20, i.e. "via UPI".
                        str.setSpan(new ForegroundColorSpan(Color.parseColor("#15D300")), paidAmountTag.length(), paidAmountTag.length() + order.getBillingInfo().getPaymentMethod().length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        paymentMethod.setText(str);
                    } else if (order.getBillingInfo().getPaymentStatus().toLowerCase().contains("failed")) {
                        SpannableString str = new SpannableString(paymentText);
                        str.setSpan(new ForegroundColorSpan(Color.parseColor("#FE6D5D")), paidAmountTag.length(), paidAmountTag.length() + order.getBillingInfo().getPaymentMethod().length() + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        paymentMethod.setText(str);
                    } else {
                        // Statuses that are neither success nor failed get the same text without
                        // colour, and without the space before the closing bracket.
                        paymentMethod.setText("Amount paid (via " + order.getBillingInfo().getPaymentMethod() + ")");
                    }

                } else {
                    paymentMethod.setText("Amount paid (via " + order.getBillingInfo().getPaymentMethod() + ")");
                }

                if (order.getBillingInfo().getAmount() != null) {
                    // Net amount is total minus credit used. For example, amount "500" with 50
                    // credit used displays "₹ 450.0". An amount string that is not a number throws
                    // and ends populateOrder here.
                    Float paid = Float.parseFloat(order.getBillingInfo().getAmount()) - order.getBillingInfo().getCreditUsed();
                    amountPaid.setText("\u20b9 " + paid);
                } else {
                    amountPaid.setText("\u20b9 " + 0);
                }
                // Credit used is shown as its raw number with no currency sign.
                creditUsed.setText(order.getBillingInfo().getCreditUsed() + "");

                // The total shows the server's amount string unchanged, while amountPaid above
                // shows the computed difference.
                if (order.getBillingInfo().getAmount() != null) {
                    totalAmountPaid.setText("\u20b9 " + order.getBillingInfo().getAmount());
                } else {
                    totalAmountPaid.setText("\u20b9 " + 0);
                }

                // Earned credit is hidden when null or empty, so an empty string from the server
                // does not produce a bare label.
                if(order.getBillingInfo().getCreditEarned() != null && !order.getBillingInfo().getCreditEarned().isEmpty()) {
                    nikiCreditEarned.setText("Helio Credit earned : "+order.getBillingInfo().getCreditEarned());
                    nikiCreditEarned.setVisibility(View.VISIBLE);
                }
                // Promo label and value are revealed together. A missing promo code leaves both in
                // their layout state.
                if(order.getBillingInfo().getAppliedPromocode()!=null)
                {
                    promoCodeLabel.setVisibility(View.VISIBLE);
                    promoCode.setVisibility(View.VISIBLE);
                    promoCode.setText(order.getBillingInfo().getAppliedPromocode());
                }
            }

            // Source and destination are joined as "A > B". The destination is not null-checked,
            // so a missing one prints "null".
            if (order.getSource() != null) {
                sourceDestination.setText(order.getSource() + " > " + order.getDestination());
                sourceDestination.setVisibility(View.VISIBLE);
            }

            // Builds one tappable column per server button: an icon chosen by the action name and
            // the button's name beneath it. An action not listed below still gets a label but no
            // icon, and tapping it does nothing beyond analytics.
            if (order.getButtons() != null && order.getButtons().size() > 0) {
                for (int i = 0; i < order.getButtons().size(); i++) {

                    // Copied into a final local so each click listener reads its own button, not
                    // the loop's last value.
                    final int index = i;

                    LinearLayout linearLayout = new LinearLayout(this);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    ImageView imageView = new ImageView(this);
                    int padding = 30;
                    imageView.setPadding(padding, 20, padding, 20);

                    TextView tvButtonName = new TextView(this);
                    Typeface bookFont = Typeface.createFromAsset(this.getAssets(), "fonts/GothamRoundedBook.ttf");
                    tvButtonName.setMaxLines(2);
                    tvButtonName.setTypeface(bookFont);
                    tvButtonName.setPadding(0, 0, 0, 0);
                    tvButtonName.setGravity(Gravity.CENTER);
                    tvButtonName.setTextSize(9);
                    tvButtonName.setTextColor(Color.parseColor("#8b8b8b"));

                    // Action names are compared case-insensitively. This icon chain and the click
                    // chain below must list the same actions to stay consistent.
                    if (order.getButtons().get(i).getAction().equalsIgnoreCase("call")) {
                        imageView.setImageResource(R.drawable.ic_com_dalrinex_ic_call);
                    } else if (order.getButtons().get(i).getAction().equalsIgnoreCase("cancelBus")) {
                        imageView.setImageResource(R.drawable.ic_com_dalrinex_cancel_ticket);
                    } else if (order.getButtons().get(i).getAction().equalsIgnoreCase("bookReturn")) {
                        imageView.setImageResource(R.drawable.ic_com_dalrinex_book_return);
                    } else if (order.getButtons().get(i).getAction().equalsIgnoreCase("cancelCab") || order.getButtons().get(i).getAction().equalsIgnoreCase("cancelHotel")) {
                        imageView.setImageResource(R.drawable.ic_com_dalrinex_cancel_ticket);
                    } else if (order.getButtons().get(i).getAction().equalsIgnoreCase("trackRide")) {
                        imageView.setImageResource(R.drawable.ic_navigate);
                    } else if (order.getButtons().get(i).getAction().equalsIgnoreCase("showOnMaps")) {
                        imageView.setImageResource(R.drawable.ic_navigate);
                    } else if(order.getButtons().get(i).getAction().equalsIgnoreCase("updateDestination")){
                        imageView.setImageResource(R.drawable.track_ride);
                    } else if(order.getButtons().get(i).getAction().equalsIgnoreCase("email")){
                        imageView.setImageResource(R.drawable.ic_niki_email_support);
                    }
                    else if(order.getButtons().get(i).getAction().equalsIgnoreCase("redeemableLocations")){
                        imageView.setImageResource(R.drawable.ic_navigate);
                    }

                    tvButtonName.setText(order.getButtons().get(i).getName());

                    linearLayout.addView(imageView);
                    linearLayout.addView(tvButtonName);

                    actionIconsLayout.addView(linearLayout);

                    // First-time tooltips: each PreferenceStore flag is written right after its
                    // tooltip is shown, so that tooltip does not appear again while the flag stays
                    // set. Stacking the list from the bottom with always-scroll transcript mode
                    // makes the list scroll to its end. The showOnMaps tooltip applies only to
                    // domains containing "movie" or "hotel".
                    if (order.getButtons().get(i).getAction().equalsIgnoreCase("showOnMaps")) {
                        if (order.getDomain() != null && order.getDomain().toLowerCase().contains("movie")) {
                            if (!PreferenceStore.getInstance(NikiOrderDetailActivity.this).getBoolean("tooltip_order_movie")) {
                                dealsListView.setStackFromBottom(true);
                                dealsListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                showTooltip(linearLayout, "Get directions to the movie theatre");
                                PreferenceStore.getInstance(NikiOrderDetailActivity.this).putBoolean("tooltip_order_movie", true);
                            }
                        } else if (order.getDomain() != null && order.getDomain().toLowerCase().contains("hotel")) {
                            if (!PreferenceStore.getInstance(NikiOrderDetailActivity.this).getBoolean("tooltip_order_hotel")) {
                                dealsListView.setStackFromBottom(true);
                                dealsListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                showTooltip(linearLayout, "Get directions to your hotel");
                                PreferenceStore.getInstance(NikiOrderDetailActivity.this).putBoolean("tooltip_order_hotel", true);
                            }
                        }
                    } else if (order.getButtons().get(i).getAction().equalsIgnoreCase("updateDestination")) {
                        imageView.setImageResource(R.drawable.track_ride);
                        if (!PreferenceStore.getInstance(NikiOrderDetailActivity.this).getBoolean("tooltip_order_cab")) {
                            dealsListView.setStackFromBottom(true);
                            dealsListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            showTooltip(linearLayout, "Change of plans? Tap to add new destination");
                            PreferenceStore.getInstance(NikiOrderDetailActivity.this).putBoolean("tooltip_order_cab", true);
                        }
                    } else if (order.getButtons().get(i).getAction().equalsIgnoreCase("redeemableLocations")) {
                        imageView.setImageResource(R.drawable.ic_navigate);
                        if (!PreferenceStore.getInstance(NikiOrderDetailActivity.this).getBoolean("tooltip_order_deals")) {
                            dealsListView.setStackFromBottom(true);
                            // Recording this stops onUpdateTip from also showing the voucher
                            // tooltip in this activity. The voucher flag is written too.
                            redeemTooltipShown = true;
                            dealsListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            showTooltip(linearLayout, "Check where you can redeem this deal");
                            PreferenceStore.getInstance(NikiOrderDetailActivity.this).putBoolean("tooltip_order_deals", true);
                            PreferenceStore.getInstance(NikiOrderDetailActivity.this).putBoolean("tooltip_order_deals_VOUCHER", true);
                        }
                    }

                    // Each tap is logged by action name first, then dispatched. The button's value
                    // means something different per action: phone numbers, a cancel URL, a repeat
                    // message, a tracking URL, an email address or serialized locations.
                    linearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Analytics.trackButtonTap(NikiOrderDetailActivity.this, order.getButtons().get(index).getAction());

                            if (order.getButtons().get(index).getAction().equalsIgnoreCase("call")) {
                                dialPhone(order.getButtons().get(index).getValue());
                            } else if (order.getButtons().get(index).getAction().equalsIgnoreCase("cancelBus")) {
                                // The passenger count only picks the dialog wording; the cancel
                                // request itself goes to the button's URL.
                                showCancelDialog(order.getPassengerList() == null ? 0 : order.getPassengerList().size(), order.getButtons().get(index).getValue());
                            } else if (order.getButtons().get(index).getAction().equalsIgnoreCase("bookReturn")) {
                                repeatOrder(order.getButtons().get(index).getValue());
                            } else if (order.getButtons().get(index).getAction().equalsIgnoreCase("cancelCab") || order.getButtons().get(index).getAction().equalsIgnoreCase("cancelHotel")) {
                                cancelHotelOrCab(order.getButtons().get(index).getValue());
                            } else if (order.getButtons().get(index).getAction().equalsIgnoreCase("showOnMaps")) {
                                // Coordinates come from the order, not the button, so the button
                                // value is ignored for this action.
                                showOnMap(order.getLatitude(), order.getLongitude());
                            } else if (order.getButtons().get(index).getAction().equalsIgnoreCase("trackRide")) {
                                if (order.getButtons().get(index).getValue() != null)
                                    startActivity(NikiWebActivity.newIntent(NikiOrderDetailActivity.this, order.getButtons().get(index).getValue()));
                            }else if(order.getButtons().get(index).getAction().equalsIgnoreCase("updateDestination")){
                                // Destination updates finish asynchronously in onActivityResult
                                // after the user picks a place.
                                openPlacePicker();
                            }else if(order.getButtons().get(index).getAction().equalsIgnoreCase("email")){
                                composeSupportEmail(order.getButtons().get(index).getValue(), order.getExternalOrderId());
                            }
                            else if (order.getButtons().get(index).getAction().equalsIgnoreCase("redeemableLocations")) {
                                Intent locationsIntent = new Intent(NikiOrderDetailActivity.this, NikiRedeemptionLocations.class);
                                locationsIntent.putExtra("redemptionLocations", order.getButtons().get(index).getValue());
                                startActivity(locationsIntent);
                            }
                        }
                    });
                }
            }

            // Each passenger gets one horizontal row with name and seat side by side. With no
            // passengers the whole container is hidden.
            if (order.getPassengerList() != null && order.getPassengerList().size() > 0) {
                for (int i = 0; i < order.getPassengerList().size(); i++) {

                    LinearLayout linearLayout = new LinearLayout(this);

                    TextView tvName = new TextView(this);
                    Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/GothamRoundedLight.ttf");
                    tvName.setMaxLines(2);
                    tvName.setTypeface(tf);
                    tvName.setPadding(0, 5, 0, 0);
                    tvName.setTextSize(13);
                    tvName.setTextColor(Color.parseColor("#8b8b8b"));
                    tvName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.person, 0, 0, 0);
                    tvName.setCompoundDrawablePadding(10);
                    tvName.setText(order.getPassengerList().get(i).getName());

                    // Both text views share these params with weight 1, so name and seat split the
                    // row width equally.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                    tvName.setLayoutParams(layoutParams);

                    linearLayout.addView(tvName);

                    TextView tvSeatNumber = new TextView(this);
                    tvSeatNumber.setMaxLines(2);
                    tvSeatNumber.setTypeface(tf);
                    tvSeatNumber.setTextSize(13);
                    tvSeatNumber.setPadding(0, 5, 0, 0);
                    tvSeatNumber.setTextColor(Color.parseColor("#8b8b8b"));
                    tvSeatNumber.setCompoundDrawablesWithIntrinsicBounds(R.drawable.seat, 0, 0, 0);
                    tvSeatNumber.setCompoundDrawablePadding(10);
                    tvSeatNumber.setText(order.getPassengerList().get(i).getSeatNumber());

                    tvSeatNumber.setLayoutParams(layoutParams);

                    linearLayout.addView(tvSeatNumber);

                    passengerDetails.addView(linearLayout);

                }
            } else {
                passengerDetails.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // Errors anywhere in populateOrder are only printed. The screen keeps whatever had
            // been filled before the failure.
            ex.printStackTrace();
        }
    }

    /**
     * Callback from DealsAdapter with a view to anchor to. It shows the voucher tooltip unless the
     * redeem-locations tooltip was shown here, and then writes false to the voucher flag.
     */
    @Override
    public void onUpdateTip(View view) {
        if (!redeemTooltipShown) {
            showTooltip(view, "Use vouchers to redeem deal");
            PreferenceStore.getInstance(this).putBoolean("tooltip_order_deals_VOUCHER", false);
        }
    }

    /**
     * Builds a tooltip above the anchor, with an arrow, that closes on any touch inside or outside
     * it. The show listener stores it in the tooltip field so dismissTooltip can close it, and the
     * dismiss listener clears the field and logs the event. The "appeared" event is logged after
     * show returns, with the message as its label. Builder failures are logged and skipped.
     */
    private void showTooltip(View view, String message) {
        try {
            new Tooltip.TooltipBuilder(this)
                    .anchor(view)
                    .text(message)
                    .gravity(Gravity.TOP)
                    .withArrow(true)
                    .dismissOnOutsideTouch(true)
                    .dismissOnInsideTouch(true)
                    .setOnShowListener(new Tooltip.TooltipShowListener() {
                        @Override
                        public void onShow(Tooltip shownTooltip) {
                            tooltip = shownTooltip;
                        }
                    })
                    .setOnDismissListener(new Tooltip.TooltipDismissListener() {
                        @Override
                        public void onDismiss(Tooltip dismissedTooltip) {
                            tooltip = null;
                            AnalyticsTracker.trackInternetStatus(NikiOrderDetailActivity.this, "Tooltip disappeared");
                        }
                    })
                    .build()
                    .show();
            AnalyticsTracker.trackInternetStatus(this, "Tooltip appeared", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes an open tooltip so it is not left attached to a destroyed activity.
        dismissTooltip();

    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        dismissTooltip();
    }

    private void dismissTooltip() {
        // The null and isShowing checks make repeated calls harmless. The field is also cleared
        // here in case the dismiss listener has not run yet.
        if (tooltip != null && tooltip.isShowing()) {
            tooltip.dismiss();
            tooltip = null;
        }
    }

    /**
     * Launches the Play services place picker. If Play services is missing or needs repair, the
     * exception is printed and nothing opens.
     */
    private void openPlacePicker() {
        try {
            PlacePicker.IntentBuilder intentBuilder =
                    new PlacePicker.IntentBuilder();
            Intent intent = intentBuilder.build(this);
            // Request code 111 must match the check in onActivityResult, or the chosen place is
            // never sent.
            startActivityForResult(intent, 111);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles only the place-picker result. A picked place is turned into latitude and longitude
     * strings and posted through updateLocation for this order.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A cancelled picker returns a code other than RESULT_OK and is ignored.
            if(resultCode == RESULT_OK && requestCode == 111) {
                Place place = PlacePicker.getPlace(data, this);
                if (place != null) {
                    updateLocation(intentOrderId, String.valueOf(place.getLatLng().latitude),
                            String.valueOf(place.getLatLng().longitude));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens a chooser for an email addressed to the given address, with the external order id in
     * the subject. Any failure, such as having no email app, is swallowed without a message.
     */
    private void composeSupportEmail(String email, String orderId) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Contact Mera Events Support for Order Reference No. "+orderId);
            startActivity(Intent.createChooser(intent, "Contact Support"));
        } catch(Exception e){

        }
    }

    /**
     * Parses both strings as doubles first, so a null or non-numeric coordinate ends in the catch
     * before any intent starts. For example, " 12.97 " and "77.59" are trimmed and accepted.
     */
    private void showOnMap(String lat, String longit) {
        try {
            double latitude = Double.parseDouble(lat.trim());
            double longitude = Double.parseDouble(longit.trim());
            // When the maps app is installed, a directions URL is sent straight to its package.
            // Otherwise a generic geo URI lets any map handler answer.
            if (isMapsInstalled()) {
                String geoUri = "http://maps.google.com/maps?daddr=" + latitude + "," + longitude;
                Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
                mapsIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapsIntent);
            } else {
                // Locale.ENGLISH forces a dot as the decimal separator. %f gives six decimals,
                // e.g. "geo:12.970000,77.590000".
                String geoUri = String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the package manager knows the maps package; getApplicationInfo throws
     * NameNotFoundException when it is absent.
     */
    public boolean isMapsInstalled() {
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Fire-and-forget: the task's outcome is not shown to the user.
     */
    private void sendInvoice(String orderId) {
        new SendInvoiceTask().execute(orderId);
    }

    /**
     * Builds the support subject as a fixed prefix, " @" plus the stored merchant name, the user's
     * email between "#" marks, then the order id appended with no separator. A missing stored user
     * throws and is only printed.
     */
    private void emailOrderSupport(String orderId) {
        try {

            User user = Preferences.getInstance(this).getUser();

            String emailText = "Helio Support";
            String merchantName = Preferences.getInstance(this).getString("niki-sdk-merchant-name");
            emailText=emailText+(" @"+merchantName)+(" #"+ user.getEmail() +"#");

            emailText=emailText+orderId;
            sendEmail("support@helio.example", emailText);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a plain-text email intent, preferring a Gmail handler when one is installed. With no
     * email handler at all, startActivity throws and the error is only printed.
     */
    public void sendEmail(String toEmail, String subjectLine) {
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{toEmail});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectLine);
            emailIntent.setType("text/plain");
            // Find the Gmail app details
            List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(emailIntent, 0);
            ResolveInfo gmail_app = null;
            // Every handler is checked and the last match wins, by package name ending in ".gm" or
            // activity name containing "gmail".
            for (ResolveInfo info : resInfos)
                if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                    gmail_app = info;
            // Point at gmail directly..
            if (gmail_app != null)
                emailIntent.setClassName(gmail_app.activityInfo.packageName, gmail_app.activityInfo.name);

            // With no match the intent stays implicit, so the system picks a handler or asks the
            // user.
            startActivity(emailIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The URL comes from the button value and is requested as is, with no parameters.
     */
    private void cancelHotelOrCab(String url) {
        new CancelOrderTask().execute(url);
    }

    /**
     * Runs the same CancelOrderTask as cancelHotelOrCab; bus cancellations reach it through the
     * confirmation dialog.
     */
    private void cancelOrder(String redirectUrl) {
        new CancelOrderTask().execute(redirectUrl);
    }

    /**
     * Posts the order id and the chosen coordinates as strings; the outcome is shown as a toast by
     * UpdateLocationTask.
     */
    private void updateLocation(String orderId, String latitude, String longitude){
        HashMap<String, String> params = new HashMap<>();
        params.put("orderId", orderId);
        params.put("latitude", latitude);
        params.put("longitude", longitude);

        new UpdateLocationTask().execute(params);
    }

    /**
     * Hands the message back to whichever activity started this one for a result, under
     * "repeatOrder", and closes this screen.
     */
    private void repeatOrder(String message) {

        Intent intent = new Intent();
        intent.putExtra("repeatOrder", message);
        // The result must be set before finish so the caller receives it.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Dials directly when the value holds a single number. Two or more comma-separated numbers
     * open a chooser instead.
     */
    private void dialPhone(String phoneNumber) {
        try {
            String[] numbers = phoneNumber.split(",");

            // Picking from the chooser calls back into this method with one number, which then
            // takes this direct-dial branch.
            if (numbers.length == 1) {
                Uri number = Uri.parse("tel:" + phoneNumber);
                Intent intent = new Intent(Intent.ACTION_DIAL, number);
                startActivity(intent);
            } else if (numbers.length == 2) {
                showPhoneSelection(numbers[0], numbers[1], null);
            } else {
                // Three or more numbers show only the first three. For example, "111,222,333,444"
                // never offers "444".
                showPhoneSelection(numbers[0], numbers[1], numbers[2]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a title-less dialog listing two or three numbers. Tapping one dials it and closes the
     * dialog.
     */
    private void showPhoneSelection(final String phone1, final String phone2, final String phone3) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflaterAndroid.inflate(R.layout.niki_dialog_phone_selection, null);
        NikiCustomTextView tvPhone1 = (NikiCustomTextView) view.findViewById(R.id.phone1);
        tvPhone1.setText(phone1);

        NikiCustomTextView tvPhone2 = (NikiCustomTextView) view.findViewById(R.id.phone2);
        tvPhone2.setText(phone2);

        NikiCustomTextView tvPhone3 = (NikiCustomTextView) view.findViewById(R.id.phone3);
        LinearLayout layOutPhone3 = (LinearLayout) view.findViewById(R.id.layOutPhone3);
        // The third row is made visible only when a third number exists; otherwise it keeps its
        // layout default.
        if (phone3 != null) {
            tvPhone3.setText(phone3);
            layOutPhone3.setVisibility(View.VISIBLE);
        }

        tvPhone1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialPhone(phone1);
                dialog.dismiss();
            }
        });

        tvPhone2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialPhone(phone2);
                dialog.dismiss();
            }
        });

        // The listener is attached even when phone3 is null; it relies on the third row staying
        // hidden in that case.
        tvPhone3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialPhone(phone3);
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);

        dialog.show();
        // The window background is set to transparent after show, so only the inflated layout's
        // own background is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    /**
     * Asks for confirmation before cancelling a bus ticket. With more than one passenger the text
     * warns that all tickets are cancelled. Yes runs cancelOrder with the given URL; No only
     * closes the dialog.
     */
    private void showCancelDialog(int passengerListSize, final String url) {
        Typeface mediumFont = Typeface.createFromAsset(this.getAssets(), "fonts/GothamRoundedMedium.ttf");
        final Dialog dialog = new Dialog(NikiOrderDetailActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater layoutInflaterAndroid = (LayoutInflater) NikiOrderDetailActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflaterAndroid.inflate(R.layout.niki_dialogbox_cancel, null);

        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        if (passengerListSize > 1) {
            tvMessage.setText("Please contact support for partial ticket cancellation \n Are you sure you want to cancel all ticket?");
        } else {
            tvMessage.setText("Are you sure you want to cancel the ticket?");
        }
        Button btnYes = (Button) view.findViewById(R.id.btnYes);
        btnYes.setTypeface(mediumFont);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOrder(url);
                dialog.dismiss();
            }
        });

        Button btnNo = (Button) view.findViewById(R.id.btnNo);
        btnNo.setTypeface(mediumFont);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);

        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Loads one order by id in the background and fills the screen on completion. It returns null
     * for a null response, bad JSON or any other error, which the UI treats as "no order".
     */
    private class FetchOrderTask extends AsyncTask<String, Void, OrderDetail> {

        @Override
        protected OrderDetail doInBackground(String... strings) {
            try {
                HashMap<String, String> params = new HashMap<>();
                // The order id is sent under the key "sessionId"; this is the only parameter of
                // the details request.
                params.put("sessionId", strings[0]);

                String result = ApiClient.post(ApiEndpoints.ORDER_DETAILS_URL, params);
                if (result == null) {
                    return null;
                }

                Logger.debug(logTag, result);
                Gson gson = new Gson();
                return gson.fromJson(result, OrderDetail.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread. It always hides the spinner, then shows either the populated
         * order or the "no orders" text.
         */
        @Override
        protected void onPostExecute(OrderDetail orderDetail) {
            super.onPostExecute(orderDetail);

            progressBar.setVisibility(View.GONE);
            if (orderDetail != null) {
                Logger.debug(logTag, orderDetail.toString());
                // Deals go to the adapter before populateOrder so the list content is set by the
                // time the list is made visible.
                if (orderDetail.getDeals() != null && orderDetail.getDeals().size() > 0) {
                    dealsAdapter.setDeals(orderDetail.getDeals());
                }
                populateOrder(orderDetail);
                bottomLayout.setVisibility(View.VISIBLE);
                dealsListView.setVisibility(View.VISIBLE);
            } else {
                noOrdersText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posts a new cab destination while a blocking progress dialog is shown, then reports the
     * server message in a toast.
     */
    private class UpdateLocationTask extends AsyncTask<HashMap<String, String>, Void, Response> {

        /**
         * Created in onPreExecute and dismissed in showResult; setCancelable(false) keeps the user
         * from dismissing it early.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(NikiOrderDetailActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Response doInBackground(HashMap<String, String>... requestParams) {
            return request(requestParams);
        }

        @Override
        protected void onPostExecute(Response response) {
            showResult(response);
        }

        /**
         * Reads the "success" and "message" keys when present. A null response or unparsable JSON
         * yields null, which showResult reports as a failed request.
         */
        protected Response request(HashMap<String, String>... requestParams){
            try {
                String result = ApiClient.post(ApiEndpoints.CAB_DESTINATION_UPDATE_URL, requestParams[0]);
                Logger.debug("Order cancel", "response--" + result);
                if (result == null) {
                    return null;
                }

                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject == null) {
                    return null;
                }
                Response response = new Response();
                if (jsonObject.has("success")) {
                    response.setIsError(jsonObject.getBoolean("success"));
                }

                if (jsonObject.has("message")) {
                    response.setMessage(jsonObject.getString("message"));
                }
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Only the message is shown, never the success flag. The dialog is dismissed after the
         * toast, and only if it is still showing.
         */
        protected void showResult(Response response) {
            super.onPostExecute(response);
            if (response != null) {
                Toast.makeText(NikiOrderDetailActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(NikiOrderDetailActivity.this, "Your request could not be completed ", Toast.LENGTH_SHORT).show();
            }
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Runs a cancel request against a URL taken from an order button. It uses the same dialog,
     * parsing and toast flow as UpdateLocationTask.
     */
    private class CancelOrderTask extends AsyncTask<String, Void, Response> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(NikiOrderDetailActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Response doInBackground(String... strings) {
            return request(strings);
        }

        @Override
        protected void onPostExecute(Response response) {
            showResult(response);
        }

        /**
         * The URL is the whole request; no parameter map is sent, hence the cast null.
         */
        protected Response request(String ... strings){
            try {
                String result = ApiClient.post(strings[0], (HashMap<String, String>) null);
                Logger.debug("Order cancel", "response--" + result);
                if (result == null) {
                    return null;
                }

                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject == null) {
                    return null;
                }
                Response response = new Response();
                if (jsonObject.has("success")) {
                    response.setIsError(jsonObject.getBoolean("success"));
                }

                if (jsonObject.has("message")) {
                    response.setMessage(jsonObject.getString("message"));
                }
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Shows the server message or a generic failure text, then closes the progress dialog if
         * it is still on screen.
         */
        protected void showResult(Response response){
            super.onPostExecute(response);
            if(response!=null){
                Toast.makeText(NikiOrderDetailActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(NikiOrderDetailActivity.this, "Your request could not be completed ", Toast.LENGTH_SHORT).show();
            }
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }


    /**
     * Requests an invoice email for an order. It has no progress UI and no result handling.
     */
    private class SendInvoiceTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            return request(strings);
        }

        @Override
        protected void onPostExecute(Void result) {
            handleResult(result);
        }

        protected Void request(String... strings){
            try {
                // The order id is appended directly to the invoice URL, e.g. id "42" becomes the
                // URL's last segment "42". Errors are only printed.
                ApiClient.post(ApiEndpoints.SEND_INVOICE_URL + strings[0], (HashMap<String, String>) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Kept only to pass through to the base onPostExecute; nothing is shown to the user.
         */
        protected void handleResult(Void result){
            super.onPostExecute(result);
        }
    }

}
