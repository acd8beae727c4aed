package com.dalrinex.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalrinex.NikiPubnubClient;
import com.dalrinex.R;
import com.dalrinex.SdkInstance;
import com.dalrinex.activities.NikiChatBaseActivity;
import com.dalrinex.utils.AnalyticsTracker;
import com.dalrinex.utils.Logger;
import com.dalrinex.utils.PreferenceStore;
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
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NikiFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = FirebaseMessagingService.class.getSimpleName();
    NotificationManager notificationManager;
    int smallIconRes;
    int notificationColor;
    Notification notification;
    com.dalrinex.models.Notification pushNotification;


    @Override
    public void onMessageReceived(RemoteMessage message) {

        try {

            Long notificationId = System.currentTimeMillis();

            Log.d(TAG, "From: " + message.getFrom());

            if (message.getData().size() > 0) {

                Log.d(TAG, "Message data payload: " + message.getData());

                pushNotification = new com.dalrinex.models.Notification();

                pushNotification.setId(notificationId);

                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                wl.acquire(10 * 60 * 1000L);
                String messageId = String.valueOf(System.currentTimeMillis());

                notificationColor = getResources().getColor(R.color.colorButtonBackground);

                try {
                    if (!PreferenceStore.getInstance(this).getBoolean("is-niki-sdk-user-logged-in")) {
                        return;
                    }

                    smallIconRes = R.drawable.notification_small;

                    notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (message.getData() != null && message.getData().size() > 0) {
                        Logger.log("Reminder", "Notification Received");
                        pushNotification.setTitle(message.getData().get("title"));
                        pushNotification.setMessage(message.getData().get("message"));
                        pushNotification.setAction(message.getData().get("action"));
                        pushNotification.setImage(message.getData().get("image"));
                        pushNotification.setUrl(message.getData().get("url"));
                        pushNotification.setSessionId(message.getData().get("sessionId"));
                        pushNotification.setType(message.getData().get("type"));
                        pushNotification.setStatusCode(message.getData().get("statusCode"));
                        pushNotification.setDomain(message.getData().get("chathead"));
                        pushNotification.setIsRead(false);
                        pushNotification.setNotificationTime(System.currentTimeMillis());
                        pushNotification.setActionTaken(false);
                        try {
                            String offerValidity = message.getData().get("offerValidity");
                            if (offerValidity!=null) {
                                pushNotification.setOfferValidity(Long.parseLong(offerValidity));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (pushNotification.getMessage() == null && message.getData().get("mp_message") != null) {
                            pushNotification.setMessage(message.getData().get("mp_message"));
                            pushNotification.setTitle(getString(R.string.app_name));
                        }

                        if (pushNotification != null) {

                            if (pushNotification.getMessage() == null || (pushNotification.getType() != null && pushNotification.getType().equalsIgnoreCase("track-uninstall"))) {
                                return;
                            }

                            Message m = null;

                            try {
                                String notificationData = message.getData().get("others");
                                if (notificationData!=null) {
                                    JSONObject other = new JSONObject(notificationData);
                                    m = parseMessage(other, messageId);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (pushNotification.getSessionId() != null) {

                                if (pushNotification.getType() != null && pushNotification.getType().equalsIgnoreCase("iyereminder")) {
                                    AnalyticsTracker.trackReminderWithMessage(this, "Reminder received on app", "IYEReminder", pushNotification.getMessage());
                                    Logger.log("Reminder", "Reminder received on app, IYEReminder");
                                } else if (pushNotification.getType() != null && pushNotification.getType().equalsIgnoreCase("autoreminder")) {
                                    AnalyticsTracker.trackReminderWithMessage(this, "Reminder received on app", "AutoReminder", pushNotification.getMessage());
                                    Logger.log("Reminder", "Reminder received on app, IYEReminder");
                                }

                                SdkInstance.getMixpanel().flush();

                                String chatHeadHashCode = PreferenceStore.getInstance(this).getString("niki-sdk-current-domain");
                                Message pushMessage = new Message();

                                if (!NikiChatBaseActivity.isActivityVisible) {
                                    PreferenceStore.getInstance(this).putString("session_id", pushNotification.getSessionId());

                                    if (pushNotification.getDomain() != null) {
                                        PreferenceStore.getInstance(this).putString("niki-sdk-current-domain", pushNotification.getDomain());
                                    }

                                    pushMessage.setMessage(pushNotification.getMessage());
                                    pushMessage.setMessageId(messageId);
                                    pushMessage.setSessionId(pushNotification.getSessionId());
                                    pushMessage.setType(0);
                                    pushMessage.setTimeStamp(System.currentTimeMillis());
                                    if (m != null) {
                                        pushMessage.setMessageId(m.getMessageId());
                                        pushMessage.setButtonList(m.getButtonList());
                                        pushMessage.setRecommendationList(m.getRecommendationList());
                                        pushMessage.setLongitude(m.getLongitude());
                                        pushMessage.setLatitude(m.getLatitude());
                                        pushMessage.setListicle(m.getListicle());
                                        pushMessage.setMessageType(m.getMessageType());
                                        pushMessage.setListicleCount(m.getListicleCount());
                                    }

                                    if (pushNotification.getUrl() == null) {
                                        Intent i = new Intent(this, MessageDbService.class);
                                        i.putExtra("message", pushMessage);
                                        this.startService(i);
                                    }

                                    showNotification(this, pushNotification);

                                    if (pushNotification.getType() != null && pushNotification.getType().equalsIgnoreCase("iyereminder")) {
                                        AnalyticsTracker.trackReminderWithMessage(this, "Reminder Pushed to chat and notification", "IYEReminder", pushNotification.getMessage());
                                        Logger.log("Reminder", "Reminder Pushed to chat and notification, IYEReminder");
                                    } else if (pushNotification.getType() != null && pushNotification.getType().equalsIgnoreCase("autoreminder")) {
                                        AnalyticsTracker.trackReminderWithMessage(this, "Reminder Pushed to chat and notification", "AutoReminder", pushNotification.getMessage());
                                        Logger.log("Reminder", "Reminder Pushed to chat and notification, IYEReminder");
                                    }

                                    SdkInstance.getMixpanel().flush();

                                    NotificationRepository.insertOrUpdate(this, pushNotification);

                                } else if (NikiChatBaseActivity.isActivityVisible && chatHeadHashCode == null) {
                                    PreferenceStore.getInstance(this).putString("session_id", pushNotification.getSessionId());

                                    if (pushNotification.getDomain() != null) {
                                        PreferenceStore.getInstance(this).putString("niki-sdk-current-domain", pushNotification.getDomain());
                                    }

                                    pushMessage.setMessage(pushNotification.getMessage());
                                    pushMessage.setMessageId(messageId);
                                    pushMessage.setSessionId(pushNotification.getSessionId());
                                    pushMessage.setType(0);
                                    pushMessage.setTimeStamp(System.currentTimeMillis());

                                    if (m != null) {
                                        pushMessage.setMessageId(m.getMessageId());
                                        pushMessage.setButtonList(m.getButtonList());
                                        pushMessage.setRecommendationList(m.getRecommendationList());
                                        pushMessage.setLongitude(m.getLongitude());
                                        pushMessage.setLatitude(m.getLatitude());
                                        pushMessage.setListicle(m.getListicle());
                                        pushMessage.setMessageType(m.getMessageType());
                                        pushMessage.setTipText(m.getTipText());
                                        pushMessage.setListicleCount(m.getListicleCount());
                                    }

                                    NikiPubnubClient.deliver(pushMessage, pushNotification.getDomain());

                                    if (!NikiChatBaseActivity.isChatActive) {
                                        showNotification(this, pushNotification);
                                    }

                                    if (pushNotification.getType() != null && pushNotification.getType().equalsIgnoreCase("iyereminder")) {
                                        AnalyticsTracker.trackReminderWithMessage(this, "Reminder pushed to chat no current session", "IYEReminder", pushNotification.getMessage());
                                        Logger.log("Reminder", "Reminder pushed to chat no current session, IYEReminder");
                                    } else if (pushNotification.getType() != null && pushNotification.getType().equalsIgnoreCase("autoreminder")) {
                                        AnalyticsTracker.trackReminderWithMessage(this, "Reminder pushed to chat no current session", "AutoReminder", pushNotification.getMessage());
                                        Logger.log("Reminder", "Reminder pushed to chat no current session, IYEReminder");
                                    }

                                    SdkInstance.getMixpanel().flush();

                                } else if (NikiChatBaseActivity.isActivityVisible && chatHeadHashCode != null) {
                                    if (pushNotification.getType() != null && pushNotification.getType().equalsIgnoreCase("iyereminder")) {
                                        AnalyticsTracker.trackReminderWithMessage(this, "Reminder discarded due to current session", "IYEReminder", pushNotification.getMessage());
                                        Logger.log("Reminder", "Reminder discarded due to current session, IYEReminder");
                                    } else if (pushNotification.getType() != null && pushNotification.getType().equalsIgnoreCase("autoreminder")) {
                                        AnalyticsTracker.trackReminderWithMessage(this, "Reminder discarded due to current session", "AutoReminder", pushNotification.getMessage());
                                        Logger.log("Reminder", "Reminder discarded due to current session, IYEReminder");
                                    }

                                    SdkInstance.getMixpanel().flush();

                                }
                            } else if (pushNotification.getType() != null && pushNotification.getType().equalsIgnoreCase("welcome")) {

                                Message pushMessage = new Message();
                                pushMessage.setMessage(pushNotification.getMessage());
                                pushMessage.setMessageId(messageId);
                                pushMessage.setSessionId(pushNotification.getSessionId());
                                pushMessage.setType(0);
                                pushMessage.setTimeStamp(System.currentTimeMillis());

                                if (m != null) {
                                    pushMessage.setMessageId(m.getMessageId());
                                    pushMessage.setButtonList(m.getButtonList());
                                    pushMessage.setRecommendationList(m.getRecommendationList());
                                    pushMessage.setLongitude(m.getLongitude());
                                    pushMessage.setLatitude(m.getLatitude());
                                    pushMessage.setListicle(m.getListicle());
                                    pushMessage.setMessageType(m.getMessageType());
                                    pushMessage.setTipText(m.getTipText());
                                    pushMessage.setListicleCount(m.getListicleCount());
                                }

                                if (NikiChatBaseActivity.isActivityVisible) {

                                    NikiPubnubClient.deliver(pushMessage, pushNotification.getDomain());

                                } else {
                                    if (pushNotification.getUrl() == null) {
                                        Intent i = new Intent(this, MessageDbService.class);
                                        i.putExtra("message", pushMessage);
                                        this.startService(i);
                                    }

                                    showNotification(this, pushNotification);
                                }

                            } else {
                                NotificationRepository.insertOrUpdate(this, pushNotification);
                                showNotification(this, pushNotification);
                            }
                        }

                        Logger.log(TAG, message.getData().toString());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void showNotification(Context context, com.dalrinex.models.Notification pushNotification) {

        if (pushNotification != null) {

            if (pushNotification.getImage() != null) {
                //Start async task to download bitmap
                BitmapDownloadTask bitmapDownloadTask = new BitmapDownloadTask(this, pushNotification.getImage());
                bitmapDownloadTask.execute(new String[]{});
            } else {
                if (pushNotification.getUrl() == null) {
                    Intent intent = new Intent(context, NikiChatBaseActivity.class);
                    intent.putExtra("source", true);
                    intent.putExtra("action",pushNotification.getAction());
                    intent.putExtra("notificationId",pushNotification.getId());
                    intent.putExtra("ticketId",pushNotification.getTicketId());
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notification = new NotificationCompat.Builder(this).setSmallIcon(smallIconRes)
                            .setTicker("Notification")
                            .setContentTitle(pushNotification.getTitle())
                            .setContentText(pushNotification.getMessage())
                            .setContentIntent(contentIntent)
                            .setColor(notificationColor)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(pushNotification.getMessage()))
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                            .setAutoCancel(true)
                            .build();
                    int notificationId = new Random().nextInt(5000) + 100;
                    notificationManager.notify(notificationId, notification);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pushNotification.getUrl()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.android.chrome");
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notification = new NotificationCompat.Builder(this)
                            .setSmallIcon(smallIconRes)
                            .setTicker("Notification")
                            .setColor(notificationColor)
                            .setContentTitle(pushNotification.getTitle())
                            .setContentText(pushNotification.getMessage())
                            .setContentIntent(contentIntent)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(pushNotification.getMessage()))
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                            .setAutoCancel(true)
                            .build();
                    int notificationId = new Random().nextInt(5000) + 100;
                    notificationManager.notify(notificationId, notification);
                }
            }

        }
    }

    private void showBigPictureNotification(Context context, Bitmap bigPicture) {

        Intent intent;
        PendingIntent pendingIntent;

        if (pushNotification.getUrl() != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pushNotification.getUrl()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.chrome");
        } else {
            intent = new Intent(context, NikiChatBaseActivity.class);
            intent.putExtra("source", true);
            intent.putExtra("action",pushNotification.getAction());
            intent.putExtra("notificationId",pushNotification.getId());
        }

        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(bigPicture);

        if (pushNotification.getMessage() != null) {
            bigPictureStyle.setSummaryText(pushNotification.getMessage());
        }


        notification = new android.support.v7.app.NotificationCompat.Builder(this).setContentTitle(pushNotification.getTitle())
                .setContentText(pushNotification.getMessage()).setTicker("Notification!")
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(smallIconRes)
                .setAutoCancel(true)
                .setStyle(bigPictureStyle)
                .setPriority(100)
                .setColor(notificationColor)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(pendingIntent)
                .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        int notificationId = new Random().nextInt(5000) + 100;
        notificationManager.notify(notificationId, notification);

    }

    private class BitmapDownloadTask extends AsyncTask<String, Void, Bitmap> {

        Context context;
        String imageUrl;

        public BitmapDownloadTask(Context context, String imageUrl) {
            this.context = context;
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            try {

                HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(inputStream);

                return myBitmap;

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
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            try {
                if (bitmap != null) {
                    showBigPictureNotification(this.context, bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private Message parseMessage(JSONObject messageJson, String messageID) {
        try {

            if (messageJson == null)
                return null;

            Message message = new Message();
            message.setTimeStamp(System.currentTimeMillis());

            if (messageJson != null) {

                if (messageJson.has("msgId"))
                    messageID = (String) messageJson.getString("msgId");

                if (messageJson.has("ticket_id") ) {
                    pushNotification.setTicketId(messageJson.getString("ticket_id"));
                }

                message.setMessageId(messageID);

                if (messageJson.has("category")) {
                    message.setCategory((String) messageJson.getString("category"));
                }

                if (messageJson.has("isRecommendation")) {
                    boolean isRecommendation = messageJson.getBoolean("isRecommendation");
                    message.setIsRecommendation(isRecommendation);
                    if(isRecommendation)
                        message.setMessageType(1);
                }

                if (messageJson.has("listicle")) {
                    message.setListicle((String) messageJson.getString("listicle"));
                    message.setMessageType(2);

                }

                if (messageJson.has("tip")) {
                    message.setTipText((String) messageJson.getString("tip"));
                }


                if (messageJson.has("recommendations")) {
                    JSONArray recommendationJson = messageJson.getJSONArray("recommendations");
                    List<Recommendation> recommendationList = new ArrayList<>();
                    if (recommendationJson != null && recommendationJson.length() > 0) {

                        int recommendationCount = recommendationJson.length();

                        for (int i = 0; i < recommendationCount; i++) {
                            Recommendation recommendation = new Recommendation();
                            recommendation.setMessageId(messageID);
                            recommendation.setRecId(messageID + i);

                            //Getting all the details
                            List<RecDetail> recDetailList = new ArrayList<RecDetail>();
                            JSONObject recommendationObject = recommendationJson.getJSONObject(i);
                            if (recommendationObject != null) {

                                Iterator<String> keys = recommendationObject.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();

                                    try {
                                        if (key.equalsIgnoreCase("header")) {
                                            recommendation.setHeader((String) recommendationObject.getString(key));
                                        } else if (key.equalsIgnoreCase("title")) {
                                            recommendation.setTitle((String) recommendationObject.getString(key));
                                        } else if (!key.equalsIgnoreCase("buttons")) {
                                            RecDetail recDetail = new RecDetail();
                                            recDetail.setRecId(messageID);
                                            recDetail.setDetail(String.valueOf(key + ":  " + recommendationObject.get(key)));
                                            recDetailList.add(recDetail);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                recommendation.setRecDetailList(recDetailList);

                                if (recommendationObject.has("buttons")) {
                                    JSONArray buttonJson = recommendationObject.getJSONArray("buttons");

                                    List<Button> buttonList = new ArrayList<>();

                                    if (buttonJson != null && buttonJson.length() > 0) {

                                        int buttonCount = buttonJson.length();

                                        for (int j = 0; j < buttonCount; j++) {
                                            Button button = new Button();
                                            button.setMessageId(messageID);
                                            button.setRecId(messageID);

                                            JSONObject buttonObject = buttonJson.getJSONObject(j);

                                            if (buttonObject.has("value")) {
                                                button.setValue((String) buttonObject.getString("value"));
                                            }
                                            if (buttonObject.has("action")) {
                                                button.setAction((String) buttonObject.getString("action"));
                                            }
                                            if (buttonObject.has("meta")) {
                                                button.setMeta((String) buttonObject.getString("meta"));
                                            }
                                            if (buttonObject.has("isExpirable")) {
                                                button.setIsExpirable(buttonObject.getBoolean("isExpirable"));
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


                if (messageJson.has("listicleCount"))
                    message.setListicleCount((int) messageJson.getInt("listicleCount"));

                if (messageJson.has("buttons")) {
                    JSONArray buttonsJson = messageJson.getJSONArray("buttons");
                    List<Button> buttonList = new ArrayList<>();
                    if (buttonsJson != null && buttonsJson.length() > 0) {

                        int buttonCount = buttonsJson.length();

                        for (int i = 0; i < buttonCount; i++) {
                            Button button = new Button();
                            button.setMessageId(messageID);
                            button.setRecId(messageID);
                            JSONObject buttonObject = buttonsJson.getJSONObject(i);

                            if (buttonObject.has("value")) {
                                button.setValue((String) buttonObject.getString("value"));
                            }
                            if (buttonObject.has("action")) {
                                button.setAction((String) buttonObject.getString("action"));
                            }
                            if (buttonObject.has("meta")) {
                                button.setMeta((String) buttonObject.getString("meta"));
                            }
                            if (buttonObject.has("isExpirable")) {
                                button.setIsExpirable(buttonObject.getBoolean("isExpirable"));
                            }
                            if(buttonObject.has("location")) {
                                JSONObject location = buttonObject.getJSONObject("location");
                                if (location != null && location.getString("latitude") != null && !location.getString("latitude").trim().isEmpty()) {
                                    String latitude = location.getString("latitude");
                                    String longitude = location.getString("longitude");
                                    message.setLatitude(Double.parseDouble(latitude));
                                    message.setLongitude(Double.parseDouble(longitude));
                                }
                            }


                            buttonList.add(button);
                        }
                    }
                    message.setButtonList(buttonList);
                }

                if (messageJson.has("items")) {
                    JSONArray itemsJsonArray = new JSONArray(messageJson.getString("items"));
                    List<Item> itemList = new ArrayList<>();
                    for (int i=0;i<itemsJsonArray.length();i++ ){
                        Item item = new Item();
                        String ith = itemsJsonArray.getString(i);
                        JSONObject jsonObject = new JSONObject(ith);
                        item.setName(jsonObject.getString("name"));
                        item.setQuantity(jsonObject.getString("quantity"));
                        item.setMessageId(messageID);
                        itemList.add(item);
                    }

                    if(itemsJsonArray.length() == 1 ){
                        Item item = new Item();
                        item.setName("item");
                        item.setMessageId(messageID);
                        item.setQuantity("0");
                        itemList.add(item);
                    }
                    message.setItemList(itemList);
                }

            }

            return message;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
