/*
 * Shows the user's reminders, decoded from a JSON extra, in a list, and lets the user add, edit,
 * enable or disable, and bulk-delete them. A long press puts the list into selection mode. In that
 * mode taps toggle rows, and the delete icon posts the selected ids through DeleteRemindersTask;
 * back leaves selection mode before it leaves the screen. Adding and editing happen in
 * NikiReminderActivity, and every change sent to the server is followed by loadReminders, which
 * refetches account details and hands the reminders to the adapter. needsRefresh records that
 * something changed, so leaving with back returns RESULT_OK to the caller.
 */
package com.dalrinex.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrinex.R;
import com.dalrinex.adapters.ReminderAdapter;
import com.dalrinex.util.Analytics;
import com.dalrinex.util.ResultCallback;
import com.dalrinex.util.Preferences;
import com.dalrinex.util.AppUtils;
import com.dalrinex.models.AccountDetail;
import com.dalrinex.models.IYEDetails;
import com.dalrinex.models.Reminder;
import com.dalrinex.models.Response;
import com.dalrinex.webservices.AccountDetailsTask;
import com.dalrinex.webservices.ApiEndpoints;
import com.dalrinex.webservices.ApiClient;
import com.dalrinex.webservices.SaveReminderTask;
import com.dalrinex.widgets.NikiCustomTextView;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NikiReminderListActivity extends NikiBaseActivity implements ReminderAdapter.ToggleListener {
    private ListView listView;
    private ReminderAdapter reminderAdapter;
    /**
     * Kept in step with the adapter's own selection mode: the long-press handler and
     * handleBackPress always set both together.
     */
    private boolean selectionMode = false;
    private ImageView deleteButton;
    private NikiCustomTextView addReminderButton;
    /**
     * Set as soon as a delete, toggle or edit is submitted, whether or not the server accepts it.
     * Only handleBackPress reads it; the toolbar arrow calls finish() without setting a result.
     */
    private boolean needsRefresh = false;

    /**
     * Created by DeleteRemindersTask.onPreExecute and stays null until the first delete. It is
     * dismissed by whichever callback ends that request, including detailsCallback after the
     * reload that follows a delete.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.niki_reminder_list_activity);

        String reminders = getIntent().getStringExtra("reminders");
        // The anonymous TypeToken subclass captures the full generic type List<Reminder>, which
        // erasure would otherwise lose, so Gson can build Reminder objects rather than generic
        // maps.
        Type listType = new TypeToken<List<Reminder>>() {
        }.getType();
        Gson gson = new Gson();
        List<Reminder> reminderList = gson.fromJson(reminders, listType);
        listView = (ListView) findViewById(R.id.remindersList);
        listView.setLongClickable(true);
        reminderAdapter = new ReminderAdapter(NikiReminderListActivity.this);
        listView.setAdapter(reminderAdapter);

        reminderAdapter.setReminders(reminderList);
        // Returning true consumes the long press, so the item-click listener does not also fire
        // for the same gesture.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                reminderAdapter.setSelectionMode(true);
                selectionMode = true;
                // deleteButton is assigned further down in onCreate, which finishes before any
                // touch can arrive, so it is set by the time this runs.
                deleteButton.setVisibility(View.VISIBLE);
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // In selection mode a tap only flips the row's selection; otherwise it opens
                    // the editor for that reminder with request code 10.
                    if (selectionMode) {
                        reminderAdapter.toggleSelection(position);
                    } else {
                        Reminder reminder = (Reminder) parent.getAdapter().getItem(position);
                        if (reminder != null) {
                            openReminderEditor(reminder);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        deleteButton = (ImageView) findViewById(R.id.deleteReminderLayout);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Scans every adapter position and collects the ids of the rows marked
                    // selected. The order of the ids follows the list order.
                    JSONArray jsonReminderIds = new JSONArray();
                    Reminder reminderModel;
                    int length = reminderAdapter.getCount();
                    for (int i = 0; i < length; i++) {
                        reminderModel = reminderAdapter.getReminder(i);
                        if (reminderModel.isSelected()) {
                            jsonReminderIds.put(reminderModel.getReminderId());
                        }
                    }

                    // With nothing selected no request is made; the user gets a toast and
                    // selection mode stays on.
                    if (jsonReminderIds.length() < 1) {
                        Toast.makeText(NikiReminderListActivity.this, "Please select reminders to delete", Toast.LENGTH_LONG).show();

                    } else {
                        needsRefresh = true;
                        JSONObject jsonRequest;
                        jsonRequest = new JSONObject();
                        jsonRequest.put("userId", Preferences.getInstance(NikiReminderListActivity.this).getString("niki-sdk-user-id"));
                        jsonRequest.put("reminderIds", jsonReminderIds);
                        // The JSON body travels as the task's single string parameter and reaches
                        // sendDeleteRequest as urls[0].
                        new DeleteRemindersTask().execute(String.valueOf(jsonRequest));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        setupToolbar();
        addReminderButton = (NikiCustomTextView) findViewById(R.id.addnewReminder);
        addReminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NikiReminderListActivity.this, NikiReminderActivity.class);
                // Request code 1 marks a new reminder. onActivityResult uses it to tell this case
                // apart from an edit, which uses code 10.
                startActivityForResult(i, 1);
            }
        });

        // Registered after the adapter is filled, so switch changes in any row arrive at onToggle.
        reminderAdapter.setToggleListener(this);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar();
        NikiCustomTextView txtTitle = (NikiCustomTextView) findViewById(R.id.niki_title);
        txtTitle.setText("Reminders");

        // The logo is shown only when the stored gravity is not CENTER and a logo resource is
        // stored; an int preference of 0 is treated as unset here and in the colour and icon
        // checks below.
        if (Preferences.getInstance(this).getInt("niki-logo-gravity") != Gravity.CENTER && Preferences.getInstance(this).getInt("niki-logo-resource") != 0) {
            ImageView iv = (ImageView) findViewById(R.id.niki_logo);
            iv.setImageResource(Preferences.getInstance(this).getInt("niki-logo-resource"));
            iv.setVisibility(View.VISIBLE);
        }

        if (Preferences.getInstance(this).getInt("niki-title-color") != 0) {
            txtTitle.setTextColor(Preferences.getInstance(this).getInt("niki-title-color"));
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

    @Override
    public void onToggle(Reminder reminder, boolean isActive) {
        showToggleDialog(reminder, isActive);
    }

    private void openReminderEditor(Reminder reminder) {
        Intent i = new Intent(NikiReminderListActivity.this, NikiReminderActivity.class);
        if (reminder != null) {
            i.putExtra("reminder", reminder);
        }
        startActivityForResult(i, 10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes reload the list on RESULT_OK; only an edit (code 10) also sets needsRefresh.
        // Cancelled results leave the list as it is.
        if (resultCode == RESULT_OK && requestCode == 1) {
            loadReminders();
        } else if (resultCode == RESULT_OK && requestCode == 10) {
            loadReminders();
            needsRefresh = true;
        }
    }

    private void showToggleDialog(final Reminder reminder, final boolean active) {
        // The font is created from assets each time the dialog opens and is applied to both
        // buttons.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/GothamRoundedMedium.ttf");

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.niki_dialogbox_cancel, null);

        TextView textView = (TextView) layout.findViewById(R.id.tvMessage);
        // The prompt names the state the reminder is moving to: an active reminder is offered
        // disabling.
        if (active) {
            textView.setText("Do you want to disable this Reminder?");
        } else {
            textView.setText("Do you want to enable this Reminder?");
        }

        Button confirmButton = (Button) layout.findViewById(R.id.btnYes);
        confirmButton.setTypeface(typeFace);

        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    needsRefresh = true;
                    JSONObject jsonRequest;
                    jsonRequest = new JSONObject();
                    jsonRequest.put("reminderId", reminder.getReminderId());
                    jsonRequest.put("userId", Preferences.getInstance(NikiReminderListActivity.this).getString("niki-sdk-user-id"));
                    // isEnable is the inverse of the current state. Only the disable branch posts
                    // this request, through SaveReminderTask with toggleRequestCallback. The
                    // enable branch opens the editor instead, so its outcome returns through
                    // onActivityResult with code 10.
                    jsonRequest.put("isEnable", !active);

                    if (active) {
                        new SaveReminderTask(String.valueOf(jsonRequest), toggleRequestCallback, 1).execute();
                        Analytics.trackButtonTap(NikiReminderListActivity.this, "IYE Reminder disabled");
                    } else {
                        openReminderEditor(reminder);
                        Analytics.trackButtonTap(NikiReminderListActivity.this, "IYE Reminder enabled");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the try block, so the dialog closes even if building the request
                // threw.
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) layout.findViewById(R.id.btnNo);
        cancelButton.setTypeface(typeFace);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Choosing No sends nothing to the server and asks the adapter to refresh before
                // the dialog closes.
                reminderAdapter.refresh();
                dialog.dismiss();
            }
        });

        dialog.setContentView(layout);
        // Because the dialog cannot be cancelled, only the Yes and No buttons close it, and each
        // of them handles the reminder's state.
        dialog.setCancelable(false); // back button to not dismiss the dialog
        dialog.show();
        // Replaces the window background after show(), so only the inflated layout's own drawing
        // is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    private void handleBackPress() {
        // The first back press leaves selection mode and hides the delete icon. A back press
        // outside selection mode returns the result and finishes.
        if (selectionMode) {
            selectionMode = false;
            reminderAdapter.setSelectionMode(false);
            deleteButton.setVisibility(View.GONE);
        } else {
            if (needsRefresh) {
                setResult(RESULT_OK, new Intent());
            }
            finish();
        }
    }

    /**
     * Both outcomes of a disable request reload from the server, so each row shows the stored
     * state whether or not the change succeeded.
     */
    ResultCallback toggleRequestCallback = new ResultCallback() {
        @Override
        public void onComplete() {
            NikiReminderListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadReminders();
                }
            });
        }

        @Override
        public void onError(final String message) {
            // The reload and the toast are posted through runOnUiThread, so they run on the UI
            // thread whichever thread SaveReminderTask calls back on.
            NikiReminderListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadReminders();
                    Toast.makeText(NikiReminderListActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Without a network the user gets a toast and no request is made. In that case detailsCallback
     * never runs, so a progress dialog left open by a delete is not dismissed here.
     */
    private void loadReminders() {
        if (AppUtils.isNetworkAvailable(NikiReminderListActivity.this)) {
            HashMap<String, String> reqMap = new HashMap<>();
            reqMap.put("userId", Preferences.getInstance(NikiReminderListActivity.this).getString("niki-sdk-user-id"));
            reqMap.put("Platform", "mobile");
            reqMap.put("SDKMerchant", Preferences.getInstance(NikiReminderListActivity.this).getString("niki-sdk-merchant-name"));
            reqMap.put("version", "2.27");
            // The request map carries the stored user id and merchant name along with fixed
            // platform and version values; the result arrives in detailsCallback.
            new AccountDetailsTask(NikiReminderListActivity.this, reqMap, detailsCallback).execute();
        } else {
            Toast.makeText(NikiReminderListActivity.this, "Network not available!", Toast.LENGTH_SHORT).show();
        }
    }

    AccountDetailsTask.AccountDetailsCallback detailsCallback = new AccountDetailsTask.AccountDetailsCallback() {
        @Override
        public void onDetailsLoaded(List<AccountDetail> details, IYEDetails iyeDetails) {
            // The list is replaced only when the payload holds a reminder list; a null IYEDetails
            // or a null list keeps the rows currently shown.
            if (iyeDetails != null && iyeDetails.getReminders() != null) {
                reminderAdapter.setReminders(iyeDetails.getReminders());
            }
            // Dismissing here ends the progress shown by a delete whose result was routed to a
            // reload.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onDetailsFailed() {
            try {
                Log.d("IYEDetails error", "  ");
                Toast.makeText(NikiReminderListActivity.this, "Error in processing, Please try after some time!", Toast.LENGTH_SHORT).show();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The progress dialog is shown on the UI thread, the POST runs on a background thread, and
     * onPostExecute returns to the UI thread to report the result.
     */
    private class DeleteRemindersTask extends AsyncTask<String, Void, Response> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(NikiReminderListActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
        }

        protected Response doInBackground(String... params) {
            return sendDeleteRequest(params);
        }


        protected Response sendDeleteRequest(final String... urls) {
            try {
                // urls[0] is the JSON request body, not a URL. The endpoint is fixed.
                String resultString = ApiClient.post(ApiEndpoints.IYE_REMINDER_DELETE_URL, urls[0]);

                // A null reply, unparsable JSON or any thrown exception ends in null, which
                // onPostExecute treats as a generic failure.
                if (resultString != null) {
                    Response response = new Response();
                    JSONObject jObj = new JSONObject(resultString);

                    if (jObj != null) {

                        // A missing "message" or "success" field leaves the Response default for
                        // that field.
                        if (jObj.has("message")) {
                            response.setMessage(jObj.getString("message"));
                        }


                        if (jObj.has("success")) {
                            response.setIsError(jObj.getBoolean("success"));
                        }
                        return response;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);
            try {
                // The analytics event is recorded for every outcome, including failures.
                Analytics.trackButtonTap(NikiReminderListActivity.this, "IYE Reminder deleted");
                // There are three outcomes. If isError is false, the server message is shown and
                // the dialog is dismissed. If isError is true, the message is shown and
                // loadReminders runs, and its callback dismisses the dialog. If the response is
                // null, a generic error is shown and the dialog is dismissed.
                if (response != null && !response.isError()) {
                    Toast.makeText(NikiReminderListActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else if (response != null && response.isError()) {
                    Toast.makeText(NikiReminderListActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                    loadReminders();
                } else {
                    Toast.makeText(NikiReminderListActivity.this, "Error in processing, Please try after some time!", Toast.LENGTH_SHORT).show();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
