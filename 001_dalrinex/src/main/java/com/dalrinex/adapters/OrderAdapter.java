/*
 * Drives a RecyclerView of past orders, turning each Order into one card whose many optional lines
 * appear only when the matching field is set. Orders accumulate through addOrders, and
 * onCreateViewHolder and onBindViewHolder delegate to createOrderViewHolder and bindOrder.
 * OrderViewHolder looks up every child view once per inflated card. Taps on a card or its repeat
 * icon go to the OrderActionListener given at construction and are also logged through Analytics.
 * Several card lines are shared by more than one order type, so the order of the checks in
 * bindOrder decides which value a shared line shows.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalrinex.SdkInstance;
import com.dalrinex.R;
import com.dalrinex.models.Order;
import com.dalrinex.util.Analytics;
import com.dalrinex.widgets.NikiCustomTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder>{

    /**
     * Receives card and repeat taps. It is dereferenced inside the click handlers, so it must be
     * non-null by the time the user taps.
     */
    private OrderActionListener listener;
    private Context context;
    private List<Order> orders;

    public OrderAdapter(Context context, OrderActionListener listener){
        this.context = context;
        this.orders = new ArrayList<>();
        this.listener = listener;
    }

    /**
     * Appends and redraws every row; earlier orders stay, so a later batch is added to the end.
     */
    public void addOrders(List<Order> orders){
        this.orders.addAll(orders);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The list is created in the constructor and only ever added to, so the null branch does
        // not arise from this class.
        return orders != null ? orders.size():0;
    }

    public OrderViewHolder createOrderViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates with the RecyclerView as parent but attachToRoot false, since RecyclerView
        // attaches the card itself.
        return new OrderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.niki_item_past_order, viewGroup, false));
    }

    /**
     * Fills every view of a possibly recycled card from the order at this position. Most optional
     * fields set both VISIBLE and GONE, because a recycled holder may still show lines from a
     * different order.
     */
    public void bindOrder(OrderViewHolder holder, int position){
        final Order order = orders.get(position);
        if(order != null){

            holder.titleText.setText(order.getSubdomain());
            // Labels are built by plain concatenation; for example, an amount of 250 shows as "Rs.
            // 250".
            holder.summaryIdText.setText("Order ID : " + order.getOrderId());
            if(order.getAmount() != null){
                holder.amountText.setText("Rs. " + order.getAmount());
                holder.amountText.setVisibility(View.VISIBLE);
                // The separator follows the amount, so it is hidden whenever there is no amount
                // beside it.
                holder.amountSeparator.setVisibility(View.VISIBLE);
            }else{
                holder.amountText.setVisibility(View.GONE);
                holder.amountSeparator.setVisibility(View.GONE);
            }
            if(order.getPhoneNumber() != null){
                holder.phoneText.setText("Phone no. : " + order.getPhoneNumber());
                holder.phoneText.setVisibility(View.VISIBLE);
            }else{
                holder.phoneText.setVisibility(View.GONE);
            }
            if(order.getCustomerId() != null){
                holder.customerIdText.setText("Customer Id. : " + order.getCustomerId());
                holder.customerIdText.setVisibility(View.VISIBLE);
            }else{
                holder.customerIdText.setVisibility(View.GONE);
            }
            if(order.getOperator() != null){
                holder.operatorText.setText("Operator : " + order.getOperator());
                holder.operatorText.setVisibility(View.VISIBLE);
            }else{
                holder.operatorText.setVisibility(View.GONE);
            }
            // travelDateText is shared. dateNtime fills it first, and if eventDate is set the next
            // block overwrites it with the "Date :" text. When only eventDate is set, that block
            // makes the line visible again after this one hid it.
            if(order.getDateNtime() != null){
                holder.travelDateText.setText("Date & Time : " + order.getDateNtime());
                holder.travelDateText.setVisibility(View.VISIBLE);
            }else{
                holder.travelDateText.setVisibility(View.GONE);
            }
            if(order.getEventDate() != null){
                holder.travelDateText.setText("Date : " + order.getEventDate());
                holder.travelDateText.setVisibility(View.VISIBLE);
            }
            // cabTypeText is shared the same way. An event name replaces any cab type text, and an
            // event name alone re-shows the line this branch hid.
            if(order.getCabType() != null){
                holder.cabTypeText.setVisibility(View.VISIBLE);
                holder.cabTypeText.setText("Cab Type : " + order.getCabType());
            }else{
                holder.cabTypeText.setVisibility(View.GONE);
            }
            if (order.getEventName() != null){
                holder.cabTypeText.setVisibility(View.VISIBLE);
                holder.cabTypeText.setText("Event : " + order.getEventName());
            }
            // Source takes precedence over pickupLocation; the journey line is hidden only when
            // both are null.
            if(order.getSource() != null){
                holder.journeyText.setText("Journey : " + order.getSource() + " - " +  order.getDestination());
                holder.journeyText.setVisibility(View.VISIBLE);
            }else if(order.getPickupLocation() != null){
                holder.journeyText.setText("Pickup loc : " + order.getPickupLocation());
                holder.journeyText.setVisibility(View.VISIBLE);
            }else{
                holder.journeyText.setVisibility(View.GONE);
            }
            // The default resource is shown while the icon loads and when no URL is given. The URL
            // is loaded through the SDK's shared image loader.
            holder.iconImage.setDefaultImageResId(R.drawable.order_default);
            holder.iconImage.setImageUrl(order.getIcon(), SdkInstance.getInstance(context).getImageLoader(context));
            // Date treats getTime() as epoch milliseconds. The pattern "dd MMM yyyy" prints a
            // two-digit day, a short month name in the default locale and a four-digit year.
            Date date = new Date(order.getTime());
            DateFormat formatter = new SimpleDateFormat("dd MMM yyyy");
            String tempDate = formatter.format(date);

            if(order.getStatus() != null){
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(order.getStatus());
                // The colour follows case-insensitive substring tests in this order, and the first
                // match wins. "Payment SUCCESS" matches the first test, and a status containing
                // both "success" and "failed" also takes the first colour. A status matching none
                // of the tests gets the last colour.
                if(order.getStatus().toLowerCase().contains("success")){
                    holder.statusText.setTextColor(Color.parseColor("#15D300"));
                }else if(order.getStatus().toLowerCase().contains("failed")){
                    holder.statusText.setTextColor(Color.parseColor("#FE6D5D"));
                }else if(order.getStatus().toLowerCase().contains("pending")){
                    holder.statusText.setTextColor(Color.parseColor("#F5A623"));
                }else{
                    holder.statusText.setTextColor(Color.parseColor("#8B8B8B"));
                }
            }else{
                holder.statusText.setVisibility(View.GONE);
            }
            holder.dateText.setText(tempDate);
            // The click handlers capture this order, so a card reused for another row gets fresh
            // handlers on its next bind.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOrderDetail(order.getOrderId());
                    Analytics.trackButtonTap(context, "Order Detail");
                }
            });

            // Only the icon reflects whether a repeat message exists. The click listener below is
            // installed either way and forwards the message as it is.
            if(order.getRepeatMessage() != null && !order.getRepeatMessage().isEmpty() ){
                holder.repeatButton.setImageResource(R.drawable.repeat_order);
            }else{
                holder.repeatButton.setImageResource(R.drawable.repeat_order_off);
            }
            holder.repeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onRepeatOrder(order.getRepeatMessage());
                    Analytics.trackButtonTap(context, "Repeat Order");
                }
            });

            if(order.getDeliveryLocation() != null){
                holder.deliveryText.setText(order.getDeliveryLocation());
                holder.deliveryText.setVisibility(View.VISIBLE);
            }else{
                holder.deliveryText.setVisibility(View.GONE);
            }

            // Only the first item is summarised, quantity then name. For example, a first item
            // with quantity 2 and name "Tea" reads "Items : 2 Tea".
            if(order.getItems() != null && order.getItems().size() > 0){
                holder.itemsText.setVisibility(View.VISIBLE);
                holder.itemsText.setText("Items : " + order.getItems().get(0).getQuantity() + " " + order.getItems().get(0).getName());
            }else{
                holder.itemsText.setVisibility(View.GONE);
            }
            if(order.getHotelName() != null){
                holder.hotelNameText.setText(order.getHotelName());
                holder.hotelNameText.setVisibility(View.VISIBLE);
            }else{
                holder.hotelNameText.setVisibility(View.GONE);
            }

            // The duration line depends only on the check-in date; the check-out value is appended
            // as returned.
            if(order.getCheckInDate() != null){
                holder.stayDurationText.setText("Duration : " + order.getCheckInDate() + " - " + order.getCheckOutDate());
                holder.stayDurationText.setVisibility(View.VISIBLE);
            }else{
                holder.stayDurationText.setVisibility(View.GONE);
            }

            // uniqueId, otherParam1 and otherParam2 are shown verbatim, with no label prefix,
            // unlike most other lines.
            if(order.getUniqueId() != null){
                holder.uniqueIdText.setText(order.getUniqueId());
                holder.uniqueIdText.setVisibility(View.VISIBLE);

            }
            else
            {
                holder.uniqueIdText.setVisibility(View.GONE);

            }

            if(order.getOtherParam1() != null){
                holder.param1Text.setText(order.getOtherParam1());
                holder.param1Text.setVisibility(View.VISIBLE);

            }else{
                holder.param1Text.setVisibility(View.GONE);
            }

            if(order.getOtherParam2() != null) {
                holder.param2Text.setText(order.getOtherParam2());
                holder.param2Text.setVisibility(View.VISIBLE);

            }
            else{
                holder.param2Text.setVisibility(View.GONE);
            }

            if(order.getTheatre() != null) {
                holder.theatreText.setText("Theatre: " + order.getTheatre());
                holder.theatreText.setVisibility(View.VISIBLE);

            }
            else{
                holder.theatreText.setVisibility(View.GONE);
            }
            if(order.getMovie() != null) {
                holder.movieText.setText("Movie: " + order.getMovie());
                holder.movieText.setVisibility(View.VISIBLE);

            }
            else{
                holder.movieText.setVisibility(View.GONE);
            }

            if(order.getDeal() != null){
                holder.dealText.setText("Deal grabbed: "+order.getDeal());
                holder.dealText.setVisibility(View.VISIBLE);
            }
            else {
                holder.dealText.setVisibility(View.GONE);
            }

            if(order.getDealBy() != null){
                holder.dealByText.setText("Deal by: "+order.getDealBy());
                holder.dealByText.setVisibility(View.VISIBLE);
            }
            else {
                holder.dealByText.setVisibility(View.GONE);
            }



        }
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        bindOrder(holder,position);
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOrderViewHolder(parent,viewType);
    }


    /**
     * As a non-static inner class, each holder keeps a reference to its adapter. Each cast in the
     * constructor throws ClassCastException if the layout's view at that id has an incompatible
     * type.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder{

        private TextView titleText, amountText, amountSeparator,travelDateText, customerIdText, operatorText, journeyText, dateText, phoneText, cabTypeText;
        private NikiCustomTextView statusText, summaryIdText, deliveryText, itemsText;
        private NetworkImageView iconImage;
        private RelativeLayout itemLayout;
        private ImageView repeatButton;
        private NikiCustomTextView hotelNameText, stayDurationText;
        private NikiCustomTextView uniqueIdText;
        private NikiCustomTextView param1Text;
        private NikiCustomTextView param2Text;
        private NikiCustomTextView theatreText;
        private NikiCustomTextView movieText;
        private NikiCustomTextView dealText;
        private NikiCustomTextView dealByText;



        public OrderViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.orderTitle);
            amountText = (TextView) itemView.findViewById(R.id.orderAmount);
            amountSeparator = (TextView) itemView.findViewById(R.id.amountSeparator);
            customerIdText = (TextView) itemView.findViewById(R.id.customerId);
            operatorText = (TextView) itemView.findViewById(R.id.operator);
            travelDateText = (TextView) itemView.findViewById(R.id.travelDate);
            journeyText = (TextView) itemView.findViewById(R.id.journeyDetails);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.layoutItem);
            iconImage = (NetworkImageView) itemView.findViewById(R.id.icon);
            dateText = (TextView) itemView.findViewById(R.id.tvDate);
            statusText = (NikiCustomTextView) itemView.findViewById(R.id.status);
            summaryIdText = (NikiCustomTextView) itemView.findViewById(R.id.orderSummaryId);
            phoneText = (NikiCustomTextView) itemView.findViewById(R.id.phoneNumber);
            cabTypeText = (NikiCustomTextView) itemView.findViewById(R.id.cabType);
            repeatButton = (ImageView) itemView.findViewById(R.id.repeatOrder);
            deliveryText = (NikiCustomTextView) itemView.findViewById(R.id.deliverLocation);
            itemsText = (NikiCustomTextView) itemView.findViewById(R.id.orderItems);
            hotelNameText = (NikiCustomTextView) itemView.findViewById(R.id.hotelName);
            stayDurationText = (NikiCustomTextView) itemView.findViewById(R.id.hotelStayDuration);
            uniqueIdText = (NikiCustomTextView) itemView.findViewById(R.id.uniqueId);
            param1Text = (NikiCustomTextView) itemView.findViewById(R.id.param1);
            param2Text = (NikiCustomTextView) itemView.findViewById(R.id.param2);
            movieText = (NikiCustomTextView) itemView.findViewById(R.id.movie);
            theatreText = (NikiCustomTextView) itemView.findViewById(R.id.theatre);
            dealText = (NikiCustomTextView) itemView.findViewById(R.id.deal);
            dealByText = (NikiCustomTextView) itemView.findViewById(R.id.dealBy);


        }
    }

    /**
     * Callback for the two card actions: onRepeatOrder gets the order's repeat message, and
     * onOrderDetail gets its order ID.
     */
    public interface  OrderActionListener{
        void onRepeatOrder(String message);
        void onOrderDetail(String orderId);
    }

}
