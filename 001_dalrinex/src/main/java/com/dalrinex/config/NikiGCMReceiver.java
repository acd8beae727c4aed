/*
 * Handles incoming push broadcasts for a logged-in user. It copies the extras into a notification
 * model and may parse a richer chat Message from the "others" JSON. Depending on the session id
 * and on whether the chat screen is visible, it then saves the message through MessageDbService,
 * hands it to NikiPubnubClient, keeps it in NotificationRepository, or drops it, recording
 * reminder analytics along the way. Shown notifications go through showNotification, which either
 * posts a text notification at once or starts ImageDownloadTask, whose result reaches
 * showBigPictureNotification on the main thread. onReceive fills the shared instance fields that
 * both posting methods read, so it has to run before either of them.
 */
package com.dalrinex.config;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.dalrinex.R;
import com.dalrinex.SdkInstance;
import com.dalrinex.activities.ImproveYourExperienceActivity;
import com.dalrinex.activities.NikiChatBaseActivity;
import com.dalrinex.activities.NikiPastOrdersActivity;
import com.dalrinex.activities.NikiWebActivity;
import com.dalrinex.NikiPubnubClient;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Analytics;
import com.dalrinex.util.Preferences;
import com.dalrinex.models.Button;
import com.dalrinex.models.Item;
import com.dalrinex.models.Message;
import com.dalrinex.models.NotificationRepository;
import com.dalrinex.models.RecDetail;
import com.dalrinex.models.Recommendation;
import com.dalrinex.webservices.MessageDbService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields belong to the receiver instance and are rewritten by each onReceive call. The posting
 * methods and the image task read them afterwards instead of taking them as parameters.
 */
public class NikiGCMReceiver extends BroadcastReceiver {

    /**
     * Holds the last built notification; each posting method overwrites it just before passing it
     * to the manager.
     */
    Notification notification;
    /**
     * Set only after the login check passes, which is also the only way the posting paths can be
     * reached.
     */
    int smallIconResId;
    NotificationManager notificationManager;
    /**
     * The value of the notification_source extra. Only "niki", compared without regard to case, is
     * processed; any other value, or none, leaves the broadcast without effect.
     */
    String notificationSource;
    /**
     * The accent colour is read from resources at the start of every onReceive, before the login
     * check, and is applied to every posted notification.
     */
    int color;
    /**
     * The model built from the extras. showBigPictureNotification reads this field when the image
     * task finishes, not the reference that was passed to showNotification.
     */
    com.dalrinex.models.Notification receivedNotification;


    /**
     * Handles one push broadcast: it gates on login and source, fills the model, then routes by
     * session id, chat visibility and stored domain. Every exit, including the early returns, goes
     * through the finally block.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // A fresh model for each broadcast, so values from an earlier push cannot carry over into
        // this one through the field.
        receivedNotification = new com.dalrinex.models.Notification();
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the broadcast is handled. The finally
        // block releases it, which also covers the return statements inside the try.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GCMBroadCastListener");
        wl.acquire();
        // The fallback message id is the current time in milliseconds as a string. A msgId in the
        // others payload replaces it through parseMessage.
        String messageId = String.valueOf(System.currentTimeMillis());

        color = context.getResources().getColor(R.color.colorButtonBackground);
        try {

            // A broadcast with no extras throws here and ends in the outer catch, which prints it
            // before finally releases the lock.
            Logger.debug("Notification received", intent.getExtras().toString());

            // If the user is not logged in, nothing is stored, dispatched or shown.
            boolean isUserLoggedIn = Preferences.getInstance(context).getBoolean("is-niki-sdk-user-logged-in");

            if (!isUserLoggedIn) {
                return;
            }

            smallIconResId = R.drawable.notification_small;
            this.notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);


            Bundle extras = intent.getExtras();
            if (extras != null) {
                notificationSource = extras.getString("notification_source");
                if (null != notificationSource) {

                    // Only pushes whose source is niki, in any letter case, go on to the handling
                    // below.
                    if (notificationSource.equalsIgnoreCase("niki")) {

                        Logger.debug("Reminder", "Notification Received");

                        receivedNotification.setTitle(extras.getString("title"));
                        receivedNotification.setMessage(extras.getString("message"));
                        receivedNotification.setAction(extras.getString("action"));
                        receivedNotification.setImage(extras.getString("image"));
                        receivedNotification.setUrl(extras.getString("url"));
                        receivedNotification.setSessionId(extras.getString("sessionId"));
                        receivedNotification.setType(extras.getString("type"));
                        receivedNotification.setStatusCode(extras.getString("statusCode"));
                        receivedNotification.setDomain(extras.getString("chathead"));
                        // Every push starts out unread.
                        receivedNotification.setIsRead(false);

                        // A push that carries only mp_message still counts as a message: its text
                        // is used and the title is set to Niki, which replaces any title extra.
                        if (receivedNotification.getMessage() == null && extras.getString("mp_message") != null) {
                            receivedNotification.setMessage(extras.getString("mp_message"));
                            receivedNotification.setTitle("Niki");
                        }

                        if (receivedNotification != null) {

                            // If there is still no message text after the fallback, nothing is
                            // stored or shown. Pushes of type track-uninstall are dropped without
                            // a trace.
                            if (receivedNotification.getMessage() == null) {
                                return;
                            } else if (receivedNotification.getType() != null &&
                                    receivedNotification.getType().equalsIgnoreCase("track-uninstall")) {
                                return;
                            }


                            // msg stays null when others is absent or does not parse. The paths
                            // below then build the chat message from the notification text alone.
                            Message msg = null;
                            try {
                                String others = extras.getString("others");
                                if (others != null) {
                                    JSONObject othersJson = new JSONObject(others);
                                    msg = parseMessage(othersJson, messageId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // With a session id, the push is routed by chat visibility and stored
                            // domain. Without one, only welcome pushes become chat messages.
                            if (receivedNotification.getSessionId() != null) {

                                // Only the types iyereminder and autoreminder are tracked as
                                // received, and this happens before routing. Other types produce
                                // no reminder event.
                                if (receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("iyereminder"))
                                {
                                    Analytics.trackReminder(context, "Reminder received on app", "IYEReminder");
                                    Logger.debug("Reminder", "Reminder received on app, IYEReminder");
                                }else if(receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("autoreminder"))
                                {
                                    Analytics.trackReminder(context, "Reminder received on app", "AutoReminder");
                                    Logger.debug("Reminder", "Reminder received on app, IYEReminder");
                                }

                                // Flushing sends the queued analytics events right away rather
                                // than leaving them for a later batch.
                                SdkInstance.getMixpanel().flush();
                                Message message = new Message();

                                // The domain is read before this push can overwrite it, so the
                                // branch choice below uses the value stored by earlier pushes.
                                String domain = Preferences.getInstance(context).
                                        getString("niki-sdk-current-domain");

                                // Chat screen not visible: the push's session and domain (when
                                // given) become the current ones in Preferences, the message is
                                // saved for later, and a system notification is posted.
                                if (!NikiChatBaseActivity.isActivityVisible) {
                                    Preferences.getInstance(context).putString("session_id", receivedNotification.getSessionId());
                                    if (receivedNotification.getDomain() != null) {
                                        Preferences.getInstance(context).putString("niki-sdk-current-domain", receivedNotification.getDomain());
                                    }
                                    // The message starts from the notification text with type 0
                                    // and the timestamp id. When others parsed, its id, buttons,
                                    // recommendations, location, listicle, message type, items and
                                    // recommendation flag replace these defaults.
                                    message.setMessage(receivedNotification.getMessage());
                                    message.setMessageId(messageId);
                                    message.setSessionId(receivedNotification.getSessionId());
                                    message.setType(0);
                                    message.setTimeStamp(System.currentTimeMillis());
                                    if (msg != null) {
                                        message.setMessageId(msg.getMessageId());
                                        message.setButtonList(msg.getButtonList());
                                        message.setRecommendationList((msg.getRecommendationList()));
                                        message.setLongitude(msg.getLongitude());
                                        message.setLatitude(msg.getLatitude());
                                        message.setListicle(msg.getListicle());
                                        message.setMessageType(msg.getMessageType());
                                        message.setItemList(msg.getItemList());
                                        message.setIsRecommendation(msg.getIsRecommendation());
                                    }

                                    // Pushes with a url open a web page instead of the chat, so
                                    // only pushes without a url are written through
                                    // MessageDbService.
                                    if (receivedNotification.getUrl() == null) {
                                        Intent service = new Intent(context, MessageDbService.class);
                                        service.putExtra("message", message);
                                        context.startService(service);
                                    }

                                    // showNotification returns at once when the push has an image;
                                    // the picture notification is posted later from the download
                                    // task.
                                    showNotification(context, receivedNotification);

                                    if (receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("iyereminder"))
                                    {
                                        Analytics.trackReminder(context, "Reminder Pushed to chat and notification", "IYEReminder");
                                        Logger.debug("Reminder", "Reminder Pushed to chat and notification, IYEReminder");
                                    }else if(receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("autoreminder"))
                                    {
                                        Analytics.trackReminder(context, "Reminder Pushed to chat and notification", "AutoReminder");
                                        Logger.debug("Reminder", "Reminder Pushed to chat and notification, IYEReminder");
                                    }
                                    SdkInstance.getMixpanel().flush();
                                } else if (NikiChatBaseActivity.isActivityVisible && domain == null) {

                                    Preferences.getInstance(context).putString("session_id", receivedNotification.getSessionId());
                                    if (receivedNotification.getDomain() != null) {
                                        Preferences.getInstance(context).putString("niki-sdk-current-domain", receivedNotification.getDomain());
                                    }
                                    message.setMessage(receivedNotification.getMessage());
                                    message.setMessageId(messageId);
                                    message.setSessionId(receivedNotification.getSessionId());
                                    message.setType(0);
                                    message.setTimeStamp(System.currentTimeMillis());
                                    if (msg != null) {
                                        message.setMessageId(msg.getMessageId());
                                        message.setButtonList(msg.getButtonList());
                                        message.setRecommendationList((msg.getRecommendationList()));
                                        message.setLongitude(msg.getLongitude());
                                        message.setLatitude(msg.getLatitude());
                                        message.setListicle(msg.getListicle());
                                        message.setMessageType(msg.getMessageType());
                                        message.setItemList(msg.getItemList());
                                        message.setIsRecommendation(msg.getIsRecommendation());
                                        message.setTipText(msg.getTipText());
                                    }
                                    NikiPubnubClient.dispatchMessage(message, receivedNotification.getDomain());
                                    // The system notification is skipped while isChatActive is
                                    // true, since the message has just been dispatched to the
                                    // chat.
                                    if (!NikiChatBaseActivity.isChatActive) {
                                        showNotification(context, receivedNotification);
                                    }

                                    if (receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("iyereminder"))
                                    {
                                        Analytics.trackReminder(context, "Reminder pushed to chat no current session", "IYEReminder");
                                        Logger.debug("Reminder", "Reminder pushed to chat no current session, IYEReminder");
                                    }else if(receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("autoreminder"))
                                    {
                                        Analytics.trackReminder(context, "Reminder pushed to chat no current session", "AutoReminder");
                                        Logger.debug("Reminder", "Reminder pushed to chat no current session, IYEReminder");
                                    }
                                    SdkInstance.getMixpanel().flush();

                                } else if (NikiChatBaseActivity.isActivityVisible && domain != null) {

                                    if (receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("iyereminder"))
                                    {
                                        Analytics.trackReminder(context, "Reminder discarded due to current session", "IYEReminder");
                                        Logger.debug("Reminder", "Reminder discarded due to current session, IYEReminder");
                                    }else if(receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("autoreminder"))
                                    {
                                        Analytics.trackReminder(context, "Reminder discarded due to current session", "AutoReminder");
                                        Logger.debug("Reminder", "Reminder discarded due to current session, IYEReminder");
                                    }
                                    SdkInstance.getMixpanel().flush();
                                }
                            } else {
                                //session id is null
                                if (receivedNotification.getType() != null &&
                                        receivedNotification.getType().equalsIgnoreCase("welcome")) {
                                    // A welcome push without a session becomes a chat message
                                    // whose session id is null. If the chat is visible it is
                                    // dispatched live; otherwise it is saved (when it has no url)
                                    // and notified.
                                    Message message = new Message();
                                    message.setMessage(receivedNotification.getMessage());
                                    message.setMessageId(messageId);
                                    message.setSessionId(receivedNotification.getSessionId());
                                    message.setType(0);
                                    message.setTimeStamp(System.currentTimeMillis());
                                    if (msg != null) {
                                        message.setMessageId(msg.getMessageId());
                                        message.setButtonList(msg.getButtonList());
                                        message.setRecommendationList((msg.getRecommendationList()));
                                        message.setLongitude(msg.getLongitude());
                                        message.setLatitude(msg.getLatitude());
                                        message.setListicle(msg.getListicle());
                                        message.setMessageType(msg.getMessageType());
                                        message.setItemList(msg.getItemList());
                                        message.setIsRecommendation(msg.getIsRecommendation());
                                        message.setTipText(msg.getTipText());
                                    }

                                    if (NikiChatBaseActivity.isActivityVisible) {
                                        NikiPubnubClient.dispatchMessage(message, receivedNotification.getDomain());
                                    } else {
                                        if (receivedNotification.getUrl() == null) {
                                            Intent service = new Intent(context, MessageDbService.class);
                                            service.putExtra("message", message);
                                            context.startService(service);
                                        }
                                        showNotification(context, receivedNotification);
                                    }
                                } else {
                                    // Any other push without a session is kept in
                                    // NotificationRepository and shown as a system notification.
                                    NotificationRepository.insertOrUpdate(context, receivedNotification);
                                    showNotification(context, receivedNotification);
                                }
                            }
                        }
                        Logger.debug("GCMBroadCastListener", extras.toString());
                    }
                }
            }
        } catch (Exception e) {
            // Any Exception from the steps above is printed and swallowed, so none escapes
            // onReceive, and finally still releases the wake lock.
            e.printStackTrace();
        } finally {
            wl.release();
        }
    }

    /**
     * Downloads the push image off the main thread, then posts the big-picture notification with
     * it. If the download returns null, the notification is posted without a picture.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        Context context;
        String imageUrl;

        /**
         * The context and url are kept as fields because the task is started with execute() and no
         * arguments.
         */
        public ImageDownloadTask(Context context, String imageUrl) {
            this.context = context;
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // The varargs given to execute are ignored; the address always comes from the imageUrl
            // field.
            return downloadImage(strings);
        }

        protected Bitmap downloadImage(String... url) {
            try {
                // Any failure, such as a malformed URL, a network error or an unreadable stream,
                // is printed and gives null. decodeStream also returns null when the bytes are not
                // an image.
                URL myFileUrl = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) myFileUrl
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream is = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                return bitmap;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread after doInBackground, so the notification is built and
            // posted there. By this time onReceive has already returned and released its wake
            // lock.
            showDownloadedImage(result);
        }

        protected void showDownloadedImage(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            try {
                if (bitmap != null) {
                    showBigPictureNotification(context, bitmap);
                } else {
                    // The picture could not be had: the notification goes out with its text alone
                    showBigPictureNotification(context, null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the notification for a model. With an image it hands off to ImageDownloadTask and
     * returns at once. Otherwise it builds a big-text notification whose tap target depends on url
     * and action, and posts it under id 0, so each new text notification replaces the one before.
     */
    private void showNotification(Context context, com.dalrinex.models.Notification receivedNotification) {

        if (receivedNotification != null) {
            if (receivedNotification.getImage() != null) {
                new ImageDownloadTask(context, receivedNotification.getImage()).execute();
            } else {
                // A url takes priority over action: the tap opens NikiWebActivity with the url in
                // the url_string extra.
                if (receivedNotification.getUrl() != null) {
                    Intent actionIntent = new Intent(context, NikiWebActivity.class);
                    actionIntent.putExtra("url_string", receivedNotification.getUrl());
                    actionIntent.setAction(Intent.ACTION_MAIN);
                    actionIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    actionIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // PendingIntents are matched by intent without regard to extras, so
                    // FLAG_CANCEL_CURRENT drops the earlier one. This ensures the new url_string
                    // is delivered rather than the url from an earlier notification.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0
                            , actionIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    notification = new NotificationCompat.Builder(context)
                            .setSmallIcon(smallIconResId)
                            .setTicker("Notification")
                            .setColor(color)
                            .setContentTitle(receivedNotification.getTitle())
                            .setContentText(receivedNotification.getMessage())
                            .setContentIntent(pendingIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(receivedNotification.getMessage()))
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                            .setAutoCancel(true)
                            .build();
                    notificationManager.notify(0, notification);
                } else {
                    // The action chooses the screen: iye opens ImproveYourExperienceActivity,
                    // myOrders opens NikiPastOrdersActivity, and anything else, including null,
                    // opens the chat. Case is ignored in both comparisons.
                    Intent actionIntent = null;
                    if (receivedNotification.getAction() != null
                            && receivedNotification.getAction().equalsIgnoreCase("iye")) {
                        actionIntent = new Intent(context, ImproveYourExperienceActivity.class);
                    } else if (receivedNotification.getAction() != null
                            && receivedNotification.getAction().equalsIgnoreCase("myOrders")) {
                        actionIntent = new Intent(context, NikiPastOrdersActivity.class);
                    } else {
                        actionIntent = new Intent(context, NikiChatBaseActivity.class);
                    }
                    actionIntent.setAction(Intent.ACTION_MAIN);
                    actionIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // REORDER_TO_FRONT brings an existing instance of the screen forward instead
                    // of stacking a new one, and SINGLE_TOP reuses it when it is already on top.
                    actionIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0
                            , actionIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    notification = new NotificationCompat.Builder(context)
                            .setSmallIcon(smallIconResId)
                            .setTicker("Notification")
                            .setContentTitle(receivedNotification.getTitle())
                            .setContentText(receivedNotification.getMessage())
                            .setContentIntent(pendingIntent)
                            .setColor(color)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(receivedNotification.getMessage()))
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                            .setAutoCancel(true)
                            .build();
                    // The same id 0 as the url branch, so a web notification and a screen
                    // notification also replace each other.
                    notificationManager.notify(0, notification);
                }
            }

        }
    }


    /**
     * Posts a big-picture notification built from the receivedNotification field rather than a
     * parameter, so it reflects the model held when the download finishes. A tap opens
     * ImproveYourExperienceActivity for action iye and the chat for anything else; url and
     * myOrders are not looked at here.
     */
    private void showBigPictureNotification(Context context, Bitmap bitmap) {

        PendingIntent pendingIntent = null;

        Intent notificationIntent = null;
        if (receivedNotification.getAction() != null
                && receivedNotification.getAction().equalsIgnoreCase("iye")) {
            notificationIntent = new Intent(context,
                    ImproveYourExperienceActivity.class);
        } else {
            notificationIntent = new Intent(context,
                    NikiChatBaseActivity.class);
        }

        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and only refreshes its
        // extras, and this intent carries no extras.
        pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        // A null bitmap leaves the picture area empty while the title and summary text still show.
        bigPictureStyle.bigPicture(bitmap);
        // With no message text, the summary is left unset rather than set to null.
        if (receivedNotification.getMessage() != null) {
            bigPictureStyle.setSummaryText(receivedNotification.getMessage());
        }

        notification = new NotificationCompat.Builder(context)
                .setContentTitle(receivedNotification.getTitle())
                .setContentText(receivedNotification.getMessage())
                .setTicker("Notification!")
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(smallIconResId)
                .setAutoCancel(true)
                .setStyle(bigPictureStyle)
                .setPriority(100)
                .setColor(color)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(pendingIntent)
                .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Id 121 keeps picture notifications apart from text ones under id 0, so one of each can
        // show at the same time. A newer picture notification replaces the older one.
        notificationManager.notify(121, notification);

    }


    /**
     * Turns the others JSON into a Message: id, category, recommendation flag, listicle, tip,
     * recommendation cards with details and buttons, top-level buttons with an optional location,
     * and items. It returns null for null input or for any exception, so a single malformed field
     * discards the whole result. Every child record is keyed to the resolved id so it links back
     * to the message.
     */
    private Message parseMessage(JSONObject jsonObject, String id) {
        Message message = null;
        try {
            if (jsonObject == null)
                return message;

            message = new Message();
            message.setTimeStamp(System.currentTimeMillis());

            JSONArray jsonArray = null;

            if (jsonObject != null) {
                if (jsonObject.has("msgId")) {
                    // A payload msgId replaces the caller's timestamp id. That replaced value is
                    // what every recommendation, button and item below is keyed to.
                    id = jsonObject.getString("msgId");

                }

                message.setMessageId(id);

                // Category is read before the recommendation flag because the message type chosen
                // for a recommendation depends on it.
                if (jsonObject.has("category")) {
                    message.setCategory((jsonObject.getString("category")));
                }

                if (jsonObject.has("isRecommendation")) {
                    boolean isRecommendation = jsonObject.getBoolean("isRecommendation");
                    message.setIsRecommendation(isRecommendation);
                    // Message type codes: 3 for a hotel recommendation, 1 for any other
                    // recommendation. A false flag leaves the type unset.
                    if (isRecommendation) {
                        if (message.getCategory() != null
                                && message.getCategory().equalsIgnoreCase("hotel")) {
                            message.setMessageType(3);
                        } else
                            message.setMessageType(1);
                    }
                }


                if (jsonObject.has("listicle")) {
                    message.setListicle((jsonObject.getString("listicle")));
                    // The listicle is applied after the recommendation rule, so it takes
                    // precedence. For example, isRecommendation true with category hotel plus a
                    // listicle ends as type 2, not 3.
                    message.setMessageType(2);
                }


                if (jsonObject.has("tip")) {
                    message.setTipText(jsonObject.getString("tip"));
                }

                if (jsonObject.has("recommendations")) {
                    jsonArray = jsonObject.getJSONArray("recommendations");
                    Recommendation recommendation;
                    RecDetail recDetail;
                    List<Recommendation> recommendationList = new ArrayList<>();
                    if (jsonArray != null && jsonArray.length() > 0) {
                        int recLength = jsonArray.length();
                        JSONObject jsonRecObject;
                        for (int i = 0; i < recLength; i++) {
                            recommendation = new Recommendation();
                            recommendation.setMessageId(id);
                            // The recId is the message id with the index appended as text. For
                            // message id m7, three cards get m70, m71 and m72.
                            recommendation.setRecId(id + i);
                            List<RecDetail> recDetailList = new ArrayList<>();
                            jsonRecObject = jsonArray.getJSONObject(i);
                            if (jsonRecObject != null) {
                                // Keys header and title fill the card. Every other key except
                                // buttons becomes a detail line of the form key, colon, two
                                // spaces, value; for example, price with 250 gives "price:  250".
                                Iterator<String> keys = jsonRecObject.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    try {
                                        if (key.equalsIgnoreCase("header")) {
                                            recommendation.setHeader(jsonRecObject.getString(key));
                                        } else if (key.equalsIgnoreCase("title")) {
                                            recommendation.setTitle(jsonRecObject.getString(key));
                                        } else if (!key.equalsIgnoreCase("buttons")) {
                                            // buttons are parsed separately below
                                            recDetail = new RecDetail();
                                            // Detail rows are keyed to the message id, not to the
                                            // card's indexed recId.
                                            recDetail.setRecId(id);
                                            recDetail.setDetail(key + ":  " + jsonRecObject.get(key));
                                            recDetailList.add(recDetail);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                recommendation.setRecDetailList(recDetailList);

                                // Card buttons take both their message id and rec id from the
                                // message id. A missing value, action, meta or isExpirable is
                                // simply left unset.
                                if (jsonRecObject.has("buttons")) {
                                    List<Button> buttonList = new ArrayList<>();
                                    Button button;
                                    JSONObject jsonBtnObject;
                                    JSONArray jsonBtnArray = jsonRecObject.getJSONArray("buttons");
                                    if (jsonBtnArray != null && jsonBtnArray.length() > 0) {
                                        int btnLength = jsonBtnArray.length();
                                        for (int j = 0; j < btnLength; j++) {
                                            button = new Button();
                                            button.setMessageId(id);
                                            button.setRecId(id);
                                            jsonBtnObject = jsonBtnArray.getJSONObject(j);
                                            if (jsonBtnObject.has("value")) {
                                                button.setValue(jsonBtnObject.getString("value"));
                                            }
                                            if (jsonBtnObject.has("action")) {
                                                button.setAction(jsonBtnObject.getString("action"));
                                            }
                                            if (jsonBtnObject.has("meta")) {
                                                button.setMeta(jsonBtnObject.getString("meta"));
                                            }
                                            if (jsonBtnObject.has("isExpirable")) {
                                                button.setIsExpirable(jsonBtnObject
                                                        .getBoolean("isExpirable"));
                                            }
                                            buttonList.add(button);
                                        }
                                    }
                                    recommendation.setButtonList(buttonList);
                                }
                            }
                            recommendationList.add(recommendation);
                        }
                    }
                    message.setRecommendationList(recommendationList);
                }
                // Top-level buttons are keyed the same way as card buttons and may also carry a
                // location for the whole message.
                if (jsonObject.has("buttons")) {
                    jsonArray = jsonObject.getJSONArray("buttons");
                    Button button;
                    JSONObject jsonBtnObject;
                    List<Button> buttonList = new ArrayList<>();
                    if (jsonArray != null && jsonArray.length() > 0) {
                        int btnLength = jsonArray.length();
                        for (int i = 0; i < btnLength; i++) {
                            button = new Button();
                            button.setMessageId(id);
                            button.setRecId(id);
                            jsonBtnObject = jsonArray.getJSONObject(i);
                            if (jsonBtnObject.has("value")) {
                                button.setValue(jsonBtnObject.getString("value"));
                            }
                            if (jsonBtnObject.has("action")) {
                                button.setAction((jsonBtnObject.getString("action")));
                            }
                            if (jsonBtnObject.has("meta")) {
                                button.setMeta((jsonBtnObject.getString("meta")));
                            }
                            if (jsonBtnObject.has("isExpirable")) {
                                button.setIsExpirable(jsonBtnObject
                                        .getBoolean("isExpirable"));
                            }
                            // A location object sets the message's coordinates only when the
                            // latitude is not blank, and with several located buttons the last one
                            // wins. A non-numeric latitude or longitude throws, and the outer
                            // catch then nulls the whole message.
                            if (jsonBtnObject.has("location")) {
                                JSONObject jsonLocObject = jsonBtnObject.getJSONObject("location");
                                if (jsonLocObject != null) {
                                    if (jsonLocObject.getString("latitude") != null && !jsonLocObject.getString("latitude").trim().isEmpty()) {
                                        message.setLatitude(Double.parseDouble(jsonLocObject.getString("latitude")));
                                        message.setLongitude(Double.parseDouble(jsonLocObject.getString("longitude")));
                                    }
                                }
                            }
                            buttonList.add(button);
                        }
                    }
                    message.setButtonList(buttonList);
                }
                if (jsonObject.has("items")) {
                    JSONObject jsonItemObject = null;
                    JSONArray jsonObjectArray;
                    // Items are read as a string and parsed again, so both a JSON array and a
                    // string holding array text are accepted. Each element needs name and
                    // quantity, or the whole parse fails.
                    jsonObjectArray = new JSONArray(jsonObject.getString("items"));
                    List<Item> itemList = new ArrayList<>();
                    Item item;
                    for (int i = 0; i < jsonObjectArray.length(); i++) {
                        item = new Item();
                        jsonItemObject = new JSONObject(jsonObjectArray.getString(i));
                        item.setName(jsonItemObject.getString("name"));
                        item.setQuantity(jsonItemObject.getString("quantity"));
                        item.setMessageId(id);
                        itemList.add(item);
                    }
                    // With exactly one item, a placeholder named item with quantity 0 is added.
                    // One parsed item gives a list of two, while zero or two items are left as
                    // they are.
                    if (jsonObjectArray.length() == 1) {
                        item = new Item();
                        item.setName("item");
                        item.setMessageId(id);
                        item.setQuantity("0");
                        itemList.add(item);
                    }
                    message.setItemList(itemList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returning null makes onReceive fall back to the plain notification text for every
            // path that copies from msg.
            return null;
        }
        return message;
    }
}
