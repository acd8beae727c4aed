/*
 * Shows a screen where the user completes their profile. It loads account details, saved
 * addresses, reminders and a completion score from a web service, shows them in a list with a
 * header and a footer, and lets the user edit wallets, reminders and addresses. loadDetails starts
 * every fetch, and detailsCallback fills the adapter and the cached addressList and reminders
 * fields. Every change screen or background task comes back through onActivityResult (request
 * codes 1 and 10), reloadListener or UpdateWalletTask, and each of these calls loadDetails again
 * so the screen shows the server's state. A first-run tooltip sequence is driven by a counter
 * stored in preferences and advanced on each details load.
 */
package com.dalrinex.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.dalrinex.R;
import com.dalrinex.SdkInstance;
import com.dalrinex.adapters.AddressListAdapter;
import com.dalrinex.adapters.ImproveExpAdapter;
import com.dalrinex.tooltip.Tooltip;
import com.dalrinex.models.AccountDetail;
import com.dalrinex.models.Address;
import com.dalrinex.models.IYEDetails;
import com.dalrinex.models.Reminder;
import com.dalrinex.models.User;
import com.dalrinex.utils.AnalyticsTracker;
import com.dalrinex.utils.NetworkUtils;
import com.dalrinex.util.ResultCallback;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.webservices.AddAddressTask;
import com.dalrinex.webservices.ApiClient;
import com.dalrinex.webservices.ApiUrls;
import com.dalrinex.webservices.DetailsCallbacks;
import com.dalrinex.webservices.DisableReminderTask;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity for Improve Your Experience
 */

public class ImproveYourExperienceActivity extends NikiBaseActivity implements View.OnClickListener, ImproveExpAdapter.ReminderActionListener {

    /**
     * The list carries a header (title and completion image) and an address footer, so adapter
     * rows start at list position 1 and the footer comes after the last row.
     */
    private ListView listView;
    private ImageView addNewAddressIcon, homeAddressIcon, workAddressIcon, othersAddressIcon;
    private NikiCustomTextView homeLabel, officeLabel, othersLabel;
    private NetworkImageView completionImage;
    private ImproveExpAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Addresses from the last successful details load; filterAddressesByTag reads them when an
     * address tile is tapped, and they stay null until the first load finishes.
     */
    private List<Address> addressList;
    /**
     * Reminders from the last details load, kept only so showAllReminders can pass them on as
     * JSON.
     */
    private List<Reminder> reminders;
    private View footerView;
    /**
     * The tooltip now on screen, set by the show listener in showTooltipView and cleared by its
     * dismiss listener, so dismissTooltip never acts on a stale instance.
     */
    private Tooltip tooltip;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_improve_experience);

        setupToolbar();
        listView = (ListView) findViewById(R.id.improveYourExpListView);
        LayoutInflater inflater = getLayoutInflater();
        View headerView = inflater.inflate(R.layout.improve_your_exp_header, listView, false);
        // The header and footer are added before setAdapter is called further down, which older
        // platform releases of ListView require.
        listView.addHeaderView(headerView);

        footerView = inflater.inflate(R.layout.niki_improve_exp_footer, listView, false);
        listView.addFooterView(footerView);
        // The footer stays hidden until a details load reports that addresses are enabled.
        footerView.setVisibility(View.GONE);

        NikiCustomTextView iyeTitleTv = (NikiCustomTextView) headerView.findViewById(R.id.iyeTitleTv);
        User user = PreferenceStore.getInstance(this).getUser();
        if(user != null) {
            iyeTitleTv.setText("Hello "+ user.getName() + ", help us make your experience better");
        } else {
            iyeTitleTv.setText("Hello, help us make your experience better");
        }

        final ImageView address_info_icon_iv = (ImageView) footerView.findViewById(R.id.addressMoreInfo);
        address_info_icon_iv.setOnClickListener(this);
        addNewAddressIcon = (ImageView) footerView.findViewById(R.id.ivAddNewAddress);
        addNewAddressIcon.setOnClickListener(this);
        homeAddressIcon = (ImageView) footerView.findViewById(R.id.ivHomeAddress);
        workAddressIcon = (ImageView) footerView.findViewById(R.id.ivWorkAddress);
        othersAddressIcon = (ImageView) footerView.findViewById(R.id.ivOthersAddress);

        homeLabel = (NikiCustomTextView) findViewById(R.id.labelHome);
        officeLabel = (NikiCustomTextView) findViewById(R.id.labelOffice);
        othersLabel = (NikiCustomTextView) findViewById(R.id.labelOthers);

        LinearLayout homeLayout = (LinearLayout) footerView.findViewById(R.id.layoutHome);
        LinearLayout officeLayout = (LinearLayout) footerView.findViewById(R.id.layoutOffice);
        LinearLayout othersLayout = (LinearLayout) footerView.findViewById(R.id.layoutOthers);

        homeLayout.setOnClickListener(this);
        othersLayout.setOnClickListener(this);
        officeLayout.setOnClickListener(this);

        completionImage = (NetworkImageView) headerView.findViewById(R.id.iVPercentCompleted);

        adapter = new ImproveExpAdapter(this);
        listView.setAdapter(adapter);
        // The adapter reports row taps, toggles and the other listener calls back to the overrides
        // in this activity.
        adapter.setReminderListener(this);

        // Any change in scroll state (start, fling or stop) closes an open tooltip, so it does not
        // stay pinned while its anchor row moves.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                dismissTooltip();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // This is the first fetch; its results arrive later through detailsCallback, not as a
        // return value.
        loadDetails();
    }

    @Override
    public void onReminderClick(Reminder reminder) {
        openReminderScreen(reminder);
    }

    @Override
    public void onReminderToggle(Reminder reminder, boolean reminderStatus) {
        showReminderToggleDialog(reminder, reminderStatus);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar();
        NikiCustomTextView title = (NikiCustomTextView) findViewById(R.id.niki_title);
        title.setText("Improve My Experience");

        // A stored value of 0 is treated as not set, so the custom logo appears only when a
        // resource was saved and the stored gravity is not centre.
        if (PreferenceStore.getInstance(this).getInt("niki-logo-gravity") != Gravity.CENTER &&
                PreferenceStore.getInstance(this).getInt("niki-logo-resource") != 0) {
            ImageView logo = (ImageView) findViewById(R.id.niki_logo);
            logo.setImageResource(PreferenceStore.getInstance(this).getInt("niki-logo-resource"));
            logo.setVisibility(View.VISIBLE);
        }

        if (PreferenceStore.getInstance(this).getInt("niki-title-color") != 0) {
            title.setTextColor(PreferenceStore.getInstance(this).getInt("niki-title-color"));
        }

        // A custom back icon is used when one is stored; otherwise the built-in one is shown.
        if (PreferenceStore.getInstance(this).getInt("niki-back-icon") != 0) {
            toolbar.setNavigationIcon(PreferenceStore.getInstance(this).getInt("niki-back-icon"));
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_niki_back);

        }
        // The toolbar's back arrow uses the same path as the hardware back key, so the caller
        // always gets RESULT_OK.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithResult();
            }
        });
    }

    @Override
    public void showAllReminders() {
        // The reminders go across as a JSON string. If no details load has finished, Gson writes
        // the literal text null. Request code 10 makes a RESULT_OK return reload the details.
        Intent intent = new Intent(this, NikiReminderListActivity.class);
        Gson gson = new Gson();
        String reminderJson = gson.toJson(reminders);
        intent.putExtra("reminders", reminderJson);
        startActivityForResult(intent, 10);
        AnalyticsTracker.trackButtonTap(this, "Sho all reminders");
    }

    @Override
    public void showWalletDialog(final String contactNumber, final String walletType) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.niki_dialog_paytm, null);
        TextView walletContact = (TextView) view.findViewById(R.id.tvMessage);
        walletContact.setText("PHONE NO. LINKED TO " + walletType.toUpperCase());
        Button confirmBtn = (Button) view.findViewById(R.id.btnConfirm);
        final EditText contactInput = (EditText) view.findViewById(R.id.paytmContactNumber);
        contactInput.setText(contactNumber);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("userId", PreferenceStore.getInstance(ImproveYourExperienceActivity.this).getString("niki-sdk-user-id"));
                    jsonObject.put("walletType", walletType);
                    // The check uses the trimmed length, so exactly 10 characters are required.
                    // For example, a 9-character entry shows a toast and returns before dismiss,
                    // which leaves the dialog open for correction.
                    if (contactInput.getText().toString().trim().length() != 10) {
                        Toast.makeText(ImproveYourExperienceActivity.this, "Enter correct number", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    jsonObject.put("phoneNumber", contactInput.getText().toString());
                    // The post runs off the main thread; the result toast and the reload happen in
                    // UpdateWalletTask.onPostExecute.
                    UpdateWalletTask updateWalletTak = new UpdateWalletTask();
                    updateWalletTak.execute(String.valueOf(jsonObject));
                    AnalyticsTracker.trackButtonTap(ImproveYourExperienceActivity.this, walletType + " Wallet account updated");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void openNewReminder() {
        openReminderScreen(null);
    }

    /**
     * A null reminder opens a blank reminder screen for a new one. Both cases use request code 10,
     * so saving leads to a reload.
     */
    private void openReminderScreen(@Nullable Reminder reminder) {
        Intent intent = new Intent(this, NikiReminderActivity.class);
        if (reminder != null) {
            intent.putExtra("reminder", reminder);
        }
        startActivityForResult(intent, 10);
    }

    /**
     * isEnabled is the current state, so the message asks about the opposite action. The dialog
     * cannot be cancelled, so one of the two buttons always decides the outcome.
     */
    private void showReminderToggleDialog(final Reminder reminder, final boolean isEnabled) {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/GothamRoundedMedium.ttf");
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.niki_dialogbox_cancel, null);
        TextView message = (TextView) view.findViewById(R.id.tvMessage);

        if (isEnabled) {
            message.setText("Do you want to disable this Reminder?");
        } else {
            message.setText("Do you want to enable this Reminder?");
        }

        Button button_yes = (Button) view.findViewById(R.id.btnYes);
        button_yes.setTypeface(typeface);
        button_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("reminderId", reminder.getReminderId());
                    jsonObject.put("userId", PreferenceStore.getInstance(ImproveYourExperienceActivity.this).getString("niki-sdk-user-id"));
                    // isEnable carries the requested new state, the negation of the current one:
                    // true becomes false.
                    jsonObject.put("isEnable", !isEnabled);
                    // Only disabling happens here, through DisableReminderTask, which reports to
                    // reloadListener, so the list reloads on success or failure. Enabling opens
                    // the reminder screen instead, and the reload comes from onActivityResult with
                    // request code 10.
                    if (isEnabled) {
                        DisableReminderTask disableReminderTask = new DisableReminderTask(String.valueOf(jsonObject),
                                reloadListener, 1);
                        disableReminderTask.execute();
                        AnalyticsTracker.trackButtonTap(ImproveYourExperienceActivity.this, "IYE Reminder disabled");
                    } else {
                        AnalyticsTracker.trackButtonTap(ImproveYourExperienceActivity.this, "IYE Reminder enabled");
                        openReminderScreen(reminder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        Button button_no = (Button) view.findViewById(R.id.btnNo);
        button_no.setTypeface(typeface);
        button_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The rows are refreshed, since the reminder was left unchanged when the user
                // declined.
                adapter.notifyDataSetChanged();
            }
        });
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onClick(View v) {
        // These ids belong to header and footer views registered in onCreate. The address tiles
        // either show the saved addresses for their tag or, when there are none, open the add
        // screen with that tag filled in.
        if (v.getId() == R.id.addressMoreInfo) {
            Toast.makeText(this, "Saved Address: Saving your addresses will help us serve you easily", Toast.LENGTH_LONG).show();
        } else if (v.getId() == R.id.ivAddNewAddress) {
            Intent intent = new Intent(this, NikiAddNewAddressActivity.class);
            // An empty tag means an address outside the home and office groups; request code 1
            // makes onActivityResult save what comes back.
            intent.putExtra("tag", "");
            startActivityForResult(intent, 1);
        } else if (v.getId() == R.id.layoutHome) {
            List<Address> homeAddresses = filterAddressesByTag("home");
            // filterAddressesByTag returns null when nothing matches home, so both the null check
            // and the size check lead to the add screen.
            if (homeAddresses != null && homeAddresses.size() > 0) {
                showAddressDialog(homeAddresses, "Home");
            } else {
                Intent intent1 = new Intent(this, NikiAddNewAddressActivity.class);
                intent1.putExtra("tag", "Home");
                startActivityForResult(intent1, 1);
            }
        } else if (v.getId() == R.id.layoutOffice) {
            List<Address> officeAddresses = filterAddressesByTag("office");
            if (officeAddresses != null && officeAddresses.size() > 0) {
                showAddressDialog(officeAddresses, "Office");
            } else {
                Intent intent1 = new Intent(this, NikiAddNewAddressActivity.class);
                intent1.putExtra("tag", "Office");
                startActivityForResult(intent1, 1);
            }
        } else if (v.getId() == R.id.layoutOthers) {
            // The empty string falls into the default case, which collects every address tagged
            // neither home nor office.
            List<Address> othersAddresses = filterAddressesByTag("");
            if (othersAddresses != null && othersAddresses.size() > 0) {
                showAddressDialog(othersAddresses, "Addresses");
            } else {
                Intent intent1 = new Intent(this, NikiAddNewAddressActivity.class);
                intent1.putExtra("tag", "");
                startActivityForResult(intent1, 1);
            }
        }
    }

    /**
     * Builds the dialog in code as a vertical stack: a title, a list of the given addresses
     * without dividers, and an OK text that closes it.
     */
    private void showAddressDialog(final List<Address> addresses, String title) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/GothamRoundedMedium.ttf");
        TextView dialogTitle = new TextView(this);
        dialogTitle.setText(title);
        dialogTitle.setTypeface(typeface);
        dialogTitle.setPadding(30, 20, 20, 20);
        TextView dialogOK = new TextView(this);
        // The OK row fills the width with a fixed height of 100 pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100);
        dialogOK.setLayoutParams(layoutParams);
        dialogOK.setGravity(Gravity.CENTER);
        dialogOK.setPadding(10, 10, 10, 10);
        dialogOK.setTextColor(getResources().getColor(R.color.buttonsSelected));
        dialogOK.setText(getString(R.string.ok));
        dialogOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final ListView addressListView = new ListView(this);
        addressListView.setDivider(null);
        addressListView.setDividerHeight(0);

        final LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.addView(dialogTitle);
        dialogLayout.addView(addressListView);
        dialogLayout.addView(dialogOK);

        // The title's layout params are read only after addView. A view gets LinearLayout params
        // only when it is added to the LinearLayout, so before that call they would be null.
        LinearLayout.LayoutParams title_layoutParams = (LinearLayout.LayoutParams) dialogTitle.getLayoutParams();
        title_layoutParams.setMargins(10, 10, 10, 10);
        dialogTitle.setLayoutParams(title_layoutParams);

        dialog.setContentView(dialogLayout);
        AddressListAdapter listAdapter = new AddressListAdapter(this, false);
        addressListView.setAdapter(listAdapter);
        listAdapter.setAddresses(addresses);

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Request 1 returns the new Address, which is turned into JSON and sent by
            // AddAddressTask. The task reports to reloadListener, so the footer refreshes either
            // way. If data is missing, the resulting exception is caught and logged and nothing is
            // saved.
            if (resultCode == RESULT_OK && requestCode == 1) {
                Address address = (Address) data.getSerializableExtra("address");
                Gson gson = new Gson();
                String addressToJson = gson.toJson(address);
                AddAddressTask addAddressTask = new AddAddressTask(addressToJson, reloadListener);
                addAddressTask.execute();
            } else if (resultCode == RESULT_OK && requestCode == 10) {
                loadDetails();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from onCreate, from onActivityResult, from reloadListener and after a wallet update.
     * runOnUiThread lets any of these run it; on the main thread the block runs at once. Each call
     * makes a new ProgressDialog that replaces the field, and detailsCallback dismisses it.
     */
    private void loadDetails() {
        try {
            // With no network, only a toast is shown and no request or progress dialog is started.
            if (NetworkUtils.isNetworkAvailable(this)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new ProgressDialog(ImproveYourExperienceActivity.this);
                        progressDialog.setMessage("Please wait...");
                        progressDialog.show();
                    }
                });
                // The query sends the stored user id and merchant name along with fixed platform
                // and version values.
                Map<String, String> urlParms = new HashMap<String, String>();
                urlParms.put("userId", PreferenceStore.getInstance(this).getString("niki-sdk-user-id"));
                urlParms.put("Platform", "mobile");
                urlParms.put("SDKMerchant", PreferenceStore.getInstance(this).getString("niki-sdk-merchant-name"));
                urlParms.put("version", "2.31");
                DetailsCallbacks detailsCallbacks = new DetailsCallbacks(this, urlParms, detailsCallback);
                detailsCallbacks.execute();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ImproveYourExperienceActivity.this, "Network not available!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both outcomes of an add-address or disable-reminder task reload the details. A failure first
     * shows the server's message, so the screen still matches the server after a rejected change.
     */
    ResultCallback reloadListener = new ResultCallback() {
        @Override
        public void onComplete() {
            loadDetails();
        }

        @Override
        public void onError(final String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ImproveYourExperienceActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
            loadDetails();
        }
    };

    /**
     * Fills the adapter, caches the addresses and reminders, shows or hides the footer, sets the
     * completion image, closes the progress dialog, and only then moves the list for the tooltip
     * sequence, so the scroll targets rows that already exist.
     */
    DetailsCallbacks.DetailsListener detailsCallback = new DetailsCallbacks.DetailsListener() {
        @Override
        public void onDetailsLoaded(List<AccountDetail> responseList, IYEDetails iyeDetails) {
            // responseList is used without a null check, so a null list from the loader throws
            // here before anything is updated.
            Log.d("IYEDetails response", responseList.size() + "  ");
            adapter.setAccountDetails(responseList);
            addressList = iyeDetails.getAddressList();
            if (iyeDetails.isAddressEnabled()) {
                // Icons are only switched to their on state here. None is reset, so an icon lit by
                // an earlier load stays lit after a reload.
                highlightAddressIcons(iyeDetails.getAddressList());
                footerView.setVisibility(View.VISIBLE);
            } else {
                footerView.setVisibility(View.GONE);
            }
            setCompletionImage(iyeDetails.getScore());
            reminders = iyeDetails.getReminders();
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            scrollToTooltipPosition();
        }

        @Override
        public void onDetailsFailed() {
            // On failure the list keeps whatever the previous load showed.
            Log.d("IYEDetails error", "  ");
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    };

    /**
     * Each address lights one of three tiles by a case-insensitive match on its tag; any tag other
     * than home or office, including an empty one, lights the others tile.
     */
    private void highlightAddressIcons(List<Address> addresses) {
        if (addresses != null && addresses.size() > 0) {
            for (Address address : addresses) {
                if (address.getTag().equalsIgnoreCase("home")) {
                    homeAddressIcon.setImageResource(R.drawable.iye_home_on);
                    homeLabel.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                } else if (address.getTag().equalsIgnoreCase("office")) {
                    workAddressIcon.setImageResource(R.drawable.iye_office_on);
                    officeLabel.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                } else {
                    othersAddressIcon.setImageResource(R.drawable.iye_others_on);
                    othersLabel.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                }
            }
        }
    }


    /**
     * For home and office it returns a one-item list holding only the first match. Any other tag
     * returns every address that is neither home nor office, which may be an empty list. It
     * returns null when no addresses are cached, or when home or office has no match, because
     * break falls through to the final return. For example, with tags Home, home and Gym: home
     * gives the first Home, the empty string gives Gym, and office gives null.
     */
    private List<Address> filterAddressesByTag(String tag) {
        List<Address> filteredAddresses = new ArrayList<>();
        if (addressList != null && addressList.size() > 0) {
            switch (tag) {
                case "home": {
                    for (Address address : addressList) {
                        if (address.getTag().equalsIgnoreCase("home")) {
                            filteredAddresses.add(address);
                            return filteredAddresses;
                        }
                    }
                    break;
                }
                case "office": {
                    for (Address address : addressList) {
                        if (address.getTag().equalsIgnoreCase("office")) {
                            filteredAddresses.add(address);
                            return filteredAddresses;
                        }
                    }
                    break;
                }
                default: {
                    for (Address address : addressList) {
                        if (!address.getTag().equalsIgnoreCase("home") && !address.getTag().equalsIgnoreCase("office")) {
                            filteredAddresses.add(address);
                        }
                    }
                    return filteredAddresses;
                }
            }
        }
        return null;
    }

    private void setCompletionImage(int score) {
        ImageLoader imageLoader = SdkInstance.getInstance(this).getImageLoader(this);
        // The bundled drawable shows while the network image loads or if it fails.
        completionImage.setDefaultImageResId(R.drawable.twenty);
        // Scores are matched exactly in steps of ten; any other value, such as 0 or 35, shows the
        // same image as 10.
        switch (score) {
            case 10:
                completionImage.setImageUrl("https://assets.example/extra-icons/ten.png", imageLoader);
                break;
            case 20:
                completionImage.setImageUrl("https://assets.example/extra-icons/twenty.png", imageLoader);
                break;
            case 30:
                completionImage.setImageUrl("https://assets.example/extra-icons/thirty.png", imageLoader);
                break;
            case 40:
                completionImage.setImageUrl("https://assets.example/extra-icons/fourty.png", imageLoader);
                break;
            case 50:
                completionImage.setImageUrl("https://assets.example/extra-icons/fifty.png", imageLoader);
                break;
            case 60:
                completionImage.setImageUrl("https://assets.example/extra-icons/sixty.png", imageLoader);
                break;
            case 70:
                completionImage.setImageUrl("https://assets.example/extra-icons/seventy.png", imageLoader);
                break;
            case 80:
                completionImage.setImageUrl("https://assets.example/extra-icons/eighty.png", imageLoader);
                break;
            case 90:
                completionImage.setImageUrl("https://assets.example/extra-icons/ninty.png", imageLoader);
                break;
            case 100:
                completionImage.setImageUrl("https://assets.example/extra-icons/hundred.png", imageLoader);
                break;
            default:
                completionImage.setImageUrl("https://assets.example/extra-icons/ten.png", imageLoader);
                break;
        }


    }

    /**
     * Posts the wallet JSON on a background thread and hands the raw response text to the main
     * thread. Any exception gives null, which shows a failure toast; a non-null response is shown
     * as a toast exactly as received and then the details reload.
     */
    private class UpdateWalletTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String result = null;
            try {
                result = ApiClient.post(ApiUrls.paytmUrl, strings[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                Toast.makeText(ImproveYourExperienceActivity.this, result, Toast.LENGTH_SHORT).show();
                loadDetails();
            } else {
                Toast.makeText(ImproveYourExperienceActivity.this, "Wallet account could not be updated", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Always returns RESULT_OK with an empty intent. super.onBackPressed is called directly
     * because calling this class's onBackPressed would loop back here, and any exception during
     * closing is ignored.
     */
    private void closeWithResult() {
        try {
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            super.onBackPressed();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        closeWithResult();
    }

    @Override
    protected void onDestroy() {
        // The progress dialog and tooltip are closed before the window goes away, because a dialog
        // still showing on a destroyed activity leaks its window. Clearing the field lets a late
        // callback find no dialog to dismiss.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            dismissTooltip();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    // The stored tooltip count decides which list position to bring into view next
    private void scrollToTooltipPosition() {
        int tooltipCount = PreferenceStore.getInstance(this).getInt("tooltip_iye");
        // List positions count the header as 0. Counts 0 to 2 only scroll. Count 3 jumps straight
        // to position 11 and asks for the add-address tooltip, which raises the count to 4. From 4
        // on no case matches and nothing moves.
        switch (tooltipCount) {
            case 0:
                listView.smoothScrollToPosition(9);
                break;
            case 1:
                listView.smoothScrollToPosition(10);
                break;
            case 2:
                listView.smoothScrollToPosition(1);
                break;
            case 3:
                listView.setSelection(11);
                onTooltipRequested(addNewAddressIcon, "Quick access to frequent ordering locations ");
                break;
        }
    }

    @Override
    public void onTooltipRequested(final View anchor, final String tooltipText) {
        int tooltipCount = PreferenceStore.getInstance(this).getInt("tooltip_iye");
        PreferenceStore.getInstance(this).putInt("tooltip_iye", tooltipCount + 1);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A null anchor still uses up a step of the count but shows nothing.
                if (anchor != null) {
                    showTooltipView(anchor, tooltipText);
                }
            }
        }, 1000);
    }

    /**
     * The tooltip sits above its anchor and closes on touch. The show and dismiss listeners keep
     * the tooltip field current for dismissTooltip and onDestroy, and any failure while building
     * or showing it is logged and skipped.
     */
    private void showTooltipView(View view, String text) {
        try {
            Tooltip.TooltipBuilder tooltipBuilder = new Tooltip.TooltipBuilder(this);
            tooltipBuilder.anchor(view)
                    .text(text)
                    .gravity(Gravity.TOP)
                    .setDismissOnTouch(true)
                    .setArrowVisible(true)
                    .setRounded(true).setOnShowListener(new Tooltip.TooltipShowListener() {
                @Override
                public void onShow(Tooltip tooltip) {
                    ImproveYourExperienceActivity.this.tooltip = tooltip;
                }
            }).setOnDismissListener(new Tooltip.TooltipDismissListener() {
                @Override
                public void onDismiss(Tooltip tooltip) {
                    ImproveYourExperienceActivity.this.tooltip = null;
                    AnalyticsTracker.trackInternetStatus(ImproveYourExperienceActivity.this, "Tooltip disappeared");
                }
            }).build().show();
            AnalyticsTracker.trackInternetStatus(ImproveYourExperienceActivity.this, "Tooltip appeared", text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tooltip field itself is cleared by the dismiss listener set in showTooltipView, not
     * here.
     */
    private void dismissTooltip() {
        if (tooltip != null && tooltip.isShowing()) {
            tooltip.dismiss();
        }
    }
}
