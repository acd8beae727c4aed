/*
 * Lists the notifications kept by NotificationRepository, lets the user delete them all, and
 * routes a tapped one by its action. "referral" opens the chat activity with the message and "iye"
 * opens ImproveYourExperienceActivity, both leaving this screen open. Any other action opens the
 * chat activity and finishes this screen. If the notification has a session id, that id (and its
 * domain when present) is first written to Preferences and the message is passed along. The clear
 * controls are visible only while there are notifications; clearing swaps them for the empty
 * label.
 */
package com.dalrinex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalrinex.R;
import com.dalrinex.adapters.NotificationAdapter;
import com.dalrinex.util.Preferences;
import com.dalrinex.models.Notification;
import com.dalrinex.models.NotificationRepository;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.List;

public class NikiNotificationsActivity extends NikiBaseActivity implements View.OnClickListener {
    private ListView notificationsList;
    private NotificationAdapter notificationsAdapter;
    private NikiCustomTextView titleView;
    private NikiCustomTextView noNotificationsLabel;
    private LinearLayout clearNotificationsLayout;
    private ImageView clearNotificationImage;
    private NikiCustomTextView clearNotificationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.niki_activity_notifications);
        setupToolbar();
        clearNotificationsLayout = (LinearLayout) findViewById(R.id.clearNotificatuonsLayout);
        clearNotificationText = (NikiCustomTextView) findViewById(R.id.clearNotificationTxt);
        clearNotificationImage = (ImageView) findViewById(R.id.clearNotificationImg);
        notificationsList = (ListView) findViewById(R.id.notificationsListView);
        clearNotificationText.setOnClickListener(this);
        clearNotificationImage.setOnClickListener(this);
        notificationsAdapter = new NotificationAdapter(this);
        notificationsList.setAdapter(notificationsAdapter);
        noNotificationsLabel = (NikiCustomTextView) findViewById(R.id.noNotificationsLabel);
        // A null or empty list shows the empty label and hides the clear controls; otherwise the
        // label keeps its layout-defined visibility.
        List<Notification> notificationList = NotificationRepository.getAllNotifications(this);
        if (notificationList != null && notificationList.size() > 0) {
            notificationsAdapter.addNotifications(notificationList);
            clearNotificationsLayout.setVisibility(View.VISIBLE);
        } else {
            noNotificationsLabel.setVisibility(View.VISIBLE);
            clearNotificationsLayout.setVisibility(View.GONE);
        }

        notificationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Notification notification = notificationsAdapter.getNotification(position);
                    if (notification != null) {
                        // Actions are matched ignoring case; a null or unknown action falls
                        // through to the session-id branch.
                        if (notification.getAction() != null && notification.getAction().equalsIgnoreCase("referral")) {
                            Intent notificationIntent = new Intent(NikiNotificationsActivity.this, NikiChatBaseActivity.class);
                            notificationIntent.setAction(Intent.ACTION_MAIN);
                            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            notificationIntent.putExtra("notification", notification.getMessage());
                            // SINGLE_TOP with REORDER_TO_FRONT brings a running chat activity
                            // forward instead of stacking a new one, and a top instance gets the
                            // intent through onNewIntent.
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(notificationIntent);
                        } else if (notification.getAction() != null && notification.getAction().equalsIgnoreCase("iye")) {
                            Intent notificationIntent = new Intent(NikiNotificationsActivity.this, ImproveYourExperienceActivity.class);
                            notificationIntent.setAction(Intent.ACTION_MAIN);
                            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            notificationIntent.putExtra("notification", notification.getMessage());
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(notificationIntent);
                        } else {
                            // The domain is written only when present, so a null domain leaves the
                            // earlier "niki-sdk-current-domain" value in place. Both values are
                            // stored before the activity is started.
                            if (notification.getSessionId() != null) {
                                if (notification.getDomain() != null) {
                                    Preferences.getInstance(NikiNotificationsActivity.this).putString("niki-sdk-current-domain", notification.getDomain());
                                }
                                Preferences.getInstance(NikiNotificationsActivity.this).putString("session_id", notification.getSessionId());
                                Intent notificationIntent = new Intent(NikiNotificationsActivity.this, NikiChatBaseActivity.class);
                                notificationIntent.setAction(Intent.ACTION_MAIN);
                                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                notificationIntent.putExtra("notification", notification.getMessage());
                                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(notificationIntent);
                                finish();
                            } else {
                                // Without a session id the chat activity is opened with no
                                // notification extra.
                                Intent notificationIntent = new Intent(NikiNotificationsActivity.this, NikiChatBaseActivity.class);
                                notificationIntent.setAction(Intent.ACTION_MAIN);
                                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(notificationIntent);
                                finish();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same toolbar setup as the other screens: preference ints of 0 mean unset, and the back icon
     * finishes.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);
        titleView = (NikiCustomTextView) findViewById(R.id.niki_title);
        titleView.setText("Notifications");
        if (Preferences.getInstance(this).getInt("niki-logo-gravity") != Gravity.CENTER && Preferences.getInstance(this).getInt("niki-logo-resource") != 0) {
            ImageView logoView = ((ImageView) findViewById(R.id.niki_logo));
            logoView.setImageResource(Preferences.getInstance(this).getInt("niki-logo-resource"));
            logoView.setVisibility(View.VISIBLE);
        }
        if (Preferences.getInstance(this).getInt("niki-title-color") != 0) {
            titleView.setTextColor(Preferences.getInstance(this).getInt("niki-title-color"));
        }
        if (Preferences.getInstance(this).getInt("niki-back-icon") != 0) {
            toolbar.setNavigationIcon(Preferences.getInstance(this).getInt("niki-back-icon"));
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_niki_back);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * The image and the text both delete stored notifications, empty the adapter and show the
     * empty label. They differ only in step order, with the same end state.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.clearNotificationImg) {
            NotificationRepository.deleteAllNotification(this);
            noNotificationsLabel.setVisibility(View.VISIBLE);
            clearNotificationsLayout.setVisibility(View.GONE);
            notificationsAdapter.clearNotifications();
        } else if (view.getId() == R.id.clearNotificationTxt) {
            notificationsAdapter.clearNotifications();
            NotificationRepository.deleteAllNotification(this);
            noNotificationsLabel.setVisibility(View.VISIBLE);
            clearNotificationsLayout.setVisibility(View.GONE);
        }
    }
}
