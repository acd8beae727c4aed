/*
 * Shows the full details of one order. onCreate wires the views and starts FetchOrderTask with the
 * order id from the launching intent, and bindOrderDetail then fills and reveals the views that
 * the order's fields apply to and builds a row of action buttons. Each button leads to dialing, a
 * cancel confirmation, a map, the place picker, an email chooser or another screen. Server calls
 * run in AsyncTask subclasses that toast their outcome on the main thread. First-time tooltips are
 * gated by PreferenceStore flags, and the tooltip on screen is kept in a field so that any user
 * interaction or destruction closes it.
 */
package com.dalrinex.activities;

import android.app.Activity;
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
import android.text.Spannable;
import android.text.SpannableString;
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
import com.dalrinex.utils.AnalyticsTracker;
import com.dalrinex.utils.Logger;
import com.dalrinex.utils.NetworkUtils;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.webservices.ApiClient;
import com.dalrinex.webservices.ApiUrls;
import com.dalrinex.widgets.NikiCustomTextView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class NikiOrderDetailActivity extends NikiBaseActivity implements DealsAdapter.DealsAdapterListener {

    /**
     * Toolbar title. It starts as a fixed label and is replaced with "<domain> ORDER" once the
     * order has loaded.
     */
    private NikiCustomTextView titleText;

    private NikiCustomTextView domainNameText;
    private NikiCustomTextView statusText;
    private NikiCustomTextView dateText;
    private NikiCustomTextView orderIdText;
    private NikiCustomTextView orderDetailsText;
    private NikiCustomTextView departureText;
    private NikiCustomTextView boardingPointText;
    private NikiCustomTextView landmarkText;
    private NikiCustomTextView operatorText;
    private NikiCustomTextView customerIdText;
    private LinearLayout passengerLayout;
    private LinearLayout actionIconsLayout;
    private LinearLayout paymentLayout;
    private LinearLayout itemsLayout;
    private ProgressBar progressBar;
    /**
     * Detail views filled by bindOrderDetail. Several of them carry different labels depending on
     * the order type, so their final text depends on which fields the fetched order has.
     */
    private NikiCustomTextView paymentMethodText, invoiceIdText, travelDetailsText, cancellationText, amountPaidText, creditUsedText,
            totalAmountText, hotelNameText, creditEarnedText, pickUpTimeText, fulfilledByText, fulfilledByLabel, sourceDestinationText,
            showDateTimeText, uniqueIdText, param1Text, param2Text;

    private LinearLayout bottomLayout;
    private NikiCustomTextView noOrdersText, supportText, sendInvoiceButton, dealSummaryText;
    /**
     * orderId is read from the "orderId" intent extra in onCreate and is reused for the detail
     * fetch, the invoice request, the support mail and the destination update. TAG labels the log
     * lines written by FetchOrderTask.
     */
    private String orderId, TAG = NikiOrderDetailActivity.class.getName();
    private Button repeatOrderButton;
    private ListView dealsListView;
    /**
     * This adapter gets the activity as its listener, so it can call back into onUpdateTip with a
     * row view to anchor a tooltip.
     */
    private DealsAdapter dealsAdapter;
    private NikiCustomTextView poweredByText;
    /**
     * The tooltip currently on screen. The show listener in showTooltip sets it, the dismiss
     * listener clears it, and dismissTooltip reads it to close an open tooltip.
     */
    private Tooltip tooltip;
    private NikiCustomTextView promoCodeLabel, promoCodeText;
    /**
     * Set once the redeem-locations tooltip has been shown by this activity. onUpdateTip checks it
     * so the voucher tooltip is not shown as well.
     */
    private boolean redeemTooltipShown = false;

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
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // The header and footer are added before setAdapter because ListView on older Android
        // versions rejects header views once an adapter is set. The adapter receives the activity
        // both as context and as DealsAdapterListener.
        dealsListView = (ListView) findViewById(R.id.dealsListView);
        dealsAdapter = new DealsAdapter(this, this);
        View header = getLayoutInflater().inflate(R.layout.order_header, dealsListView, false);
        View footer = getLayoutInflater().inflate(R.layout.order_footer, dealsListView, false);
        dealsListView.addFooterView(footer);
        dealsListView.addHeaderView(header);
        dealsListView.setAdapter(dealsAdapter);

        domainNameText = (NikiCustomTextView) findViewById(R.id.orderDomainName);
        poweredByText = (NikiCustomTextView) findViewById(R.id.poweredByOrder);
        statusText = (NikiCustomTextView) findViewById(R.id.orderStatus);
        dateText = (NikiCustomTextView) findViewById(R.id.orderDate);
        orderIdText = (NikiCustomTextView) findViewById(R.id.orderId);
        paymentMethodText = (NikiCustomTextView) findViewById(R.id.paymentMethod);
        amountPaidText = (NikiCustomTextView) findViewById(R.id.amountPaid);
        creditUsedText = (NikiCustomTextView) findViewById(R.id.creditUsed);
        totalAmountText = (NikiCustomTextView) findViewById(R.id.totalAmountPaid);
        creditEarnedText = (NikiCustomTextView) findViewById(R.id.nikiCreditEarned);
        passengerLayout = (LinearLayout) findViewById(R.id.passengerDetails);
        sourceDestinationText = (NikiCustomTextView) findViewById(R.id.sourceDestination);
        orderDetailsText = (NikiCustomTextView) findViewById(R.id.orderDetails);
        departureText = (NikiCustomTextView) findViewById(R.id.departureDetails);
        boardingPointText = (NikiCustomTextView) findViewById(R.id.bordingPoint);
        landmarkText = (NikiCustomTextView) findViewById(R.id.landmark);
        operatorText = (NikiCustomTextView) findViewById(R.id.operator);
        customerIdText = (NikiCustomTextView) findViewById(R.id.customerId);
        actionIconsLayout = (LinearLayout) findViewById(R.id.actionIconsLayout);
        paymentLayout = (LinearLayout) findViewById(R.id.payMentLayout);
        itemsLayout = (LinearLayout) findViewById(R.id.itemsLayout);
        supportText = (NikiCustomTextView) findViewById(R.id.support);
        sendInvoiceButton = (NikiCustomTextView) findViewById(R.id.sendInvoice);


        // The click reads the orderId field when tapped rather than when the listener is created.
        // That field is only assigned further down in onCreate, and it is set before any click can
        // arrive.
        supportText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contactSupport(orderId);
                AnalyticsTracker.trackButtonTap(NikiOrderDetailActivity.this, "Order Support");
            }
        });


        sendInvoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Connectivity is checked first. The confirmation toast appears as soon as the
                // background task starts, because SendInvoiceTask reports no result back to the
                // screen.
                if (NetworkUtils.isNetworkAvailable(NikiOrderDetailActivity.this)) {
                    sendInvoice(orderId);
                    Toast.makeText(NikiOrderDetailActivity.this, "Invoice has been sent to registered email", Toast.LENGTH_SHORT).show();
                    AnalyticsTracker.trackButtonTap(NikiOrderDetailActivity.this, "Send Invoice");
                } else {
                    Toast.makeText(NikiOrderDetailActivity.this, "No Internet connectivity", Toast.LENGTH_SHORT).show();
                }
            }
        });

        bottomLayout = (LinearLayout) findViewById(R.id.ordersBottomlayout);
        noOrdersText = (NikiCustomTextView) findViewById(R.id.txtNoOrdersFound);
        progressBar = (ProgressBar) findViewById(R.id.progressBarOrder);
        repeatOrderButton = (Button) findViewById(R.id.repeatOrder);
        travelDetailsText = (NikiCustomTextView) findViewById(R.id.travellDetails);
        pickUpTimeText = (NikiCustomTextView) findViewById(R.id.pickUpTime);
        // This is null when the launcher supplies no "orderId" extra. It is passed on unchanged to
        // every request below.
        orderId = getIntent().getStringExtra("orderId");
        hotelNameText = (NikiCustomTextView) findViewById(R.id.hotelName);
        cancellationText = (NikiCustomTextView) findViewById(R.id.cancellationCharges);
        invoiceIdText = (NikiCustomTextView) findViewById(R.id.hotelInvoiceId);
        uniqueIdText = (NikiCustomTextView) findViewById(R.id.orderUniqueId);
        param1Text = (NikiCustomTextView) findViewById(R.id.orderParam1);
        param2Text = (NikiCustomTextView) findViewById(R.id.orderParam2);
        showDateTimeText = (NikiCustomTextView) findViewById(R.id.showdateTime);
        fulfilledByLabel = (NikiCustomTextView) findViewById(R.id.labelFulfilledBy);
        fulfilledByText = (NikiCustomTextView) findViewById(R.id.fullFilledBy);
        dealSummaryText = (NikiCustomTextView) findViewById(R.id.dealSummary);
        promoCodeText = (NikiCustomTextView) findViewById(R.id.nikiPromoCodeApplied);
        promoCodeLabel = (NikiCustomTextView) findViewById(R.id.nikiPromoCodeAppliedLbl);


        // The fetch starts only after every view field has been assigned, because its result is
        // bound on the main thread and bindOrderDetail touches nearly all of them.
        new FetchOrderTask().execute(orderId);

    }

    /**
     * Fills the screen from one fetched order on the main thread. Each optional field reveals its
     * view only when present, and views are never hidden again here, so the layout's default
     * visibility applies to fields the order lacks. Several views are shared across order types,
     * so a later check overwrites text set by an earlier one and the last present field wins. The
     * whole body sits in one try, so an exception at any step stops binding at that point and
     * leaves the remaining views as they were.
     */
    private void bindOrderDetail(final OrderDetail detail) {
        try {

            // Shown only for a non-empty repeat message. A tap hands that message back to the
            // caller as the activity result and closes the screen.
            if (detail.getRepeatMessage() != null && !detail.getRepeatMessage().isEmpty()) {
                repeatOrderButton.setVisibility(View.VISIBLE);
                repeatOrderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnRepeatOrder(detail.getRepeatMessage());
                    }
                });
            } else {
                repeatOrderButton.setVisibility(View.GONE);
            }
            if (detail.getPoweredBy() != null) {
                // This inner try means an unparsable color string only skips the powered-by line,
                // because Color.parseColor throws and binding continues after the catch. For
                // merchant "Acme" the text is "Fulfilled by Acme" (17 chars), and the color covers
                // indices 13 to 17, which is just the merchant name.
                try {
                    String baseText = "Fulfilled by ";
                    String textColor = baseText + detail.getPoweredBy().getMerchant();
                    SpannableString ss1 = new SpannableString(textColor);
                    ss1.setSpan(new ForegroundColorSpan(Color.parseColor(detail.getPoweredBy().getColor())), baseText.length(), textColor.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    poweredByText.setText(ss1);
                    Logger.log("PoweredBy", detail.getPoweredBy().getMerchant());
                    poweredByText.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                poweredByText.setVisibility(View.GONE);
            }

            // Plain string concatenation gives "null ORDER" and "null details" when the domain is
            // missing.
            titleText.setText(detail.getDomain() + " ORDER");
            orderDetailsText.setText(detail.getDomain() + " details");

            domainNameText.setText(detail.getDomain());
            statusText.setText(detail.getOrderStatus());

            // The color is chosen by case-insensitive substring, checked in the order success,
            // failed, pending, so the first match wins. A status matching none of them keeps the
            // layout's text color.
            if (detail.getOrderStatus() != null) {
                if (detail.getOrderStatus().toLowerCase().contains("success")) {
                    statusText.setTextColor(Color.parseColor("#15D300"));
                } else if (detail.getOrderStatus().toLowerCase().contains("failed")) {
                    statusText.setTextColor(Color.parseColor("#FE6D5D"));
                } else if (detail.getOrderStatus().toLowerCase().contains("pending")) {
                    statusText.setTextColor(Color.parseColor("#F5A623"));
                }
            }


            if (detail.getOyoInvoiceId() != null) {
                invoiceIdText.setText("OYO Invoice Id : " + detail.getOyoInvoiceId());
                invoiceIdText.setVisibility(View.VISIBLE);
            }

            orderIdText.setText("Order Id : " + detail.getOrderId());

            // Locale.US keeps month abbreviations and the AM/PM marker in English whatever the
            // device language. The pattern gives day, short month, year, then 12-hour time. If the
            // completion time cannot be formatted, the exception ends binding through the outer
            // catch.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy : hh:mm a", Locale.US);
            dateText.setText("Order date : " + sdf.format(detail.getCompletedTime()));
            if (detail.getOperator() != null) {
                operatorText.setText("Operator : " + detail.getOperator());
                operatorText.setVisibility(View.VISIBLE);
            }
            if (detail.getCustomerId() != null) {
                customerIdText.setVisibility(View.VISIBLE);
                customerIdText.setText("Phone no. : " + detail.getCustomerId());
            }
            // travelDetailsText is shared by the travel agent, the event name and, further down,
            // the deal merchant. Whichever of these is present and checked last sets the shown
            // text.
            if (detail.getTravelAgent() != null) {
                travelDetailsText.setText("Travels : " + detail.getTravelAgent());
                travelDetailsText.setVisibility(View.VISIBLE);
            }
            if (detail.getEventName() != null) {
                travelDetailsText.setText("Event : " + detail.getEventName());
                travelDetailsText.setVisibility(View.VISIBLE);
            }
            // boardingPointText is shared by the venue, the boarding address, the cab type and the
            // "Items : " header below. For example, an order with both a venue and a cab type ends
            // up showing "Cab Type : ...".
            if (detail.getEventVenue() != null) {
                boardingPointText.setText("Venue : " + detail.getEventVenue());
                boardingPointText.setVisibility(View.VISIBLE);
            }
            // hotelNameText shows the ticket count only when it is above zero. A hotel name
            // checked later replaces it.
            if (detail.getTicketCount() > 0) {
                hotelNameText.setText("No. of tickets:   " + detail.getTicketCount());
                hotelNameText.setVisibility(View.VISIBLE);
            }
            // The event date line is overwritten by the pickup time line when both are present,
            // since both use pickUpTimeText.
            if (detail.getEventDate() != null) {
                pickUpTimeText.setText("Event Date : " + detail.getEventDate() + ", " + detail.getEventDuration());
                pickUpTimeText.setVisibility(View.VISIBLE);
            }
            // The departure line joins the order's travel time and the boarding-point time with a
            // space. Each boarding sub-field is checked on its own, so a partial boarding detail
            // shows only the lines it has.
            if (detail.getBordingPointDetail() != null) {
                if (detail.getBordingPointDetail().getTime() != null) {
                    departureText.setText("Departure details - " + detail.getTravelTime() + " " + detail.getBordingPointDetail().getTime());
                    departureText.setVisibility(View.VISIBLE);
                }
                if (detail.getBordingPointDetail().getAddress() != null) {
                    boardingPointText.setText("Bording Point : " + detail.getBordingPointDetail().getAddress());
                    boardingPointText.setVisibility(View.VISIBLE);
                }
                if (detail.getBordingPointDetail().getLandMark() != null) {
                    landmarkText.setText("Bording Landmark : " + detail.getBordingPointDetail().getLandMark());
                    landmarkText.setVisibility(View.VISIBLE);
                }
            }

            if (detail.getPickupTime() != null) {
                pickUpTimeText.setText("Pickup Time : " + detail.getPickupTime());
                pickUpTimeText.setVisibility(View.VISIBLE);
            }
            if (detail.getHotelName() != null) {
                hotelNameText.setText("Hotel : " + detail.getHotelName());
                hotelNameText.setVisibility(View.VISIBLE);
            }
            if (detail.getCabType() != null) {
                boardingPointText.setText("Cab Type : " + detail.getCabType());
                boardingPointText.setVisibility(View.VISIBLE);
            }
            // landmarkText is overwritten in this order: boarding landmark, pickup location,
            // pickup address, delivery location, hotel address. An order with both a pickup
            // location and a hotel address ends showing "Hotel Address:" with the address on the
            // next line.
            if (detail.getPickupLocation() != null) {
                landmarkText.setText("Pickup Location: \n" + detail.getPickupLocation());
                landmarkText.setVisibility(View.VISIBLE);
            }
            if (detail.getPickupAddress() != null) {
                landmarkText.setText("Pickup Address: \n" + detail.getPickupAddress());
                landmarkText.setVisibility(View.VISIBLE);
            }
            if (detail.getDeliveryLocation() != null) {
                landmarkText.setText("Delivery Location: \n" + detail.getDeliveryLocation());
                landmarkText.setVisibility(View.VISIBLE);
            }
            if (detail.getHotelAddress() != null) {
                landmarkText.setText("Hotel Address: \n" + detail.getHotelAddress());
                landmarkText.setVisibility(View.VISIBLE);
            }
            // operatorText is shared by the operator, the check-in to check-out duration, the drop
            // location and the movie name, and the last present one wins.
            if (detail.getCheckInDate() != null) {
                operatorText.setText("Duration : " + detail.getCheckInDate() + " - " + detail.getCheckOutDate());
                operatorText.setVisibility(View.VISIBLE);
            }
            if (detail.getDrop() != null) {
                operatorText.setText("Drop Location : \n" + detail.getDrop());
                operatorText.setVisibility(View.VISIBLE);
            }
            // customerIdText first shows the phone number. The guest count and then the theatre
            // replace it when present.
            if (detail.getNoOfGuests() != null) {
                customerIdText.setText("Guest Accomodation : " + detail.getNoOfGuests());
                customerIdText.setVisibility(View.VISIBLE);
            }
            if (detail.getCancellationCharge() > 0) {
                cancellationText.setText("( Cancellation charges applicable : Rs." + detail.getCancellationCharge() + " )");
                cancellationText.setVisibility(View.VISIBLE);
            }
            // uniqueIdText shows the raw unique id. A booking id checked later replaces it with
            // "Booking ID: ...".
            if (detail.getUniqueId() != null) {
                uniqueIdText.setText(detail.getUniqueId());
                uniqueIdText.setVisibility(View.VISIBLE);
            }
            // The free-form params are shown only when non-empty. The screen and seats checks
            // below reuse the same two views with their own labels.
            if (detail.getOtherParam1() != null && !detail.getOtherParam1().isEmpty()) {
                param1Text.setText(detail.getOtherParam1());
                param1Text.setVisibility(View.VISIBLE);
            }
            if (detail.getOtherParam2() != null && !detail.getOtherParam2().isEmpty()) {
                param2Text.setText(detail.getOtherParam2());
                param2Text.setVisibility(View.VISIBLE);
            }

            if (detail.getTheatre() != null) {
                customerIdText.setText("Theatre: " + detail.getTheatre());
                customerIdText.setVisibility(View.VISIBLE);
            }

            if (detail.getMovie() != null) {
                operatorText.setText("Movie: " + detail.getMovie());
                operatorText.setVisibility(View.VISIBLE);
            }

            if (detail.getBookingId() != null) {
                uniqueIdText.setText("Booking ID: " + detail.getBookingId());
                uniqueIdText.setVisibility(View.VISIBLE);
            }

            if (detail.getScreen() != null) {
                param1Text.setVisibility(View.VISIBLE);
                param1Text.setText("Screen/Audi: " + detail.getScreen());
            }
            if (detail.getSeats() != null) {
                param2Text.setVisibility(View.VISIBLE);
                param2Text.setText("Seats: " + detail.getSeats());
            }
            if (detail.getShowTime() != null) {
                showDateTimeText.setText("Date & Time: " + detail.getShowTime());
                showDateTimeText.setVisibility(View.VISIBLE);
            }

            // This is the only pair in this method that is also hidden explicitly when the field
            // is absent, so the label never shows without a value.
            if (detail.getFulfieldBy() != null) {
                fulfilledByLabel.setVisibility(View.VISIBLE);
                fulfilledByText.setText(detail.getFulfieldBy());
                fulfilledByText.setVisibility(View.VISIBLE);


            } else {
                fulfilledByLabel.setVisibility(View.GONE);
                fulfilledByText.setVisibility(View.GONE);
            }

            if (detail.getDealBy() != null) {
                travelDetailsText.setText("Merchant Name : " + detail.getDealBy());
                travelDetailsText.setVisibility(View.VISIBLE);
            }

            // invoiceIdText is reused for the deal title, replacing any invoice id line set
            // earlier.
            if (detail.getDealTitle() != null) {
                invoiceIdText.setText("Deal : " + detail.getDealTitle());
                invoiceIdText.setVisibility(View.VISIBLE);
            }

            if (detail.getDealSummary() != null) {
                dealSummaryText.setVisibility(View.VISIBLE);
                dealSummaryText.setText(detail.getDealSummary());
            }
            // Each item becomes its own TextView reading "<quantity> <name>", with the typeface
            // loaded from assets for every row. Rows are appended to whatever itemsLayout already
            // holds. Only one fetch runs per activity, so the list is filled once.
            if (detail.getItems() != null && detail.getItems().size() > 0) {
                boardingPointText.setText("Items : ");
                boardingPointText.setVisibility(View.VISIBLE);
                itemsLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < detail.getItems().size(); i++) {
                    TextView textView = new TextView(this);
                    Typeface type = Typeface.createFromAsset(getAssets(), "fonts/GothamRoundedBook.ttf");
                    textView.setMaxLines(2);
                    textView.setTypeface(type);
                    textView.setPadding(0, 0, 0, 0);
                    textView.setTextSize(13);
                    textView.setTextColor(Color.parseColor("#8b8b8b"));
                    textView.setText(detail.getItems().get(i).getQuantity() + " " + detail.getItems().get(i).getName());
                    itemsLayout.addView(textView);
                }
            }

            // The whole billing section depends on billing info being present. Without it,
            // paymentLayout keeps its layout visibility and none of the amount views are filled.
            if (detail.getBillingInfo() != null) {
                paymentLayout.setVisibility(View.VISIBLE);
                if (detail.getBillingInfo().getPaymentStatus() != null) {
                    // With payment method "UPI" the text is "Amount paid (via UPI )". baseText is
                    // 13 chars, so the span runs from 13 to 13+3+4=20. A success status colors
                    // that span green and a failed status colors it red. Other statuses, and a
                    // missing status, get plain text without the space before ")".
                    String baseText = "Amount paid (";
                    String amountPaid = "Amount paid (" + "via " + detail.getBillingInfo().getPaymentMethod() + " )";
                    // the coloured span covers "via <payment method>"
                    if (detail.getBillingInfo().getPaymentStatus().toLowerCase().contains("success")) {
                        SpannableString ss1 = new SpannableString(amountPaid);
                        ss1.setSpan(new ForegroundColorSpan(Color.parseColor("#15D300")), baseText.length(), baseText.length() + detail.getBillingInfo().getPaymentMethod().length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        paymentMethodText.setText(ss1);
                    } else if (detail.getBillingInfo().getPaymentStatus().toLowerCase().contains("failed")) {
                        SpannableString ss1 = new SpannableString(amountPaid);
                        ss1.setSpan(new ForegroundColorSpan(Color.parseColor("#FE6D5D")), baseText.length(), baseText.length() + detail.getBillingInfo().getPaymentMethod().length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        paymentMethodText.setText(ss1);
                    } else {
                        paymentMethodText.setText("Amount paid (" + "via " + detail.getBillingInfo().getPaymentMethod() + ")");
                    }

                } else {
                    paymentMethodText.setText("Amount paid (" + "via " + detail.getBillingInfo().getPaymentMethod() + ")");
                }


                if (detail.getBillingInfo().getAmount() != null) {
                    // Amount "500" with 50 credit used gives "₹ 450.0", because float-to-string
                    // keeps a decimal. The total line below shows the raw string as "₹ 500". A
                    // non-numeric amount throws NumberFormatException and ends binding through the
                    // outer catch, leaving the credit and total rows unfilled.
                    float amountToPay = Float.parseFloat(detail.getBillingInfo().getAmount());
                    amountToPay = amountToPay - (float) detail.getBillingInfo().getCreditUsed();
                    amountPaidText.setText("₹ " + amountToPay);
                } else {
                    amountPaidText.setText("₹ 0");
                }
                // The credit value is turned into text by concatenating it with an empty string,
                // so it shows as a bare number with no currency sign.
                creditUsedText.setText(detail.getBillingInfo().getCreditUsed() + "");
                if (detail.getBillingInfo().getAmount() != null) {
                    totalAmountText.setText("₹ " + detail.getBillingInfo().getAmount());
                } else {
                    totalAmountText.setText("₹ 0");
                }
                if (detail.getBillingInfo().getCreditEarned() != null && !detail.getBillingInfo().getCreditEarned().isEmpty()) {
                    creditEarnedText.setText("Orbit Credit earned : " + detail.getBillingInfo().getCreditEarned());
                    creditEarnedText.setVisibility(View.VISIBLE);
                }

                // The promo label and value are revealed together and only when a promo code was
                // applied.
                if (detail.getBillingInfo().getAppliedPromocode() != null) {
                    promoCodeLabel.setVisibility(View.VISIBLE);
                    promoCodeText.setVisibility(View.VISIBLE);
                    promoCodeText.setText(detail.getBillingInfo().getAppliedPromocode());
                }
            }

            // The route reads "<source> > <destination>" and is gated on the source alone.
            if (detail.getSource() != null) {
                sourceDestinationText.setText(detail.getSource() + " > " + detail.getDestination());
                sourceDestinationText.setVisibility(View.VISIBLE);
            }

            // For each server-supplied button this builds a vertical container with an icon above
            // a centered two-line caption and appends it to actionIconsLayout. The icon is picked
            // by case-insensitive action name. An action with no match gets no image but still
            // gets its caption and click handler. A null action throws and ends binding through
            // the outer catch.
            if (detail.getButtons() != null && detail.getButtons().size() > 0) {
                for (int i = 0; i < detail.getButtons().size(); i++) {
                    // A final copy of the index, so the click listener can look up the same button
                    // when tapped.
                    final int __i = i;
                    LinearLayout container = new LinearLayout(this);
                    container.setOrientation(LinearLayout.VERTICAL);
                    ImageView iconView = new ImageView(this);
                    iconView.setPadding(30, 20, 30, 20);
                    TextView textView = new TextView(this);
                    Typeface type = Typeface.createFromAsset(getAssets(), "fonts/GothamRoundedBook.ttf");
                    textView.setMaxLines(2);
                    textView.setTypeface(type);
                    textView.setPadding(0, 0, 0, 0);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(9);
                    textView.setTextColor(Color.parseColor("#8b8b8b"));

                    if (detail.getButtons().get(i).getAction().equalsIgnoreCase("call")) {
                        iconView.setImageResource(R.drawable.ic_com_dalrinex_ic_call);

                    } else if (detail.getButtons().get(i).getAction().equalsIgnoreCase("cancelBus")) {
                        iconView.setImageResource(R.drawable.ic_com_dalrinex_cancel_ticket);

                    } else if (detail.getButtons().get(i).getAction().equalsIgnoreCase("bookReturn")) {
                        iconView.setImageResource(R.drawable.ic_com_dalrinex_book_return);
                    } else if (detail.getButtons().get(i).getAction().equalsIgnoreCase("cancelCab") || detail.getButtons().get(i).getAction().equalsIgnoreCase("cancelHotel")) {
                        iconView.setImageResource(R.drawable.ic_com_dalrinex_cancel_ticket);
                    } else if (detail.getButtons().get(i).getAction().equalsIgnoreCase("trackRide")) {

                        iconView.setImageResource(R.drawable.ic_navigate);
                    } else if (detail.getButtons().get(i).getAction().equalsIgnoreCase("showOnMaps")) {
                        iconView.setImageResource(R.drawable.ic_navigate);
                    } else if (detail.getButtons().get(i).getAction().equalsIgnoreCase("updateDestination")) {
                        iconView.setImageResource(R.drawable.track_ride);
                    } else if (detail.getButtons().get(i).getAction().equalsIgnoreCase("email")) {
                        iconView.setImageResource(R.drawable.ic_niki_email_support);
                    } else if (detail.getButtons().get(i).getAction().equalsIgnoreCase("redeemableLocations")) {
                        iconView.setImageResource(R.drawable.ic_navigate);
                    }

                    textView.setText(detail.getButtons().get(i).getName());
                    container.addView(iconView);
                    container.addView(textView);
                    actionIconsLayout.addView(container);

                    // First-time tooltips: each PreferenceStore flag is written right after its
                    // tooltip is shown, so that tooltip does not appear again while the flag stays
                    // set. Stacking the list from the bottom with always-scroll transcript mode
                    // makes the list scroll to its end. The showOnMaps tooltip applies only to
                    // domains containing "movie" or "hotel".
                    if (detail.getButtons().get(i).getAction().equalsIgnoreCase("showOnMaps")) {
                        if (detail.getDomain() != null && detail.getDomain().toLowerCase().contains("movie")) {
                            if (!PreferenceStore.getInstance(NikiOrderDetailActivity.this).getBoolean("tooltip_order_movie")) {
                                dealsListView.setStackFromBottom(true);
                                dealsListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                showTooltip(container, "Get directions to the movie theatre");
                                PreferenceStore.getInstance(NikiOrderDetailActivity.this).putBoolean("tooltip_order_movie", true);
                            }
                        } else if (detail.getDomain() != null && detail.getDomain().toLowerCase().contains("hotel")) {
                            if (!PreferenceStore.getInstance(NikiOrderDetailActivity.this).getBoolean("tooltip_order_hotel")) {
                                dealsListView.setStackFromBottom(true);
                                dealsListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                showTooltip(container, "Get directions to your hotel");
                                PreferenceStore.getInstance(NikiOrderDetailActivity.this).putBoolean("tooltip_order_hotel", true);
                            }
                        }
                    } else if (detail.getButtons().get(i).getAction().equalsIgnoreCase("updateDestination")) {
                        iconView.setImageResource(R.drawable.track_ride);
                        if (!PreferenceStore.getInstance(NikiOrderDetailActivity.this).getBoolean("tooltip_order_cab")) {
                            dealsListView.setStackFromBottom(true);
                            dealsListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            showTooltip(container, "Change of plans? Tap to add new destination");
                            PreferenceStore.getInstance(NikiOrderDetailActivity.this).putBoolean("tooltip_order_cab", true);
                        }
                    } else if (detail.getButtons().get(i).getAction().equalsIgnoreCase("redeemableLocations")) {
                        iconView.setImageResource(R.drawable.ic_navigate);
                        if (!PreferenceStore.getInstance(NikiOrderDetailActivity.this).getBoolean("tooltip_order_deals")) {
                            dealsListView.setStackFromBottom(true);
                            // Recording this stops onUpdateTip from also showing the voucher
                            // tooltip in this activity. The voucher flag is written too.
                            redeemTooltipShown = true;
                            dealsListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            showTooltip(container, "Check where you can redeem this deal");
                            PreferenceStore.getInstance(NikiOrderDetailActivity.this).putBoolean("tooltip_order_deals", true);
                            PreferenceStore.getInstance(NikiOrderDetailActivity.this).putBoolean("tooltip_order_deals_VOUCHER", true);
                        }
                    }

                    // The listener reads the button again through __i from the captured detail. It
                    // logs the action name as an analytics event before dispatching on that name,
                    // and unmatched actions do nothing beyond the event.
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsTracker.trackButtonTap(NikiOrderDetailActivity.this, detail.getButtons().get(__i).getAction());
                            if (detail.getButtons().get(__i).getAction().equalsIgnoreCase("call")) {
                                dialPhone(detail.getButtons().get(__i).getValue());
                            } else if (detail.getButtons().get(__i).getAction().equalsIgnoreCase("cancelBus")) {
                                // The passenger count only selects the dialog wording. The button
                                // value is the cancel URL, which is requested only after the user
                                // confirms.
                                showCancelDialog(detail.getPassengerList().size(), detail.getButtons().get(__i).getValue());
                            } else if (detail.getButtons().get(__i).getAction().equalsIgnoreCase("bookReturn")) {
                                returnRepeatOrder(detail.getButtons().get(__i).getValue());
                            } else if (detail.getButtons().get(__i).getAction().equalsIgnoreCase("cancelCab") || detail.getButtons().get(__i).getAction().equalsIgnoreCase("cancelHotel")) {
                                // Cab and hotel cancellations request the button's URL at once,
                                // with no confirmation dialog.
                                submitOrderAction(detail.getButtons().get(__i).getValue());
                            } else if (detail.getButtons().get(__i).getAction().equalsIgnoreCase("showOnMaps")) {
                                // The map target comes from the order-level latitude and
                                // longitude, not from the button value.
                                openMaps(detail.getLatitude(), detail.getLongitude());
                            } else if (detail.getButtons().get(__i).getAction().equalsIgnoreCase("trackRide")) {
                                if (detail.getButtons().get(__i).getValue() != null) {
                                    // The tracking page opens in the in-app web view only when the
                                    // button carries a value.
                                    startActivity(NikiWebViewActivity.newIntent(NikiOrderDetailActivity.this, detail.getButtons().get(__i).getValue()));
                                }
                            } else if (detail.getButtons().get(__i).getAction().equalsIgnoreCase("updateDestination")) {
                                openPlacePicker();
                            } else if (detail.getButtons().get(__i).getAction().equalsIgnoreCase("email")) {
                                contactSupportEmail(detail.getButtons().get(__i).getValue(), detail.getExternalOrderId());
                            } else if (detail.getButtons().get(__i).getAction().equalsIgnoreCase("redeemableLocations")) {
                                Intent redeem = new Intent(NikiOrderDetailActivity.this, NikiRedeemptionLocations.class);
                                // The button value string is forwarded as is, under the
                                // "redemptionLocations" extra.
                                redeem.putExtra("redemptionLocations", detail.getButtons().get(__i).getValue());
                                startActivity(redeem);
                            }
                        }
                    });
                }
            }

            // Each passenger gets a horizontal row (LinearLayout's default orientation) with a
            // name and a seat view. Both use the same weight-1 LayoutParams, so they split the row
            // width. With no passengers the whole section is hidden.
            if (detail.getPassengerList() != null && detail.getPassengerList().size() > 0) {
                for (int i = 0; i < detail.getPassengerList().size(); i++) {
                    LinearLayout container = new LinearLayout(this);
                    TextView textView = new TextView(this);
                    Typeface type = Typeface.createFromAsset(getAssets(), "fonts/GothamRoundedLight.ttf");
                    textView.setMaxLines(2);
                    textView.setTypeface(type);
                    textView.setPadding(0, 5, 0, 0);
                    textView.setTextSize(13);
                    textView.setTextColor(Color.parseColor("#8b8b8b"));
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.person, 0, 0, 0);
                    textView.setCompoundDrawablePadding(10);
                    textView.setText(detail.getPassengerList().get(i).getName());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    textView.setLayoutParams(params);
                    container.addView(textView);
                    TextView seatTextView = new TextView(this);
                    seatTextView.setMaxLines(2);
                    seatTextView.setTypeface(type);
                    seatTextView.setTextSize(13);
                    seatTextView.setPadding(0, 5, 0, 0);
                    seatTextView.setTextColor(Color.parseColor("#8b8b8b"));
                    seatTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.seat, 0, 0, 0);
                    seatTextView.setCompoundDrawablePadding(10);
                    seatTextView.setText(detail.getPassengerList().get(i).getSeatNumber());
                    seatTextView.setLayoutParams(params);
                    container.addView(seatTextView);
                    passengerLayout.addView(container);
                }
            } else {
                passengerLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the Play services place picker under request code 111, which onActivityResult
     * matches. If Play services is missing or needs repair, the exception is logged and nothing
     * opens.
     */
    private void openPlacePicker() {
        try {
            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
            startActivityForResult(builder.build(this), 111);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Only an OK result for request 111 is handled. The chosen place's coordinates are
            // turned into strings and sent with orderId as a destination update. Any failure while
            // reading the place is caught and logged.
            if (resultCode == RESULT_OK && requestCode == 111) {
                Place place = PlacePicker.getPlace(data, this);
                if (place != null) {
                    sendLocationUpdate(orderId, place.getLatLng().latitude + "", place.getLatLng().longitude + "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always shows a chooser, with the recipient from the button and a subject ending in the
     * external order id. Any failure is swallowed without logging.
     */
    private void contactSupportEmail(String email, String externalId) {
        try {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Contact Mera Events Support for Order Reference No. " + externalId);
            startActivity(Intent.createChooser(emailIntent, "Contact Support"));
        } catch (Exception e) {

        }
    }

    private void openMaps(String latitude, String longitude) {
        try {
            // With the maps app installed, a directions intent is pinned to its package. Otherwise
            // a geo URI is used. Locale.ENGLISH keeps "%f" using a dot as the decimal separator,
            // so "12.97","77.59" gives "geo:12.970000,77.590000". Null or unparsable coordinates
            // throw and are caught, so nothing opens.
            if (isGoogleMapsInstalled()) {
                Intent navigation = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" + Double.parseDouble(latitude) + "," + Double.parseDouble(longitude)));
                navigation.setPackage("com.google.android.apps.maps");
                startActivity(navigation);
            } else {
                String geo = String.format(Locale.ENGLISH, "geo:%f,%f", Double.parseDouble(latitude), Double.parseDouble(longitude));
                final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geo));
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks the package manager for the app's info. NameNotFoundException is taken to mean the app
     * is absent, and any other outcome counts as installed.
     */
    public boolean isGoogleMapsInstalled() {
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Fire and forget: the task neither shows progress nor reports a result.
     */
    private void sendInvoice(String orderId) {
        new SendInvoiceTask().execute(orderId);
    }

    /**
     * The subject joins the merchant name stored in preferences, the user's email and the order
     * id, separated by "@" and "#" markers. A missing stored user throws on getEmail and is
     * caught, so no mail client opens.
     */
    private void contactSupport(String orderId) {
        try {
            User user = PreferenceStore.getInstance(NikiOrderDetailActivity.this).getUser();
            String merchantName = PreferenceStore.getInstance(NikiOrderDetailActivity.this).getString("niki-sdk-merchant-name");
            launchEmailClient("support@orbit.example", "Orbit Support @" + merchantName + " #" + user.getEmail() + "#" + orderId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void launchEmailClient(String to, String subject) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.setType("text/plain");
            // Lists every activity that can handle this send intent. The loop keeps the last match
            // that passes the package or class name test and pins the intent to it. With no match
            // the system resolves the intent normally, and if nothing can handle it the exception
            // is caught.
            List<ResolveInfo> matches = getPackageManager().queryIntentActivities(emailIntent, 0);
            ResolveInfo best = null;
            // prefer the Gmail app if it is installed
            for (ResolveInfo info : matches)
                if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                    best = info;
            if (best != null)
                emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
            startActivity(emailIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both submit methods run the same task against a caller-supplied URL. This one serves the
     * unconfirmed cab and hotel cancellations, and submitCancellation serves the confirmed bus
     * cancellation.
     */
    private void submitOrderAction(String url) {
        new OrderActionTask().execute(url);
    }

    private void submitCancellation(String url) {
        new OrderActionTask().execute(url);
    }

    /**
     * Coordinates travel as strings in the same map as the order id. UpdateLocationTask uses only
     * this first map.
     */
    private void sendLocationUpdate(String orderId, String latitude, String longitude) {
        HashMap<String, String> params = new HashMap<>();
        params.put("orderId", orderId);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        new UpdateLocationTask().execute(params);
    }


    /**
     * Returns the message to the caller under the "repeatOrder" extra and closes the screen. The
     * result reaches the caller only if it started this activity for a result.
     */
    private void returnRepeatOrder(String message) {
        Intent data = new Intent();
        data.putExtra("repeatOrder", message);
        setResult(Activity.RESULT_OK, data);
        finish();
    }


    private void dialPhone(String value) {
        try {

            // The value is a comma-separated list. "111" dials at once, "111,222" opens a
            // two-number chooser, and "111,222,333,444" offers the first three and ignores the
            // rest. ACTION_DIAL only opens the dialer with the number filled in, so no call
            // permission is needed. A null value throws and is caught.
            String[] phones = value.split(",");

            if (phones.length == 1) {
                final Uri uri = Uri.parse("tel:" + value);
                Intent callIntent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(callIntent);
            } else if (phones.length == 2) {
                showPhoneSelection(phones[0], phones[1], null);
            } else {
                showPhoneSelection(phones[0], phones[1], phones[2]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The third row becomes visible only when phone3 is non-null, while its click listener is
     * attached either way. Choosing a number calls dialPhone with that single number, which splits
     * into one part and dials it directly.
     */
    private void showPhoneSelection(final String phone1, final String phone2, final String phone3) {
        final Dialog dialogAlert = new Dialog(this);
        dialogAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.niki_dialog_phone_selection, null);
        NikiCustomTextView phoneOne = (NikiCustomTextView) view.findViewById(R.id.phone1);
        phoneOne.setText(phone1);
        NikiCustomTextView phoneTwo = (NikiCustomTextView) view.findViewById(R.id.phone2);
        phoneTwo.setText(phone2);
        NikiCustomTextView phoneThree = (NikiCustomTextView) view.findViewById(R.id.phone3);
        LinearLayout phoneThreeContainer = (LinearLayout) view.findViewById(R.id.layOutPhone3);
        if (phone3 != null) {
            phoneThree.setText(phone3);
            phoneThreeContainer.setVisibility(View.VISIBLE);
        }
        phoneOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialPhone(phone1);
                dialogAlert.dismiss();
            }
        });
        phoneTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialPhone(phone2);
                dialogAlert.dismiss();
            }
        });

        phoneThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialPhone(phone3);
                dialogAlert.dismiss();
            }
        });
        dialogAlert.setContentView(view);
        dialogAlert.show();
        // A transparent window background leaves only the inflated layout's own background visible
        // around the dialog content.
        dialogAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    private void showCancelDialog(int passengers, final String cancelUrl) {

        Typeface tfMedium = Typeface.createFromAsset(getAssets(),
                "fonts/GothamRoundedMedium.ttf");
        final Dialog dialogAlert = new Dialog(this);
        dialogAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.niki_dialogbox_cancel, null);

        TextView textTitle = (TextView) view.findViewById(R.id.tvMessage);

        // More than one passenger switches to wording that sends partial cancellations to support,
        // because confirming cancels every ticket through the single URL.
        if (passengers > 1) {
            textTitle.setText("Please contact support for partial ticket cancellation \n Are you sure you want to cancel all ticket?");
        } else {
            textTitle.setText("Are you sure you want to cancel the ticket?");
        }

        Button btnYes = (Button) view.findViewById(R.id.btnYes);
        btnYes.setTypeface(tfMedium);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel request is started before the dialog closes. Its progress dialog and
                // result toast come from OrderActionTask.
                submitCancellation(cancelUrl);
                dialogAlert.dismiss();

            }
        });

        Button btnNo = (Button) view.findViewById(R.id.btnNo);
        btnNo.setTypeface(tfMedium);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogAlert.dismiss();
            }
        });

        dialogAlert.setContentView(view);
        dialogAlert.show();
        dialogAlert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * Callback from DealsAdapter with a view to anchor to. It shows the voucher tooltip unless the
     * redeem-locations tooltip was shown here, and then writes false to the voucher flag.
     */
    @Override
    public void onUpdateTip(View _view) {
        if (!redeemTooltipShown) {
            showTooltip(_view, "Use vouchers to redeem deal");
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
     * Sends a destination update for a cab order. A non-cancelable progress dialog blocks the
     * screen from onPreExecute until onPostExecute.
     */
    private class UpdateLocationTask extends AsyncTask<HashMap<String, String>, Void, Response> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(NikiOrderDetailActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @SafeVarargs
        protected final Response requestUpdate(HashMap<String, String>... params) {
            try {
                String s = ApiClient.request(ApiUrls.updateDestinationForCabUrl, params[0]);
                Logger.log("Order cancel", "response--" + s);
                if (s == null) {
                    return null;
                } else {
                    JSONObject object = new JSONObject(s);
                    if (object == null) {
                        return null;
                    }

                    Response res = new Response();

                    if (object.has("success")) {
                        res.setIsError(object.getBoolean("success"));
                    }
                    if (object.has("message")) {
                        res.setMessage(object.getString("message"));
                    }

                    return res;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Runs on the main thread from onPostExecute. It toasts the server message, or a generic
         * failure text when the result is null, and then closes the progress dialog if it is still
         * showing.
         */
        protected void deliverResult(Response response) {
            super.onPostExecute(response);

            if (response != null) {
                Toast.makeText(NikiOrderDetailActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(NikiOrderDetailActivity.this, "Your request could not be completed ", Toast.LENGTH_SHORT).show();
            }


            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }

        @Override
        protected void onPostExecute(Response response) {
            deliverResult(response);
        }

        @SafeVarargs
        @Override
        protected final Response doInBackground(HashMap<String, String>... params) {
            return requestUpdate(params);
        }
    }


    /**
     * Requests a caller-supplied action URL with no parameters. It uses the same progress dialog,
     * parsing and toast flow as UpdateLocationTask.
     */
    private class OrderActionTask extends AsyncTask<String, Void, Response> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(NikiOrderDetailActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * A null body, an unparsable reply or any network exception gives null, which
         * deliverResult reports with the generic failure toast.
         */
        protected Response requestAction(String... params) {
            try {
                String s = ApiClient.request(params[0], null);
                Logger.log("Order cancel", "response--" + s);
                if (s == null) {
                    return null;
                } else {
                    JSONObject object = new JSONObject(s);
                    if (object == null) {
                        return null;
                    }

                    Response res = new Response();

                    if (object.has("success")) {
                        res.setIsError(object.getBoolean("success"));
                    }
                    if (object.has("message")) {
                        res.setMessage(object.getString("message"));
                    }

                    return res;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void deliverResult(Response response) {
            super.onPostExecute(response);

            if (response != null) {
                Toast.makeText(NikiOrderDetailActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(NikiOrderDetailActivity.this, "Your request could not be completed ", Toast.LENGTH_SHORT).show();
            }


            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }

        @Override
        protected void onPostExecute(Response response) {
            deliverResult(response);
        }

        @Override
        protected Response doInBackground(String... params) {
            return requestAction(params);
        }
    }

    /**
     * Asks the server to email the invoice by appending the order id to the invoice URL. The
     * response is discarded and failures are only logged, so the screen never learns the outcome.
     */
    private class SendInvoiceTask extends AsyncTask<String, Void, Void> {


        protected Void sendInvoiceRequest(String... orderIds) {
            try {
                ApiClient.request(ApiUrls.sendInvoiceUrl + orderIds[0], null);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        protected void finishSend(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishSend(aVoid);
        }

        @Override
        protected Void doInBackground(String... orderIds) {
            return sendInvoiceRequest(orderIds);
        }
    }

    /**
     * Loads the order on a background thread and binds it on the main thread.
     */
    private class FetchOrderTask extends AsyncTask<String, Void, OrderDetail> {

        /**
         * The order id from the intent is sent under the "sessionId" parameter. Gson maps the raw
         * JSON reply into OrderDetail. A null body, a network failure or malformed JSON gives
         * null.
         */
        protected OrderDetail fetchDetail(String... orderIds) {

            try {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("sessionId", orderIds[0]);

                String s = ApiClient.request(ApiUrls.myOrderDetailsUrl, params);
                if (s == null) {
                    return null;
                }

                Logger.log(TAG, s);

                Gson gson = new Gson();
                OrderDetail orderDetail = gson.fromJson(s, OrderDetail.class);

                return orderDetail;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

        }

        /**
         * The progress bar is hidden in both cases. Deals reach the adapter before bindOrderDetail
         * runs, and the list and bottom layout are revealed only when an order came back. A null
         * result shows the no-orders text instead.
         */
        protected void showDetail(OrderDetail orderDetail) {
            super.onPostExecute(orderDetail);

            progressBar.setVisibility(View.GONE);

            if (orderDetail != null) {
                Logger.log(TAG, orderDetail.toString());
                if (orderDetail.getDeals() != null && orderDetail.getDeals().size() > 0) {
                    dealsAdapter.setDeals(orderDetail.getDeals());

                }
                bindOrderDetail(orderDetail);
                bottomLayout.setVisibility(View.VISIBLE);
                dealsListView.setVisibility(View.VISIBLE);
            } else {
                noOrdersText.setVisibility(View.VISIBLE);
            }


        }

        @Override
        protected void onPostExecute(OrderDetail orderDetail) {
            showDetail(orderDetail);
        }

        @Override
        protected OrderDetail doInBackground(String... orderIds) {
            return fetchDetail(orderIds);
        }
    }
}
