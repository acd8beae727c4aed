/*
 * Shows a growing list of notifications, each as a row with a title, a message, an optional link
 * line and an optional remote image. Callers feed it through addNotifications and
 * clearNotifications, and both refresh the list view. getView reuses recycled rows through a view
 * holder stored in each row's tag, so the child views are looked up once per inflated row.
 */
package com.dalrinex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dalrinex.SdkInstance;
import com.dalrinex.R;
import com.dalrinex.models.Notification;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends BaseAdapter {

    private Context context;
    private List<Notification> notifications;
    private final LayoutInflater inflater;

    public NotificationAdapter(Context context){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        notifications=new ArrayList<>();
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return getNotification(position);
    }

    public Notification getNotification(int position){
        return notifications.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Appends to the current list rather than replacing it, so the same notification passed twice
     * shows twice.
     */
    public void addNotifications(List<Notification> notifications) {
        this.notifications.addAll(notifications);
        notifyDataSetChanged();
    }

    /**
     * Any exception from clearing or refreshing is printed and swallowed, so callers get no signal
     * of failure.
     */
    public void clearNotifications() {
        try {
            notifications.clear();
            notifyDataSetChanged();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        NotificationViewHolder holder;
        if(view == null){
            holder=new NotificationViewHolder();
            // Inflates against the parent with attachToRoot false, so the row's layout params are
            // resolved while the list view itself attaches the row.
            view = inflater.inflate(R.layout.niki_item_notification, viewGroup, false);

            holder.messageText = (NikiCustomTextView) view.findViewById(R.id.notificationText);
            holder.titleText = (NikiCustomTextView) view.findViewById(R.id.notificationTitle);
            holder.linkText = (NikiCustomTextView) view.findViewById(R.id.notificationLink);
            holder.imageView = (NetworkImageView) view.findViewById(R.id.notificationImage);

            view.setTag(holder);
        }else{
            holder = (NotificationViewHolder) view.getTag();
        }

        Notification notification = notifications.get(position);
        if(notification!=null){
            holder.messageText.setText(notification.getMessage());
            holder.titleText.setText(notification.getTitle());
            // The link and image views are each shown or hidden explicitly, because the row may be
            // a recycled one still showing another notification's link or image. Only null hides
            // them, so an empty URL still shows an empty link line.
            if(notification.getUrl() != null){
                holder.linkText.setText(notification.getUrl());
                holder.linkText.setVisibility(View.VISIBLE);
            }else{
                holder.linkText.setVisibility(View.GONE);
            }
            if(notification.getImage() != null){
                holder.imageView.setVisibility(View.VISIBLE);
                // The image URL is loaded through the SDK instance's shared image loader.
                holder.imageView.setImageUrl(notification.getImage(), SdkInstance.getInstance(context).getImageLoader(context));
            }else{
                holder.imageView.setVisibility(View.GONE);
            }

        }

        return view;
    }

    /**
     * Caches a row's child views. Three are found in the layout as NikiCustomTextView, but the
     * holder keeps them as plain TextView.
     */
    private static class NotificationViewHolder{
        protected TextView messageText;
        protected TextView titleText;
        protected TextView linkText;
        private NetworkImageView imageView;

    }
}
