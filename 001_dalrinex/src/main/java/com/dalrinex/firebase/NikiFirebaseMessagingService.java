/*
 * Turns Firebase data messages into chat messages and system notifications for a logged-in SDK
 * user, and handles only payloads whose notification_source is "niki". onMessageReceived copies
 * the payload into the receivedNotification field and parses the optional "others" JSON with
 * parseMessage. It then branches on session id, type and chat-screen visibility to persist the
 * message through MessageDbService, hand it to the live chat through NikiPubnubClient, post a
 * notification, record it in NotificationRepository, or only log analytics. showNotification
 * chooses an image, web-link or action-routed notification; the image path downloads on an
 * AsyncTask whose result reaches showBigPictureNotification. The display methods read the shared
 * fields rather than parameters, so onMessageReceived must set them first.
 */
package com.dalrinex.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalrinex.SdkInstance;
import com.dalrinex.NikiPubnubClient;
import com.dalrinex.R;
import com.dalrinex.activities.ImproveYourExperienceActivity;
import com.dalrinex.activities.NikiChatBaseActivity;
import com.dalrinex.activities.NikiPastOrdersActivity;
import com.dalrinex.activities.NikiWebActivity;
import com.dalrinex.models.Button;
import com.dalrinex.models.Item;
import com.dalrinex.models.Message;
import com.dalrinex.models.NotificationRepository;
import com.dalrinex.models.RecDetail;
import com.dalrinex.models.Recommendation;
import com.dalrinex.util.Analytics;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;
import com.dalrinex.webservices.MessageDbService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NikiFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = NikiFirebaseMessagingService.class.getSimpleName();
    /**
     * The fields from here down are overwritten on every incoming message. A still-running
     * ImageDownloadTask reads whatever values they hold when it finishes, not the values present
     * when it started.
     */
    NotificationManager notificationManager;
    /**
     * Holds the last built system notification; showNotification's parameter of the same name
     * shadows it, which is why that method writes this.notification explicitly.
     */
    Notification notification;
    com.dalrinex.models.Notification receivedNotification;
    /**
     * Processing continues only when this equals "niki", ignoring case; any other value, or a
     * missing key, drops the message without storing or showing anything.
     */
    String notificationSource;
    /**
     * Resolved before the login check, so it is set even for messages that are then dropped; every
     * notification builder below uses it as the accent colour.
     */
    int color;
    /**
     * Assigned only once the login check passes, and read by all three notification builders.
     */
    int smallIconResId;

    /**
     * Entry point for each Firebase message; every exception is caught and printed, so a bad
     * payload never propagates out of the service.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // This millisecond timestamp becomes the notification model's id and later the
            // "notificationId" extra in the chat intent; two messages arriving in the same
            // millisecond share it.
            Long notificationId = System.currentTimeMillis();

            Log.d(TAG, "From: " + remoteMessage.getFrom());

            // Messages with an empty data map are ignored entirely: no model is filled, no wake
            // lock is taken and nothing is shown.
            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());
                receivedNotification = new com.dalrinex.models.Notification();
                receivedNotification.setId(notificationId);
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the message is handled; the
                // timed acquire below releases on its own after 10 * 60 * 1000 = 600,000 ms, which
                // is ten minutes.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                wl.acquire(10 * 60 * 1000L);
                // This is the default message id. parseMessage replaces it with "msgId" when the
                // others JSON carries one, and that id then stamps the message, its buttons,
                // recommendations and items.
                String messageId = String.valueOf(System.currentTimeMillis());
                color = getResources().getColor(R.color.colorButtonBackground);
                try {
                    // Notifications are only handled for a logged-in SDK user
                    if (!Preferences.getInstance(NikiFirebaseMessagingService.this).getBoolean(
                            "is-niki-sdk-user-logged-in")) {
                        // Returning here leaves the message unstored and unshown; the outer catch
                        // blocks are not involved.
                        return;
                    }
                    smallIconResId = R.drawable.notification_small;
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
                        notificationSource = remoteMessage.getData().get("notification_source");
                        // The comparison ignores case, so "Niki" and "NIKI" pass as well.
                        if (null != notificationSource && notificationSource.equalsIgnoreCase("niki")) {
                            Logger.debug("Reminder", "Notification Received");
                            // Each value is copied raw from the data map, so a missing key leaves
                            // null in the model. The domain comes from the "chathead" key, not a
                            // key named domain.
                            receivedNotification.setTitle(remoteMessage.getData().get("title"));
                            receivedNotification.setMessage(remoteMessage.getData().get("message"));
                            receivedNotification.setAction(remoteMessage.getData().get("action"));
                            receivedNotification.setImage(remoteMessage.getData().get("image"));
                            receivedNotification.setUrl(remoteMessage.getData().get("url"));
                            receivedNotification.setSessionId(remoteMessage.getData().get("sessionId"));
                            receivedNotification.setType(remoteMessage.getData().get("type"));
                            receivedNotification.setStatusCode(remoteMessage.getData().get("statusCode"));
                            receivedNotification.setDomain(remoteMessage.getData().get("chathead"));
                            receivedNotification.setIsRead(false);
                            receivedNotification.setNotificationTime(System.currentTimeMillis());
                            receivedNotification.setActionTaken(false);
                            try {
                                // A missing offerValidity leaves the model's default. A
                                // non-numeric value such as "abc" makes parseLong throw, and the
                                // local catch lets the rest of the handling go on.
                                String offerValidity = remoteMessage.getData().get("offerValidity");
                                if (offerValidity!=null) {
                                    receivedNotification.setOfferValidity(Long.parseLong(offerValidity));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Fallback for payloads that carry "mp_message" instead of "message":
                            // its text is used and the title is forced to "Niki", overriding any
                            // "title" key.
                            if (receivedNotification.getMessage() == null && remoteMessage.getData().get("mp_message") != null) {
                                receivedNotification.setMessage(remoteMessage.getData().get("mp_message"));
                                receivedNotification.setTitle("Niki");
                            }
                            if (receivedNotification != null) {
                                // A message with no text, or of type "track-uninstall" (any case),
                                // ends here with no storage, notification or analytics event.
                                if (null == receivedNotification.getMessage()
                                        || (receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("track-uninstall"))) {
                                    return;
                                }
                                Message otherMessage = null;
                                // Malformed "others" JSON is caught here and leaves otherMessage
                                // null. Parsing also sets the ticket id on receivedNotification,
                                // and the chat intent built later in showNotification reads that
                                // id.
                                try {
                                    String others = remoteMessage.getData().get("others");
                                    if (others != null) {
                                        otherMessage = parseMessage(new JSONObject(others), messageId);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // A session id selects the reminder and chat flow. Without one,
                                // only the "welcome" type gets a chat message; every other type is
                                // just recorded and shown.
                                if (receivedNotification.getSessionId() != null) {
                                    if (receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("iyereminder")) {
                                        Analytics.trackReminder(this, "Reminder received on app", "IYEReminder");
                                        Logger.debug("Reminder", "Reminder received on app, IYEReminder");
                                    } else if (receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("autoreminder")) {
                                        Analytics.trackReminder(this, "Reminder received on app", "AutoReminder");
                                        Logger.debug("Reminder", "Reminder received on app, IYEReminder");
                                    }
                                    // Flushes the Mixpanel queue right away so the reminder event
                                    // is sent even though the service may stop soon after.
                                    SdkInstance.getMixpanel().flush();
                                    Message message = new Message();
                                    // The domain is read before this message can overwrite it
                                    // below, so the visibility branches compare against the domain
                                    // held before this message arrived.
                                    String domain = Preferences.getInstance(NikiFirebaseMessagingService.this).getString("niki-sdk-current-domain");
                                    // The three branches cover chat screen hidden, visible with no
                                    // stored domain, and visible with a domain; the last only logs
                                    // that the reminder was discarded.
                                    if (!NikiChatBaseActivity.isActivityVisible) {
                                        // Storing the session id, and the domain when present,
                                        // makes the chat opened from the notification continue
                                        // that session.
                                        Preferences.getInstance(NikiFirebaseMessagingService.this).putString("session_id", receivedNotification.getSessionId());

                                        if (receivedNotification.getDomain() != null) {
                                            Preferences.getInstance(NikiFirebaseMessagingService.this).putString("niki-sdk-current-domain", receivedNotification.getDomain());
                                        }

                                        message.setMessage(receivedNotification.getMessage());
                                        message.setMessageId(messageId);
                                        message.setSessionId(receivedNotification.getSessionId());
                                        message.setType(0);
                                        long timeStamp = System.currentTimeMillis();
                                        message.setTimeStamp(timeStamp);
                                        if (otherMessage != null) {
                                            // The parsed id is either the payload's "msgId" or the
                                            // same messageId passed into parseMessage, so this
                                            // replaces the value set three lines up only when
                                            // "msgId" was present.
                                            message.setMessageId(otherMessage.getMessageId());
                                            message.setButtonList(otherMessage.getButtonList());
                                            message.setRecommendationList(otherMessage.getRecommendationList());
                                            message.setLongitude(otherMessage.getLongitude());
                                            message.setLatitude(otherMessage.getLatitude());
                                            message.setListicle(otherMessage.getListicle());
                                            message.setMessageType(otherMessage.getMessageType());
                                            message.setItemList(otherMessage.getItemList());
                                            message.setIsRecommendation(otherMessage.getIsRecommendation());
                                            message.setListicleCount(otherMessage.getListicleCount());
                                        }
                                        // Messages behind a web link are not written to chat
                                        // history; only link-less messages go to MessageDbService
                                        // for storage.
                                        if (receivedNotification.getUrl() == null) {
                                            Intent messageIntent = new Intent(this, MessageDbService.class);
                                            messageIntent.putExtra("message", message);
                                            startService(messageIntent);
                                        }
                                        showNotification(this, receivedNotification);
                                        if (receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("iyereminder")) {
                                            Analytics.trackReminder(this, "Reminder Pushed to chat and notification", "IYEReminder");
                                            Logger.debug("Reminder", "Reminder Pushed to chat and notification, IYEReminder");
                                        } else if (receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("autoreminder")) {
                                            Analytics.trackReminder(this, "Reminder Pushed to chat and notification", "AutoReminder");
                                            Logger.debug("Reminder", "Reminder Pushed to chat and notification, IYEReminder");
                                        }
                                        SdkInstance.getMixpanel().flush();

                                        // Records the notification in the repository; of the
                                        // session-id branches, only this one does so.
                                        NotificationRepository.insertOrUpdate(this, receivedNotification);
                                    } else if (NikiChatBaseActivity.isActivityVisible && domain == null) {
                                        Preferences.getInstance(NikiFirebaseMessagingService.this).putString("session_id", receivedNotification.getSessionId());

                                        if (receivedNotification.getDomain() != null) {
                                            Preferences.getInstance(NikiFirebaseMessagingService.this).putString("niki-sdk-current-domain", receivedNotification.getDomain());
                                        }

                                        message.setMessage(receivedNotification.getMessage());
                                        message.setMessageId(messageId);
                                        message.setSessionId(receivedNotification.getSessionId());
                                        message.setType(0);
                                        long timeStamp = System.currentTimeMillis();
                                        message.setTimeStamp(timeStamp);
                                        if (otherMessage != null) {
                                            message.setMessageId(otherMessage.getMessageId());
                                            message.setButtonList(otherMessage.getButtonList());
                                            message.setRecommendationList(otherMessage.getRecommendationList());
                                            message.setLongitude(otherMessage.getLongitude());
                                            message.setLatitude(otherMessage.getLatitude());
                                            message.setListicle(otherMessage.getListicle());
                                            message.setMessageType(otherMessage.getMessageType());
                                            message.setItemList(otherMessage.getItemList());
                                            message.setIsRecommendation(otherMessage.getIsRecommendation());
                                            message.setListicleCount(otherMessage.getListicleCount());
                                            // Unlike the hidden-screen branch above, this branch
                                            // copies the tip text from the parsed payload.
                                            message.setTipText(otherMessage.getTipText());
                                        }
                                        // The message goes straight to the open chat screen,
                                        // tagged with the notification's domain, which may be null
                                        // when no "chathead" key was sent.
                                        NikiPubnubClient.dispatchMessage(message, receivedNotification.getDomain());
                                        // A system notification is added only when the chat screen
                                        // is not the active one, even though the activity is
                                        // visible.
                                        if (!NikiChatBaseActivity.isChatActive)
                                            showNotification(this, receivedNotification);
                                        if (receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("iyereminder")) {
                                            Analytics.trackReminder(this, "Reminder pushed to chat no current session", "IYEReminder");
                                            Logger.debug("Reminder", "Reminder pushed to chat no current session, IYEReminder");
                                        } else if (receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("autoreminder")) {
                                            Analytics.trackReminder(this, "Reminder pushed to chat no current session", "AutoReminder");
                                            Logger.debug("Reminder", "Reminder pushed to chat no current session, IYEReminder");
                                        }
                                        SdkInstance.getMixpanel().flush();
                                    } else if (NikiChatBaseActivity.isActivityVisible && domain != null) {
                                        if (receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("iyereminder")) {
                                            Analytics.trackReminder(this, "Reminder discarded due to current session", "IYEReminder");
                                            Logger.debug("Reminder", "Reminder discarded due to current session, IYEReminder");
                                        } else if (receivedNotification.getType() != null && receivedNotification.getType().equalsIgnoreCase("autoreminder")) {
                                            Analytics.trackReminder(this, "Reminder discarded due to current session", "AutoReminder");
                                            Logger.debug("Reminder", "Reminder discarded due to current session, IYEReminder");
                                        }
                                        SdkInstance.getMixpanel().flush();
                                    }
                                } else if ((receivedNotification.getType() != null) && receivedNotification.getType().equalsIgnoreCase("welcome")) {
                                    Message message = new Message();
                                    message.setMessage(receivedNotification.getMessage());
                                    message.setMessageId(messageId);
                                    message.setSessionId(receivedNotification.getSessionId());
                                    message.setType(0);
                                    long timeStamp = System.currentTimeMillis();
                                    message.setTimeStamp(timeStamp);
                                    if (otherMessage != null) {
                                        message.setMessageId(otherMessage.getMessageId());
                                        message.setButtonList(otherMessage.getButtonList());
                                        message.setRecommendationList(otherMessage.getRecommendationList());
                                        message.setLongitude(otherMessage.getLongitude());
                                        message.setLatitude(otherMessage.getLatitude());
                                        message.setListicle(otherMessage.getListicle());
                                        message.setMessageType(otherMessage.getMessageType());
                                        message.setItemList(otherMessage.getItemList());
                                        message.setIsRecommendation(otherMessage.getIsRecommendation());
                                        message.setTipText(otherMessage.getTipText());
                                        message.setListicleCount(otherMessage.getListicleCount());
                                    }
                                    // On a visible chat screen the welcome text is dispatched live
                                    // with no system notification; otherwise it is persisted
                                    // (unless it carries a url) and notified.
                                    if (NikiChatBaseActivity.isActivityVisible) {
                                        NikiPubnubClient.dispatchMessage(message, receivedNotification.getDomain());
                                    } else {
                                        if (receivedNotification.getUrl() == null) {
                                            Intent messageIntent = new Intent(this, MessageDbService.class);
                                            messageIntent.putExtra("message", message);
                                            startService(messageIntent);
                                        }
                                        showNotification(this, receivedNotification);
                                    }
                                } else {
                                    // Other types without a session id skip chat storage and are
                                    // only recorded in the repository and shown.
                                    NotificationRepository.insertOrUpdate(this, receivedNotification);
                                    showNotification(this, receivedNotification);
                                }
                            }

                            Logger.debug(TAG, remoteMessage.getData().toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The paths take precedence in a fixed order: an image wins over a url, and a url wins over
     * the action. The image path returns at once, and its notification is posted later on the main
     * thread once the download ends.
     */
    private void showNotification(Context context, com.dalrinex.models.Notification notification) {
        Intent actionIntent;
        PendingIntent pendingIntent;

        if (notification != null) {
            if (notification.getImage() != null) {
                // The URL goes in through the constructor; execute() passes no parameters and
                // downloadImage ignores the varargs.
                new ImageDownloadTask(context, notification.getImage()).execute();
            } else if (notification.getUrl() != null) {
                // A link notification opens NikiWebActivity with the url in "url_string".
                // SINGLE_TOP with REORDER_TO_FRONT reuses a running instance instead of stacking a
                // new one.
                Intent intent = new Intent(context, NikiWebActivity.class);
                intent.putExtra("url_string", notification.getUrl());
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // With request code 0 and FLAG_CANCEL_CURRENT, a matching earlier pending intent
                // is cancelled and replaced, so the tap delivers this message's extras.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                // BigTextStyle shows the full message when the notification is expanded; the large
                // icon is decoded from the launcher drawable on every call.
                NotificationCompat.Builder n = new NotificationCompat.Builder(context)
                        .setSmallIcon(smallIconResId)
                        .setTicker("Notification")
                        .setColor(color)
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getMessage())
                        .setContentIntent(pIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getMessage()))
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                        .setAutoCancel(true);
                this.notification = n.build();

                // Id 0 makes a new link or text notification replace the previous one instead of
                // adding a second entry.
                notificationManager.notify(0, this.notification);
            } else {
                // Routing by action, ignoring case: "iye" opens ImproveYourExperienceActivity,
                // "myOrders" opens NikiPastOrdersActivity, and anything else, null included, opens
                // the chat.
                if (null != notification.getAction() && notification.getAction().equalsIgnoreCase("iye"))
                    actionIntent = new Intent(context, ImproveYourExperienceActivity.class);
                else if ((notification.getAction() != null && notification.getAction().equalsIgnoreCase("myOrders")))
                    actionIntent = new Intent(context, NikiPastOrdersActivity.class);
                else {
                    // The chat activity receives the "source" flag, the raw action, the model id
                    // from the receive time and the ticket id that parseMessage took from
                    // "ticket_id"; the other two targets get no extras.
                    actionIntent = new Intent(context, NikiChatBaseActivity.class);
                    actionIntent.putExtra("source", true);
                    actionIntent.putExtra("action",notification.getAction());
                    actionIntent.putExtra("notificationId",notification.getId());
                    actionIntent.putExtra("ticketId",notification.getTicketId());
                }
                // The MAIN action with the LAUNCHER category, plus the reorder flags, brings an
                // existing task to the front when the notification is tapped.
                actionIntent.setAction(Intent.ACTION_MAIN);
                actionIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                actionIntent.addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Shares request code 0 and the cancel-current behaviour with the link path above.
                pendingIntent = PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(smallIconResId).setTicker("Notification")
                        .setContentTitle(notification.getTitle()).setContentText(notification.getMessage())
                        .setContentIntent(pendingIntent).setColor(color)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getMessage()))
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                        .setAutoCancel(true);
                this.notification = nBuilder.build();
                // Same id 0 as the link path, so a text notification and a link notification
                // replace each other.
                notificationManager.notify(0, this.notification);
            }
        }

    }

    /**
     * The big-picture notification reads receivedNotification from the field rather than a
     * parameter. It routes only "iye" to its own screen, so a "myOrders" action opens the chat
     * here.
     */
    private void showBigPictureNotification(Context context, Bitmap bitmap) {

        Intent notificationIntent;
        if (null != receivedNotification.getAction() && receivedNotification.getAction().equalsIgnoreCase("iye"))
            notificationIntent = new Intent(context, ImproveYourExperienceActivity.class);
        else {
            notificationIntent = new Intent(context, NikiChatBaseActivity.class);
            notificationIntent.putExtra("source", true);
            notificationIntent.putExtra("action",receivedNotification.getAction());
            notificationIntent.putExtra("notificationId",receivedNotification.getId());
        }
        // FLAG_UPDATE_CURRENT keeps an existing matching pending intent but replaces its extras
        // with this notification's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // When the bitmap is null, the expanded view has no picture and the summary text carries
        // the message.
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                .bigPicture(bitmap);

        if (null != receivedNotification.getMessage())
            bigPictureStyle.setSummaryText(receivedNotification.getMessage());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(receivedNotification.getTitle())
                .setContentText(receivedNotification.getMessage())
                .setTicker("Notification!")
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(smallIconResId)
                .setAutoCancel(true)
                .setStyle(bigPictureStyle)
                .setPriority(100).setColor(color)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(pendingIntent);

        notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Id 121 is separate from the id 0 used by showNotification, so an image notification does
        // not replace a text or link one, and the two can be shown side by side.
        notificationManager.notify(121, notification);

    }

    /**
     * The download runs on a worker thread in doInBackground; onPostExecute then runs on the main
     * thread and posts the notification.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        Context context;
        String imageUrl;

        public ImageDownloadTask(Context context, String imageUrl) {
            this.context = context;
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(String... param) {
            // The varargs are passed through, but downloadImage fetches only the imageUrl field
            // given to the constructor.
            return downloadImage(param);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            showDownloadedImage(bitmap);
        }

        /**
         * Opens an HTTP connection and decodes the response body into a bitmap. Any exception
         * returns null, and decodeStream also yields null when the body is not a decodable image.
         */
        protected Bitmap downloadImage(String... param) {

            URL url = null;
            try {
                url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();

                Bitmap bitmap = BitmapFactory.decodeStream(connection
                        .getInputStream());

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

        /**
         * Runs on the main thread from onPostExecute; the super call is the base class's no-op and
         * changes nothing.
         */
        protected void showDownloadedImage(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            try {
                if (bitmap != null)
                    showBigPictureNotification(context, bitmap);
                else // the picture could not be had: the notification goes out with its text alone
                    showBigPictureNotification(context, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds a Message from the "others" JSON. Because it writes the ticket id into
     * receivedNotification, that field must be assigned first. Any exception, such as an item
     * lacking "name", makes the whole method return null, so one bad field drops every parsed
     * extra.
     */
    private Message parseMessage(JSONObject jsonObject, String messageId) {
        try {
            if (jsonObject == null) {
                return null;
            }
            Message message = new Message();
            message.setTimeStamp(System.currentTimeMillis());
            if (jsonObject != null) {
                // Reassigning the parameter here means every id stamped below uses "msgId" when
                // present.
                if (jsonObject.has("msgId")) {
                    messageId = jsonObject.getString("msgId");
                }
                if (jsonObject.has("ticket_id") ) {
                    receivedNotification.setTicketId(jsonObject.getString("ticket_id"));
                }

                message.setMessageId(messageId);

                // The category must be read before the isRecommendation check, which uses it to
                // pick the message type.
                if (jsonObject.has("category")) {
                    message.setCategory(jsonObject.getString("category"));
                }

                // Message type rules: recommendations get 3 when the category is "hotel" (any
                // case), otherwise 1; a "listicle" key then forces 2. For example,
                // {"category":"Hotel","isRecommendation":true} gives 3, and adding "listicle"
                // turns it into 2.
                if (jsonObject.has("isRecommendation")) {
                    boolean isRecommendation = jsonObject.getBoolean("isRecommendation");
                    message.setIsRecommendation(isRecommendation);
                    if (isRecommendation) {
                        if (message.getCategory() != null && message.getCategory().equalsIgnoreCase("hotel")) {
                            message.setMessageType(3);
                        } else {
                            message.setMessageType(1);
                        }
                    }
                }
                if (jsonObject.has("listicle")) {
                    message.setListicle(jsonObject.getString("listicle"));
                    message.setMessageType(2);
                }

                if (jsonObject.has("tip")) {
                    message.setTipText(jsonObject.getString("tip"));
                }

                // Each recommendation's id is messageId with the index appended as text, so "m5"
                // yields "m50", "m51" and so on. The "header" and "title" keys fill fields,
                // "buttons" is parsed separately, and every other key becomes a detail line.
                if (jsonObject.has("recommendations")) {
                    JSONArray recJsonArray = jsonObject.getJSONArray("recommendations");
                    List<Recommendation> recommendationList = new ArrayList<Recommendation>();
                    if (recJsonArray != null && recJsonArray.length() > 0) {
                        int recLength = recJsonArray.length();
                        for (int i = 0; i < recLength; i++) {
                            Recommendation recommendation = new Recommendation();
                            recommendation.setMessageId(messageId);
                            recommendation.setRecId(messageId + i);
                            List<RecDetail> recDetailList = new ArrayList<RecDetail>();
                            JSONObject jsonRecObject = recJsonArray.getJSONObject(i);
                            if (jsonRecObject != null) {
                                Iterator iterator = jsonRecObject.keys();

                                while (iterator.hasNext()) {
                                    String key = (String) iterator.next();
                                    try {
                                        if (key.equalsIgnoreCase("header")) {
                                            recommendation.setHeader(jsonRecObject.getString(key));
                                        } else if (key.equalsIgnoreCase("title")) {
                                            recommendation.setTitle(jsonRecObject.getString(key));
                                        } else if (!key.equalsIgnoreCase("buttons")) {
                                            RecDetail recDetail = new RecDetail();
                                            recDetail.setRecId(messageId);
                                            // Detail lines have the form key, colon, two spaces,
                                            // value; {"price":200} becomes "price:  200". A
                                            // JSONException on one key skips only that key.
                                            recDetail.setDetail(key + ":  " + jsonRecObject.get(key));
                                            recDetailList.add(recDetail);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                recommendation.setRecDetailList(recDetailList);
                                // Buttons nested in a recommendation are parsed like the top-level
                                // ones below, but without reading any location.
                                if (jsonRecObject.has("buttons")) {
                                    JSONArray jsonBtnArray = jsonRecObject.getJSONArray("buttons");
                                    List<Button> buttonList = new ArrayList<Button>();
                                    if (jsonBtnArray != null && jsonBtnArray.length() > 0) {
                                        int btnLength = jsonBtnArray.length();
                                        for (int k = 0; k < btnLength; k++) {
                                            Button button = new Button();
                                            button.setMessageId(messageId);
                                            button.setRecId(messageId);
                                            JSONObject jsonBtnObject = jsonBtnArray.getJSONObject(k);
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
                                                button.setIsExpirable(jsonBtnObject.getBoolean("isExpirable"));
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


                // The int from getInt is stored as-is; the cast has no effect.
                if (jsonObject.has("listicleCount"))
                    message.setListicleCount((int) jsonObject.getInt("listicleCount"));
                // Top-level buttons. A button's "location" sets the message's coordinates, and
                // when several buttons carry one, the last wins. A location missing "latitude" or
                // "longitude", or a non-numeric value, throws and nulls the whole result; a blank
                // latitude just skips the coordinates.
                if (jsonObject.has("buttons")) {
                    JSONArray jsonBtnArray = jsonObject.getJSONArray("buttons");
                    List<Button> buttonList = new ArrayList<Button>();
                    if (jsonBtnArray != null && jsonBtnArray.length() > 0) {
                        int btnLength = jsonBtnArray.length();
                        for (int i = 0; i < btnLength; i++) {
                            Button button = new Button();
                            button.setMessageId(messageId);
                            button.setRecId(messageId);
                            JSONObject jsonBtnObject = jsonBtnArray.getJSONObject(i);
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
                                button.setIsExpirable(jsonBtnObject.getBoolean("isExpirable"));
                            }
                            if (jsonBtnObject.has("location")) {
                                JSONObject jsonLocObject = jsonBtnObject.getJSONObject("location");
                                if (jsonLocObject != null &&
                                        jsonLocObject.getString("latitude") != null &&
                                        !jsonLocObject.getString("latitude").trim().isEmpty()) {
                                    // For example, {"latitude":"12.9","longitude":"77.6"} sets
                                    // latitude 12.9 and longitude 77.6.
                                    message.setLatitude(Double.parseDouble(jsonLocObject.getString("latitude")));
                                    message.setLongitude(Double.parseDouble(jsonLocObject.getString("longitude")));
                                }
                            }

                            buttonList.add(button);
                        }
                    }
                    message.setButtonList(buttonList);
                }

                if (jsonObject.has("items")) {
                    // "items" is read as a string and parsed again, so it may be a JSON array or a
                    // string holding one; each element is likewise parsed again from its string
                    // form and must have "name" and "quantity".
                    JSONArray jsonObjectArray = new JSONArray(jsonObject.getString("items"));
                    List<Item> itemList = new ArrayList<Item>();
                    for (int i = 0; i < jsonObjectArray.length(); i++) {
                        Item item = new Item();
                        String jsonStr = jsonObjectArray.getString(i);
                        JSONObject jsonItemObject = new JSONObject(jsonStr);
                        item.setName(jsonItemObject.getString("name"));
                        item.setQuantity(jsonItemObject.getString("quantity"));
                        item.setMessageId(messageId);
                        itemList.add(item);
                    }
                    // A single-item list gets a placeholder named "item" with quantity "0", so
                    // [{"name":"Tea","quantity":"2"}] yields two entries, Tea/2 and item/0; an
                    // empty list or one with two or more items gets none.
                    if (jsonObjectArray.length() == 1) {
                        Item item = new Item();
                        item.setName("item");
                        item.setMessageId(messageId);
                        item.setQuantity("0");
                        itemList.add(item);
                    }
                    message.setItemList(itemList);
                }
            }
            // Keys absent from the JSON leave the Message fields unset, and the caller copies
            // those unset values onto the stored or dispatched message.
            return message;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
