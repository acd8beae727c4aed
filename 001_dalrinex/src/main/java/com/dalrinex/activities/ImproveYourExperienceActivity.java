/*
 * Shows a screen that loads the user's account details, reminders, saved addresses and a profile
 * score from a web service, and lets the user edit each of them. Loading goes from loadIyeDetails
 * through AccountDetailsTask into detailsCallback, which fills the list adapter, the addresses and
 * reminders fields, the address footer and the score image, then applies any first-run tooltip
 * step. Each edit path ends by calling loadIyeDetails again, so the screen always redraws from a
 * fresh server response: saving an address, disabling a reminder, updating a wallet number, or
 * returning with RESULT_OK from a reminder screen. Click handlers read the addresses and reminders
 * fields, so they only have data after the first successful load. A counter kept in
 * PreferenceStore under "tooltip_iye" tracks how far the tooltip walkthrough has got across
 * launches.
 */
package com.dalrinex.activities;

import android.app.Activity;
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
import com.dalrinex.SdkInstance;
import com.dalrinex.R;
import com.dalrinex.adapters.AccountAdapter;
import com.dalrinex.adapters.AddressAdapter;
import com.dalrinex.tooltip.Tooltip;
import com.dalrinex.config.NikiConfig;
import com.dalrinex.models.AccountDetail;
import com.dalrinex.models.Address;
import com.dalrinex.models.IYEDetails;
import com.dalrinex.models.Reminder;
import com.dalrinex.models.User;
import com.dalrinex.util.Analytics;
import com.dalrinex.util.AppUtils;
import com.dalrinex.util.Preferences;
import com.dalrinex.util.ResultCallback;
import com.dalrinex.utils.AnalyticsTracker;
import com.dalrinex.utils.PreferenceStore;
import com.dalrinex.webservices.AccountDetailsTask;
import com.dalrinex.webservices.ApiClient;
import com.dalrinex.webservices.ApiEndpoints;
import com.dalrinex.webservices.SaveAddressTask;
import com.dalrinex.webservices.SaveReminderTask;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as the click handler for the footer's address controls and as the action listener for the
 * account adapter, whose callbacks send reminder, wallet and tooltip actions back into this
 * activity.
 */
public class ImproveYourExperienceActivity extends NikiBaseActivity implements View.OnClickListener, AccountAdapter.AccountActionListener
{
    private ListView improveExpListView;
    private NikiCustomTextView titleText, titleView;
    private NetworkImageView scoreImage;
    private NikiCustomTextView homeLabel, officeLabel, othersLabel;
    private ImageView addressInfoIcon, addNewAddressIcon,homeIcon,officeIcon,othersIcon;
    private LinearLayout homeLayout,officeLayout,othersLayout;
    /**
     * Addresses from the last successful load; null until then, which filterAddressesByTag treats
     * the same as an empty list.
     */
    private List<Address> addresses;
    /**
     * Reminders from the last successful load, passed as JSON to the full reminder list screen;
     * null before the first load.
     */
    private List<Reminder> reminders;
    /**
     * Replaced by a new dialog on every load and dismissed by either detailsCallback method or by
     * onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the saved-address controls; hidden until a loaded response reports addresses as
     * enabled.
     */
    private View footerView;
    /**
     * One adapter for the whole list; detailsCallback swaps its data in place rather than creating
     * a new adapter.
     */
    private AccountAdapter reminderAdapter;
    /**
     * The tooltip now on screen, set by the show listener in showTooltipView and cleared by its
     * dismiss listener, so dismissTooltip never acts on a stale instance.
     */
    private Tooltip tooltip;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_improve_experience);

        setupToolbar();

        improveExpListView = (ListView)findViewById(R.id.improveYourExpListView);
        LayoutInflater inf = getLayoutInflater();
        View headerView = inf.inflate(R.layout.improve_your_exp_header,improveExpListView,false);
        // Header and footer are added before setAdapter, which older ListView versions require.
        // The header also takes list position 0, which shifts every adapter row down by one.
        improveExpListView.addHeaderView(headerView);
        footerView = inf.inflate(R.layout.niki_improve_exp_footer,improveExpListView,false);
        improveExpListView.addFooterView(footerView);
        // Starts hidden so the address controls do not flash before the server says whether
        // addresses are enabled.
        footerView.setVisibility(View.GONE);
        titleText = (NikiCustomTextView)headerView.findViewById(R.id.iyeTitleTv);
        User user = Preferences.getInstance(this).getUser();
        // Without a stored user, the greeting drops the name instead of showing a blank.
        if (user != null)
        {
            titleText.setText("Hello " + user.getName() + ", help us make your experience better");
        }
        else
        {
            titleText.setText("Hello, help us make your experience better");
        }

        addressInfoIcon = (ImageView)footerView.findViewById(R.id.addressMoreInfo);
        addressInfoIcon.setOnClickListener(this);
        addNewAddressIcon = (ImageView)footerView.findViewById(R.id.ivAddNewAddress);
        addNewAddressIcon.setOnClickListener(this);
        homeIcon = (ImageView)footerView.findViewById(R.id.ivHomeAddress);
        officeIcon = (ImageView)footerView.findViewById(R.id.ivWorkAddress);
        othersIcon = (ImageView)footerView.findViewById(R.id.ivOthersAddress);
        homeLabel = (NikiCustomTextView)footerView.findViewById(R.id.labelHome);
        officeLabel = (NikiCustomTextView)footerView.findViewById(R.id.labelOffice);
        othersLabel = (NikiCustomTextView)footerView.findViewById(R.id.labelOthers);
        homeLayout = (LinearLayout)footerView.findViewById(R.id.layoutHome);
        officeLayout = (LinearLayout)footerView.findViewById(R.id.layoutOffice);
        othersLayout = (LinearLayout)footerView.findViewById(R.id.layoutOthers);
        homeLayout.setOnClickListener(this);
        othersLayout.setOnClickListener(this);
        officeLayout.setOnClickListener(this);
        scoreImage = (NetworkImageView) headerView.findViewById(R.id.iVPercentCompleted);
        reminderAdapter = new AccountAdapter(this);
        improveExpListView.setAdapter(reminderAdapter);
        // The listener is set after setAdapter; adapter callbacks such as onReminderToggled and
        // onTooltipRequested reach this activity only through it.
        reminderAdapter.setListener(this);

        // Any change in scroll state (start, fling or stop) closes an open tooltip, so it does not
        // stay pinned while its anchor row moves.
        improveExpListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                dismissTooltip();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        // The first load runs at the end of onCreate, after every view field it fills has been
        // found.
        loadIyeDetails();
    }

    @Override
    public void onReminderClick(Reminder reminder)
    {
        // Editing an existing reminder passes it to the editor; onHeaderClick uses the same path
        // with null to create a new one.
        openReminderEditor(reminder);
    }

    @Override
    public void onReminderToggled(Reminder reminder, boolean isChecked)
    {
        // The toggle is not applied directly; it first goes through a confirmation dialog.
        confirmReminderToggle(reminder, isChecked);
    }

    private void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar();
        titleView = (NikiCustomTextView) findViewById(R.id.niki_title);

        titleView.setText("Improve My Experience");

        // A stored value of 0 counts as unset. The custom logo shows only when a logo resource is
        // stored and the stored gravity is not CENTER.
        if ((Preferences.getInstance(this).getInt("niki-logo-gravity") != Gravity.CENTER) && Preferences.getInstance(this).getInt("niki-logo-resource") != 0)
        {
            ImageView toolbarImage = (ImageView) findViewById(R.id.niki_logo);
            toolbarImage.setImageResource(Preferences.getInstance(this).getInt("niki-logo-resource"));
            toolbarImage.setVisibility(View.VISIBLE);
        }

        if (Preferences.getInstance(this).getInt("niki-title-color") != 0)
        {
            titleView.setTextColor(Preferences.getInstance(this).getInt("niki-title-color"));
        }

        // A stored back icon replaces the default; otherwise the bundled back drawable is used.
        if (Preferences.getInstance(this).getInt("niki-back-icon") != 0)
        {
            toolbar.setNavigationIcon(Preferences.getInstance(this).getInt("niki-back-icon"));
        }
        else
        {
            toolbar.setNavigationIcon(R.drawable.ic_niki_back);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The toolbar's back arrow and the system back key both go through finishScreen,
                // so they set the same result.
                finishScreen();
            }
        });
    }

    @Override
    public void onFooterClick()
    {
        Intent intent = new Intent(this, NikiReminderListActivity.class);
        // The list screen receives the reminders as a JSON string. Gson writes the text "null" if
        // no load has finished yet.
        intent.putExtra("reminders", new Gson().toJson(reminders));

        // Request code 10 is shared with the reminder editor, so a RESULT_OK return from either
        // screen reloads the details.
        startActivityForResult(intent, 10);
        Analytics.trackButtonTap(this, "Sho all reminders");
    }

    @Override
    public void onWalletEdit(String phone,final String walletType)
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.niki_dialog_paytm,null);
        TextView messageView = (TextView) dialogView.findViewById(R.id.tvMessage);

        // The message heading names the wallet type in upper case; the phone field starts with the
        // number the adapter passed in.
        messageView.setText("PHONE NO. LINKED TO "+walletType.toUpperCase());
        final Button button = (Button)dialogView.findViewById(R.id.btnConfirm);

        final EditText numberInput = (EditText) dialogView.findViewById(R.id.paytmContactNumber);
        numberInput.setText(phone);

        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("userId", Preferences.getInstance(ImproveYourExperienceActivity.this).getString("niki-sdk-user-id"));
                    jsonObject.put("walletType",walletType);
                    // Only input whose trimmed length is exactly 10 is sent. For example, "12345"
                    // fails and shows a toast.
                    if(numberInput.getText().toString().trim().length() == 10)
                    {
                        jsonObject.put("phoneNumber",numberInput.getText().toString());
                        new WalletUpdateTask().execute(String.valueOf(jsonObject));
                        Analytics.trackButtonTap(ImproveYourExperienceActivity.this,walletType+" Wallet account updated");
                    }
                    else
                    {
                        Toast.makeText(ImproveYourExperienceActivity.this, "Enter correct number", Toast.LENGTH_SHORT).show();
                        // Returning here skips dismiss below, so the dialog stays open for the
                        // user to fix the number.
                        return;
                    }

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                // Reached after a request is started or after an exception while building the
                // JSON; either way the dialog closes.
                dialog.dismiss();
            }
        });

        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.show();
        // The window background is made transparent so only the inflated layout's own background
        // shows around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onHeaderClick()
    {
        openReminderEditor(null);
    }

    private void openReminderEditor(Reminder reminder)
    {
        // No reminder extra means the editor opens empty to create a new reminder; the result
        // comes back under request code 10.
        Intent intent = new Intent(this, NikiReminderActivity.class);
        if (reminder != null)
        {
            intent.putExtra("reminder", reminder);
        }
        startActivityForResult(intent, 10);
    }

    private void confirmReminderToggle(final Reminder reminder, final boolean isChecked)
    {
        final Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/GothamRoundedMedium.ttf");
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.niki_dialogbox_cancel,null);
        TextView messageView = (TextView) dialogView.findViewById(R.id.tvMessage);
        // When isChecked is true the dialog offers to disable the reminder; otherwise it offers to
        // enable it.
        if (isChecked)
        {
            messageView.setText("Do you want to disable this Reminder?");
        }
        else
        {
            messageView.setText("Do you want to enable this Reminder?");
        }

        final Button confirmButton = (Button)dialogView.findViewById(R.id.btnYes);
        confirmButton.setTypeface(typeface);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("reminderId",reminder.getReminderId());
                    jsonObject.put("userId", Preferences.getInstance(ImproveYourExperienceActivity.this).getString("niki-sdk-user-id"));
                    // The flag sent is the opposite of isChecked, so a true isChecked sends
                    // isEnable false.
                    jsonObject.put("isEnable", !isChecked);
                    // Only disabling saves straight away. Enabling opens the reminder editor
                    // instead, and its RESULT_OK return under code 10 triggers the reload.
                    if (isChecked)
                    {
                        // requestCallback reloads the details whether the save succeeds or fails,
                        // so the list then matches the server.
                        SaveReminderTask task = new SaveReminderTask(String.valueOf(jsonObject), requestCallback, 1);
                        task.execute();
                        Analytics.trackButtonTap(ImproveYourExperienceActivity.this, "IYE Reminder disabled");
                    }
                    else
                    {
                        Analytics.trackButtonTap(ImproveYourExperienceActivity.this, "IYE Reminder enabled");
                        openReminderEditor(reminder);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                dialog.dismiss();
            }
        });

        final Button cancelButton = (Button) dialogView.findViewById(R.id.btnNo);
        cancelButton.setTypeface(typeface);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                // After a cancel, the list rows are rebound from the adapter's data rather than
                // left in the tapped state.
                reminderAdapter.notifyDataSetChanged();
            }
        });

        dialog.setContentView(dialogView);
        // Not cancelable, so the user must press yes or no, and the no path always refreshes the
        // adapter.
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.addressMoreInfo)
        {
            // The info icon only shows an explanatory toast; it starts no request.
            Toast.makeText(this, "Saved Address: Saving your addresses will help us serve you easily", Toast.LENGTH_LONG).show();
        }
        else if (v.getId() == R.id.ivAddNewAddress)
        {
            Intent intent = new Intent(this, NikiAddNewAddressActivity.class);
            // An empty tag opens the add-address screen without a preset label; the result returns
            // under request code 1.
            intent.putExtra("tag", "");
            startActivityForResult(intent,1);
        }
        else if (v.getId() == R.id.layoutHome)
        {
            // The filter result is null when there are no addresses or no home match. Either case
            // opens the add screen tagged "Home" instead of an empty dialog.
            List<Address> addresses = filterAddressesByTag("home");
            if ((addresses == null) || (addresses.size() <= 0))
            {
                Intent intent = new Intent(this, NikiAddNewAddressActivity.class);
                intent.putExtra("tag", "Home");
                startActivityForResult(intent,1);
            }
            else
            {
                showAddressDialog(addresses, "Home");
            }
        }
        else if (v.getId() == R.id.layoutOffice)
        {
            List<Address> addresses = filterAddressesByTag("office");
            if ((addresses == null) || (addresses.size() <= 0))
            {
                Intent intent = new Intent(this, NikiAddNewAddressActivity.class);
                intent.putExtra("tag", "Office");
                startActivityForResult(intent,1);
            }
            else
            {
                showAddressDialog(addresses, "Office");
            }
        }
        else if (v.getId() == R.id.layoutOthers)
        {
            // An empty tag falls to the filter's default branch, which returns every address not
            // tagged home or office.
            List<Address> addresses = filterAddressesByTag("");
            if ((addresses == null) || (addresses.size() <= 0))
            {
                Intent intent = new Intent(this, NikiAddNewAddressActivity.class);
                intent.putExtra("tag", "");
                startActivityForResult(intent,1);
            }
            else
            {
                // The Others slot shows all such addresses under the title "Addresses" rather than
                // one entry.
                showAddressDialog(addresses, "Addresses");
            }
        }
    }

    private void showAddressDialog(List<Address> addressList, String title)
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/GothamRoundedMedium.ttf");

        TextView dialogTitle = new TextView(this);
        dialogTitle.setText(title);
        dialogTitle.setTypeface(typeface);

        dialogTitle.setPadding(30, 20, 20, 20);

        TextView okView = new TextView(this);
        // The OK row is a fixed 100 pixels tall and fills the dialog width.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100);
        okView.setLayoutParams(layoutParams);
        okView.setGravity(Gravity.CENTER);
        okView.setPadding(10, 10, 10, 10);
        okView.setTextColor(getResources().getColor(R.color.buttonsSelected));
        okView.setText(getString(R.string.ok));
        okView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        ListView listView = new ListView(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        final LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.addView(dialogTitle);
        dialogLayout.addView(listView);
        dialogLayout.addView(okView);
        // getLayoutParams is only usable here because addView has already given the title default
        // LinearLayout.LayoutParams; doing this before addView would find none.
        LinearLayout.LayoutParams linearLayout = (LinearLayout.LayoutParams) dialogTitle.getLayoutParams();
        linearLayout.setMargins(10, 10, 10, 10);
        dialogTitle.setLayoutParams(linearLayout);

        dialog.setContentView(dialogLayout);
        AddressAdapter addressAdapter = new AddressAdapter(this, false);
        listView.setAdapter(addressAdapter);
        // Addresses are handed to the adapter after it is attached; the dialog only displays them
        // and offers no edit action.
        addressAdapter.addAddresses(addressList);
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        try
        {
            // Code 1 comes from the add-address screen. Its returned address is serialized to JSON
            // and saved, and requestCallback reloads afterwards.
            if ((resultCode == Activity.RESULT_OK) && (requestCode == 1))
            {
                Address address = (Address) intent.getSerializableExtra("address");
                String addressJson = new Gson().toJson(address);

                SaveAddressTask task = new SaveAddressTask(addressJson, requestCallback);
                task.execute();
            }

            // Code 10 comes from the reminder editor or the reminder list; the reminder screens do
            // the saving, so this path only reloads.
            if ((resultCode == Activity.RESULT_OK) && (requestCode == 10))
            {
                loadIyeDetails();
            }
        }
        catch (Exception ex)
        {
            // Any exception while reading the result, such as from a null intent, is printed and
            // the screen stays as it was.
            ex.printStackTrace();
        }
    }

    /**
     * One shared callback for address and reminder saves. Success and failure both end in a
     * reload, and failure also shows the server's message.
     */
    ResultCallback requestCallback = new ResultCallback()
    {
        @Override
        public void onComplete()
        {
            loadIyeDetails();
        }

        @Override
        public void onError(final String message)
        {
            // The toast is posted to the UI thread because this callback may run on another
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ImproveYourExperienceActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
            loadIyeDetails();
        }
    };

    private void loadIyeDetails()
    {
        try
        {
            if (AppUtils.isNetworkAvailable(this))
            {
                // runOnUiThread lets loadIyeDetails be called from any thread; on the UI thread
                // the runnable runs at once.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog = new ProgressDialog(ImproveYourExperienceActivity.this);
                        progressDialog.setMessage("Please wait...");
                        progressDialog.show();
                    }
                });
                // Request parameters come from the stored user id and merchant name, plus fixed
                // platform and version values.
                HashMap<String, String> params = new HashMap<>();
                params.put("userId", Preferences.getInstance(this).getString("niki-sdk-user-id"));
                params.put("Platform", "mobile");
                params.put("SDKMerchant",Preferences.getInstance(this).getString("niki-sdk-merchant-name"));
                params.put("version", "2.27");
                AccountDetailsTask task = new AccountDetailsTask(ImproveYourExperienceActivity.this,params,detailsCallback);
                task.execute();
            }
            else
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ImproveYourExperienceActivity.this, "Network not available!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    AccountDetailsTask.AccountDetailsCallback detailsCallback = new AccountDetailsTask.AccountDetailsCallback() {
        @Override
        public void onDetailsLoaded(List<AccountDetail> accountDetailList, IYEDetails details)
        {
            Log.d("IYEDetails response",accountDetailList.size()+"  ");
            // The adapter gets the new account rows before the tooltip step runs, so the positions
            // scrolled to below exist.
            reminderAdapter.setAccounts(accountDetailList);
            addresses = details.getAddressList();
            // The footer shows only when the response enables addresses. Tags are marked only
            // then, so hidden slots are never updated.
            if (details.isAddressEnabled())
            {
                markAddressTags(details.getAddressList());
                footerView.setVisibility(View.VISIBLE);
            }
            else
            {
                footerView.setVisibility(View.GONE);
            }
            loadScoreImage(details.getScore());
            // reminders is set here and read later by onFooterClick.
            reminders = details.getReminders();

            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            // Runs last, after the data is in place and the progress dialog is gone, so a scroll
            // or tooltip lands on the filled list.
            scrollToTooltipPosition();
        }

        @Override
        public void onDetailsFailed()
        {
            Log.d("IYEDetails error","  ");
            // A failed load only closes the progress dialog; the previous data and footer state
            // stay as they were.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
    };

    private void markAddressTags(List<Address> addresses)
    {
        // Icons and labels are only switched on, never off. For example, tags ["Home", "Gym"]
        // light Home and Others and leave Office as it was.
        if ((addresses != null && addresses.size() > 0))
        {
            for (Address address : addresses)
            {
                if(address.getTag().equalsIgnoreCase("home"))
                {
                    homeIcon.setImageResource(R.drawable.iye_home_on);
                    homeLabel.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                }
                else if(address.getTag().equalsIgnoreCase("office"))
                {
                    officeIcon.setImageResource(R.drawable.iye_office_on);
                    officeLabel.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                }
                else
                {
                    othersIcon.setImageResource(R.drawable.iye_others_on);
                    othersLabel.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                }
            }
        }
    }

    // "home" and "office" yield only the first match (or null if none); any other tag yields all remaining addresses
    private List<Address> filterAddressesByTag(String tag)
    {
        // The switch below compares the tag case-sensitively, so callers pass lowercase "home" or
        // "office", or anything else for the others branch.
        List<Address> filteredAddresses = new ArrayList<Address>();
        // With no addresses loaded, null is returned for every tag, and callers check for null as
        // well as for size.
        if ((addresses != null) && (addresses.size() > 0))
        {
            switch (tag)
            {
                case "office":
                    for (Address address : addresses)
                    {
                        if (address.getTag().equalsIgnoreCase("office"))
                        {
                            filteredAddresses.add(address);
                            return filteredAddresses;
                        }
                    }
                    // Breaking out without a match leads to the final return null, not an empty
                    // list.
                    break;
                case "home":
                    for (Address address : addresses)
                    {
                        if (address.getTag().equalsIgnoreCase("home"))
                        {
                            filteredAddresses.add(address);
                            return filteredAddresses;
                        }
                    }
                    break;
                default:
                    for (Address address : addresses)
                    {
                        if (!address.getTag().equalsIgnoreCase("home") && !address.getTag().equalsIgnoreCase("office"))
                        {
                            filteredAddresses.add(address);
                        }
                    }
                    // The default branch can return an empty list. With tags ["Home", "Office",
                    // "Gym"], it returns just the "Gym" address.
                    return filteredAddresses;
            }
        }
        return null;
    }

    private void loadScoreImage(int actualScore)
    {
        ImageLoader imageLoader = SdkInstance.getInstance(this).getImageLoader(this);
        // This drawable shows until the network image loads.
        scoreImage.setDefaultImageResId(R.drawable.twenty);
        // The configured base is used unless it is null; only then is the built-in host used.
        String imageHost = NikiConfig.SCORE_IMAGE_BASE_URL_ENDPOINT != null ? NikiConfig.SCORE_IMAGE_BASE_URL_ENDPOINT : "https://cdn.example/extra-icons/";

        // Only exact multiples of 10 from 10 to 100 have their own image. For example, a score of
        // 45 or 0 falls to the default branch.
        switch (actualScore)
        {
            case 10:
                scoreImage.setImageUrl(imageHost + "ten.png",imageLoader);
                break;
            case 20:
                scoreImage.setImageUrl(imageHost + "twenty.png",imageLoader);
                break;
            case 30:
                scoreImage.setImageUrl(imageHost + "thirty.png",imageLoader);
                break;
            case 40:
                scoreImage.setImageUrl(imageHost + "fourty.png",imageLoader);
                break;
            case 50:
                scoreImage.setImageUrl(imageHost + "fifty.png",imageLoader);
                break;
            case 60:
                scoreImage.setImageUrl(imageHost + "sixty.png",imageLoader);
                break;
            case 70:
                scoreImage.setImageUrl(imageHost + "seventy.png",imageLoader);
                break;
            case 80:
                scoreImage.setImageUrl(imageHost + "eighty.png",imageLoader);
                break;
            case 90:
                scoreImage.setImageUrl(imageHost + "ninty.png",imageLoader);
                break;
            case 100:
                scoreImage.setImageUrl(imageHost + "hundred.png",imageLoader);
                break;
            default:
                // Unmatched scores share the image used for 10.
                scoreImage.setImageUrl(imageHost + "ten.png",imageLoader);
                break;
        }
    }

    private void finishScreen()
    {
        try
        {
            Intent intent = new Intent();
            // RESULT_OK with an empty intent tells the calling screen that this one closed
            // normally.
            setResult(RESULT_OK, intent);
            // This calls the superclass back handling directly, because this class's onBackPressed
            // calls finishScreen and calling it here would loop.
            super.onBackPressed();
        }
        catch (Exception ex)
        {}
    }

    @Override
    public void onBackPressed()
    {
        finishScreen();
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            // A dialog still showing while the activity is destroyed would leak its window, so it
            // is closed first.
            if (progressDialog != null && progressDialog.isShowing())
            {
                 progressDialog.dismiss();
            }
            progressDialog = null;
            // Closes any tooltip still attached to this activity's views before they are torn
            // down.
            dismissTooltip();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Sends the wallet JSON built in onWalletEdit, with the request on a background thread and the
     * result handled on the UI thread.
     */
    private class WalletUpdateTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // params[0] is the JSON body string passed to execute.
                String response = ApiClient.post(ApiEndpoints.PAYTM_URL, params[0]);
                return response;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // null signals failure to onPostExecute, whether from an exception or a missing
            // response.
            return null;
        }

        @Override
        protected void onPostExecute(String response)
        {
            super.onPostExecute(response);
            // On success, the raw response text is shown as a toast and the details reload so the
            // new number appears.
            if (response != null)
            {
                Toast.makeText(ImproveYourExperienceActivity.this, response, Toast.LENGTH_SHORT).show();
                loadIyeDetails();
            }
            else
            {
                Toast.makeText(ImproveYourExperienceActivity.this, "Wallet account could not be updated", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // The stored tooltip count decides which list position to bring into view next
    private void scrollToTooltipPosition() {
        // Read after every successful load, so the same step repeats on each reload until
        // something raises the count.
        int tooltipCount = PreferenceStore.getInstance(this).getInt("tooltip_iye");
        // List positions count the header as 0. Counts 0 to 2 only scroll. Count 3 jumps straight
        // to position 11 and asks for the add-address tooltip, which raises the count to 4. From 4
        // on no case matches and nothing moves.
        switch (tooltipCount) {
            case 0:
                improveExpListView.smoothScrollToPosition(9);
                break;
            case 1:
                improveExpListView.smoothScrollToPosition(10);
                break;
            case 2:
                improveExpListView.smoothScrollToPosition(1);
                break;
            case 3:
                improveExpListView.setSelection(11);
                onTooltipRequested(addNewAddressIcon, "Quick access to frequent ordering locations ");
                break;
        }
    }

    @Override
    public void onTooltipRequested(final View anchor, final String tooltipText) {
        // The counter is raised at once, before the delayed show, so it moves forward even if the
        // tooltip never appears.
        int tooltipCount = PreferenceStore.getInstance(this).getInt("tooltip_iye");
        PreferenceStore.getInstance(this).putInt("tooltip_iye", tooltipCount + 1);
        // The one-second delay, on the thread that calls this method, gives the scroll started in
        // scrollToTooltipPosition time to settle before the tooltip attaches to its anchor.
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
            // Tracked right after show with the tooltip text, so each appearance can be matched to
            // the "Tooltip disappeared" event from the dismiss listener.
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
        // The isShowing check means a tooltip already closed by touch is not dismissed a second
        // time.
        if (tooltip != null && tooltip.isShowing()) {
            tooltip.dismiss();
        }
    }
}
