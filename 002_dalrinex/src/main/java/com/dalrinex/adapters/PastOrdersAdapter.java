/*
 * Shows a growing list of past orders in a RecyclerView. addOrders appends orders and refreshes,
 * onCreateViewHolder inflates a row whose views PastOrderViewHolder looks up once, and
 * onBindViewHolder fills that row from one Order. Each optional order field drives one row view,
 * which is filled and shown when the value is present and hidden otherwise, so a recycled row does
 * not keep an earlier order's value. Row taps, repeat-button taps and tooltip requests go out
 * through PastOrderListener, and both kinds of tap are also reported to AnalyticsTracker.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalrinex.R;
import com.dalrinex.SdkInstance;
import com.dalrinex.models.Order;
import com.dalrinex.utils.AnalyticsTracker;
import com.dalrinex.widgets.NikiCustomTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PastOrdersAdapter extends RecyclerView.Adapter<PastOrdersAdapter.PastOrderViewHolder> {

    private List<Order> orders;
    private Context context;
    /**
     * Static, so all adapter instances share one listener: constructing a new adapter replaces the
     * listener that earlier instances call.
     */
    private static PastOrderListener listener;


    public PastOrdersAdapter(Context context, PastOrderListener listener) {
        this.context = context;
        this.orders = new ArrayList<>();
        PastOrdersAdapter.listener = listener;
    }

    /**
     * Appends without checking for duplicates, so an order passed twice appears as two rows; the
     * whole list is refreshed rather than just the inserted range.
     */
    public void addOrders(List<Order> orders) {
        this.orders.addAll(orders);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return orders != null ? orders.size() : 0;
    }

    @Override
    public PastOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PastOrderViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.niki_item_past_order, parent, false));

    }

    @Override
    public void onBindViewHolder(PastOrderViewHolder holder, int position) {
        final Order order = orders.get(position);

        if(order != null) {
            // A tooltip is requested only on the first two rows, and only when the order has a
            // repeat message, even an empty one. The request fires on every bind of those rows, so
            // the listener can receive it again when they scroll back into view.
            if(order.getRepeatMessage() != null && position == 0) {
                listener.onShowToolTip(holder.repeatButton);
            } else  if(order.getRepeatMessage() != null && position == 1) {
                listener.onShowToolTip(holder.repeatButton);
            }

            holder.title.setText(order.getSubdomain());
            holder.orderId.setText("Order ID : " + order.getOrderId());


            // From here on, each optional field follows one rule: a present value sets the text
            // and makes the view VISIBLE, and null makes it GONE. Both branches are needed so a
            // recycled row neither keeps the previous order's text nor stays hidden.
            if(order.getAmount() != null) {
                holder.amount.setText("Rs. " + order.getAmount());
                holder.amount.setVisibility(View.VISIBLE);

            } else {
                holder.amount.setVisibility(View.GONE);
            }

            if(order.getPhoneNumber() != null) {
                holder.phone.setText("Phone no. : " + order.getPhoneNumber());
                holder.phone.setVisibility(View.VISIBLE);
            } else {
                holder.phone.setVisibility(View.GONE);
            }

            if (order.getCustomerId() != null) {
                holder.customerId.setText("Customer Id. : " + order.getCustomerId());
                holder.customerId.setVisibility(View.VISIBLE);
            } else {
                holder.customerId.setVisibility(View.GONE);
            }

            if (order.getOperator() != null) {
                holder.operator.setText("Operator : " + order.getOperator());
                holder.operator.setVisibility(View.VISIBLE);
            } else {
                holder.operator.setVisibility(View.GONE);
            }

            // This block must stay ahead of the event-date block; swapping them would let the date
            // and time overwrite the event date.
            if(order.getDateNtime() != null)  {
                holder.travelDate.setText("Date & Time : " + order.getDateNtime());
                holder.travelDate.setVisibility(View.VISIBLE);
            } else {
                holder.travelDate.setVisibility(View.GONE);
            }

            // An event date, when present, replaces the date and time shown above
            if(order.getEventDate() != null) {
                holder.travelDate.setText("Date : " + order.getEventDate());
                holder.travelDate.setVisibility(View.VISIBLE);
            }


            // This block must stay ahead of the event-name block for the same reason, so the event
            // name is the text left in cabType when both are set.
            if(order.getCabType() != null) {
                holder.cabType.setVisibility(View.VISIBLE);
                holder.cabType.setText("Cab Type : " + order.getCabType());
            } else {
                holder.cabType.setVisibility(View.GONE);
            }

            // An event name, when present, replaces the cab type shown above
            if(order.getEventName() != null) {
                holder.cabType.setVisibility(View.VISIBLE);
                holder.cabType.setText("Event : " + order.getEventName());
            }

            // Source takes precedence over pickup location: when source is set, pickup is ignored
            // even if present. The destination is appended as returned, so source A and
            // destination B give Journey : A - B.
            if(order.getSource() != null) {
                holder.journeyDetails.setText("Journey : " + order.getSource() + " - " +  order.getDestination());
                holder.journeyDetails.setVisibility(View.VISIBLE);
            } else if(order.getPickupLocation() != null) {
                holder.journeyDetails.setText("Pickup loc : " + order.getPickupLocation());
                holder.journeyDetails.setVisibility(View.VISIBLE);
            } else {
                holder.journeyDetails.setVisibility(View.GONE);
            }

            // The default image is set before the URL so the row shows it until the network image
            // has loaded; the loader comes from the shared SdkInstance.
            holder.icon.setDefaultImageResId(R.drawable.order_default);
            holder.icon.setImageUrl(order.getIcon(), SdkInstance.getInstance(context).getImageLoader(context));
            // Date(long) reads getTime as milliseconds since the epoch. The value is formatted as
            // a two-digit day, short month name and four-digit year in the device's default locale
            // and time zone, and a new formatter is built on every bind.
            Date d = new Date(order.getTime());

            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy");
            String date = format.format(d);

            // Status is matched case-insensitively by substring in a fixed order: success, then
            // failed, then pending, otherwise a neutral colour. For example, Payment Failed
            // lower-cases to payment failed and takes the second colour, while a status containing
            // both success and pending takes the first.
            if(order.getStatus() != null) {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText(order.getStatus());
                if (order.getStatus().toLowerCase().contains("success")) {
                    holder.status.setTextColor(Color.parseColor("#15D300"));
                } else if (order.getStatus().toLowerCase().contains("failed")) {
                    holder.status.setTextColor(Color.parseColor("#FE6D5D"));
                } else if (order.getStatus().toLowerCase().contains("pending")) {
                    holder.status.setTextColor(Color.parseColor("#F5A623"));
                } else {
                    holder.status.setTextColor(Color.parseColor("#8B8B8B"));
                }
            } else {
                holder.status.setVisibility(View.GONE);
            }

            holder.dateText.setText(date);


            // The click handler captures the order from this bind, and a later bind replaces the
            // handler, so a tap reports the order most recently bound to the row.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOrderClicked(order.getOrderId());
                    AnalyticsTracker.trackButtonTap(context, "Order Detail");
                }
            });

            // Unlike the tooltip check above, an empty repeat message hides the button here.
            if(order.getRepeatMessage() != null && !order.getRepeatMessage().isEmpty()) {
                holder.repeatButton.setVisibility(View.VISIBLE);
            } else {
                holder.repeatButton.setVisibility(View.GONE);
            }

            // The handler is attached even while the button is GONE; a GONE view receives no taps.
            holder.repeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRepeatClicked(order.getRepeatMessage());
                    AnalyticsTracker.trackButtonTap(context, "Repeat Order");
                }
            });

            if(order.getDeliveryLocation() != null) {
                holder.deliveryLocation.setText(order.getDeliveryLocation());
                holder.deliveryLocation.setVisibility(View.VISIBLE);
            } else {
                holder.deliveryLocation.setVisibility(View.GONE);
            }

            // Only the first item is shown, with its quantity before its name. For example,
            // quantity 2 and name Tea give Items : 2 Tea, and any further items are not listed.
            if(order.getItems() != null && order.getItems().size() > 0) {
                holder.orderItems.setVisibility(View.VISIBLE);
                holder.orderItems.setText("Items : " + order.getItems().get(0).getQuantity() + " " + order.getItems().get(0).getName());
            } else {
                holder.orderItems.setVisibility(View.GONE);
            }

            if(order.getHotelName() != null) {
                holder.hotelName.setText(order.getHotelName());
                holder.hotelName.setVisibility(View.VISIBLE);
            } else {
                holder.hotelName.setVisibility(View.GONE);
            }

            // Only the check-in date decides visibility; the check-out date is appended as
            // returned.
            if(order.getCheckInDate() != null) {
                holder.stayDuration.setText("Duration : " + order.getCheckInDate() + " - " + order.getCheckOutDate());
                holder.stayDuration.setVisibility(View.VISIBLE);
            } else {
                holder.stayDuration.setVisibility(View.GONE);
            }

            if (order.getUniqueId() != null) {
                holder.uniqueId.setText(order.getUniqueId());
                holder.uniqueId.setVisibility(View.VISIBLE);
            } else {
                holder.uniqueId.setVisibility(View.GONE);
            }

            if (order.getOtherParam1() != null) {
                holder.param1.setText(order.getOtherParam1());
                holder.param1.setVisibility(View.VISIBLE);
            } else {
                holder.param1.setVisibility(View.GONE);
            }

            if (order.getOtherParam2() != null) {
                holder.param2.setText(order.getOtherParam2());
                holder.param2.setVisibility(View.VISIBLE);
            } else {
                holder.param2.setVisibility(View.GONE);
            }

            if (order.getTheatre() != null) {
                holder.theatre.setText("Theatre: " + order.getTheatre());
                holder.theatre.setVisibility(View.VISIBLE);
            } else {
                holder.theatre.setVisibility(View.GONE);
            }

            if (order.getMovie() != null) {
                holder.movie.setText("Movie: " + order.getMovie());
                holder.movie.setVisibility(View.VISIBLE);
            } else {
                holder.movie.setVisibility(View.GONE);
            }

            if (order.getDeal() != null) {
                holder.deal.setText("Deal grabbed: " + order.getDeal());
                holder.deal.setVisibility(View.VISIBLE);
            } else {
                holder.deal.setVisibility(View.GONE);
            }

            if (order.getDealBy() != null) {
                holder.dealBy.setText("Deal by: " + order.getDealBy());
                holder.dealBy.setVisibility(View.VISIBLE);
            } else {
                holder.dealBy.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Holds a row's views, looked up once when the row is inflated so that each bind only sets
     * text, colour, listeners and visibility. As a non-static inner class, each holder keeps a
     * reference to its adapter.
     */
    public class PastOrderViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private TextView operator;
        private TextView customerId;
        private NikiCustomTextView status;
        private NikiCustomTextView orderId;
        private TextView travelDate;
        private TextView journeyDetails;
        private TextView dateText;
        private TextView amount;
        private TextView phone;
        private TextView cabType;
        private RelativeLayout itemLayout;
        private NetworkImageView icon;
        private Button repeatButton;
        private NikiCustomTextView deliveryLocation;
        private NikiCustomTextView orderItems;
        private NikiCustomTextView hotelName;
        private NikiCustomTextView stayDuration;
        private NikiCustomTextView uniqueId;
        private NikiCustomTextView param1;
        private NikiCustomTextView param2;
        private NikiCustomTextView theatre;
        private NikiCustomTextView movie;
        private NikiCustomTextView deal;
        private NikiCustomTextView dealBy;



        public PastOrderViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.orderTitle);
            amount = (TextView) itemView.findViewById(R.id.orderAmount);
            customerId = (TextView) itemView.findViewById(R.id.customerId);
            operator = (TextView) itemView.findViewById(R.id.operator);
            travelDate = (TextView) itemView.findViewById(R.id.travelDate);
            journeyDetails = (TextView) itemView.findViewById(R.id.journeyDetails);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.layoutItem);
            icon = (NetworkImageView) itemView.findViewById(R.id.icon);
            dateText = (TextView) itemView.findViewById(R.id.tvDate);
            status = (NikiCustomTextView) itemView.findViewById(R.id.status);
            orderId = (NikiCustomTextView) itemView.findViewById(R.id.orderSummaryId);
            phone = (NikiCustomTextView) itemView.findViewById(R.id.phoneNumber);
            cabType = (NikiCustomTextView) itemView.findViewById(R.id.cabType);
            repeatButton = (Button) itemView.findViewById(R.id.repeatOrder);
            deliveryLocation = (NikiCustomTextView) itemView.findViewById(R.id.deliverLocation);
            orderItems = (NikiCustomTextView) itemView.findViewById(R.id.orderItems);
            hotelName = (NikiCustomTextView) itemView.findViewById(R.id.hotelName);
            stayDuration = (NikiCustomTextView) itemView.findViewById(R.id.hotelStayDuration);
            uniqueId = (NikiCustomTextView) itemView.findViewById(R.id.uniqueId);
            param1 = (NikiCustomTextView) itemView.findViewById(R.id.param1);
            param2 = (NikiCustomTextView) itemView.findViewById(R.id.param2);
            movie = (NikiCustomTextView) itemView.findViewById(R.id.movie);
            theatre = (NikiCustomTextView) itemView.findViewById(R.id.theatre);
            deal = (NikiCustomTextView) itemView.findViewById(R.id.deal);
            dealBy = (NikiCustomTextView) itemView.findViewById(R.id.dealBy);
        }
    }

    /**
     * Callbacks out of the list: onOrderClicked receives the tapped row's order ID,
     * onRepeatClicked its repeat message, and onShowToolTip the repeat button of one of the first
     * two rows as an anchor.
     */
    public interface PastOrderListener {
        public void onOrderClicked(String orderId);
        public void onRepeatClicked(String repeatOrder);
        public void onShowToolTip(View view);
    }
}
