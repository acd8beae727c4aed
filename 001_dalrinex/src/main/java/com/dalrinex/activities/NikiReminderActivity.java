/*
 * Lets the user create a reminder, or edit or delete one passed in through the launching intent's
 * "reminder" extra. onCreate binds the views and fills the category spinner, either from a JSON
 * list cached in preferences or from keywords in the stored domains. It then prefills the form
 * from the existing reminder, or defaults to the current moment and a one-time frequency. The
 * calendar, frequency string and seven-flag reminderDays array are changed by the pickers and by
 * frequency and day taps, and saveReminder reads them to build a JSON body for SaveReminderTask.
 * Save and delete both end in finishAfterSave, which returns RESULT_OK only after a success has
 * been flagged.
 */
package com.dalrinex.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dalrinex.R;
import com.dalrinex.models.Domain;
import com.dalrinex.models.DomainsRepository;
import com.dalrinex.models.Reminder;
import com.dalrinex.models.Response;
import com.dalrinex.util.Analytics;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;
import com.dalrinex.util.ResultCallback;
import com.dalrinex.webservices.ApiClient;
import com.dalrinex.webservices.ApiEndpoints;
import com.dalrinex.webservices.SaveReminderTask;
import com.dalrinex.widgets.NikiCustomTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so one onClick dispatches taps for the date and time
 * rows, the edit icon, the three frequency labels and the seven weekday labels by view id.
 */
public class NikiReminderActivity extends NikiBaseActivity implements View.OnClickListener{

    /**
     * titleText belongs to the toolbar; the three frequency labels act as a single-choice group
     * whose state is shown only through text colour.
     */
    private NikiCustomTextView titleText, dateText, timeText, frequencyOnceText, frequencyWeeklyText, frequencyMonthlyText, reminderDaysTitle;
    private LinearLayout dateLayout, timeLayout, switchLayout;
    /**
     * Holds the moment that will be sent as scheduleTime; the date and time listeners change its
     * fields in place, so it keeps any parts the user never picks.
     */
    private Calendar calendar;
    private Spinner subdomainSpinner;
    private EditText titleEdit;
    /**
     * Always one of "once", "weekly" or "monthly"; setFrequency changes it, and the value is sent
     * unchanged as repeatFrequency.
     */
    private String frequency = "once";
    private Button saveButton;
    /**
     * Set only after a successful save or delete callback; finishAfterSave reads it to choose
     * between RESULT_OK and the default back behaviour, then resets it.
     */
    private boolean reminderSaved = false;
    private NikiCustomTextView mondayText, tuesdayText, wednesdayText, thursdayText, fridayText, saturdayText, sundayText;
    /**
     * One 0/1 flag per weekday, index 0 for Monday through 6 for Sunday, matching the order of the
     * day views handled in onClick.
     */
    private int[] reminderDays = new int[7];
    /**
     * Shared by the save and delete flows; each flow creates a new dialog here, and the callbacks
     * dismiss whichever dialog is current.
     */
    private ProgressDialog progressDialog;
    private LinearLayout daysLayout;
    private ImageView editTitleIcon;
    /**
     * Category names backing the spinner. It stays null when the cached preference holds an empty
     * array or cannot be parsed.
     */
    private List<String> subdomains;

    /**
     * The reminder being edited, or null when creating one; it decides the prefill, whether the
     * delete item shows, the reminderId sent on save and the analytics label.
     */
    private Reminder editedReminder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.niki_activity_reminder);
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/GothamRoundedBook.ttf");
        // Read before any view setup because every later branch in onCreate tests it.
        editedReminder = (Reminder) getIntent().getSerializableExtra("reminder");
        setupToolbar();
        // Starts at the current time, so a new reminder saved without touching the pickers is
        // scheduled for the moment the screen opened.
        calendar = Calendar.getInstance();
        subdomainSpinner = (Spinner) findViewById(R.id.reminderCategorySpinner);
        titleEdit = (EditText) findViewById(R.id.reminderTitle);
        dateText = (NikiCustomTextView) findViewById(R.id.tvTxtDate);
        timeText = (NikiCustomTextView) findViewById(R.id.tvTxtTime);
        dateLayout = (LinearLayout) findViewById(R.id.linearLayoutDate);
        timeLayout = (LinearLayout) findViewById(R.id.linearLayoutTime);
        timeLayout.setOnClickListener(this);
        dateLayout.setOnClickListener(this);
        frequencyOnceText = (NikiCustomTextView) findViewById(R.id.frequencyOnce);
        frequencyOnceText.setOnClickListener(this);
        frequencyWeeklyText = (NikiCustomTextView) findViewById(R.id.frequencyWeekly);
        frequencyWeeklyText.setOnClickListener(this);
        frequencyMonthlyText = (NikiCustomTextView) findViewById(R.id.frequencyMonthly);
        frequencyMonthlyText.setOnClickListener(this);
        reminderDaysTitle = (NikiCustomTextView) findViewById(R.id.titleReminderDays);
        mondayText = (NikiCustomTextView) findViewById(R.id.monday);
        mondayText.setOnClickListener(this);
        tuesdayText = (NikiCustomTextView) findViewById(R.id.tuesday);
        tuesdayText.setOnClickListener(this);
        wednesdayText = (NikiCustomTextView) findViewById(R.id.wednesday);
        wednesdayText.setOnClickListener(this);
        thursdayText = (NikiCustomTextView) findViewById(R.id.thrusday);
        thursdayText.setOnClickListener(this);
        fridayText = (NikiCustomTextView) findViewById(R.id.friday);
        fridayText.setOnClickListener(this);
        saturdayText = (NikiCustomTextView) findViewById(R.id.saturday);
        saturdayText.setOnClickListener(this);
        sundayText = (NikiCustomTextView) findViewById(R.id.sunday);
        sundayText.setOnClickListener(this);
        daysLayout = (LinearLayout) findViewById(R.id.daysLayout);
        editTitleIcon = (ImageView) findViewById(R.id.editTitle);
        editTitleIcon.setOnClickListener(this);
        switchLayout = (LinearLayout) findViewById(R.id.switchWrap);

        //check subdomain list in preference
        String subdomainList = Preferences.getInstance(this).getString("niki-sdk-reminder_subdomain_list");
        // A cached list takes priority over the domain keywords. If the cache holds something
        // other than a JSON array of strings, the exception is only printed and the spinner gets
        // no adapter.
        if (subdomainList != null) {
            try {
                JSONArray subdomainJsonArray = new JSONArray(subdomainList);
                // An empty cached array leaves subdomains null rather than an empty list, so the
                // adapter step below is skipped.
                if (subdomainJsonArray != null && subdomainJsonArray.length() > 0) {
                    subdomains = new ArrayList<>();
                    for (int i = 0; i < subdomainJsonArray.length(); i++) {
                        String subdomain = subdomainJsonArray.getString(i);
                        subdomains.add(subdomain);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Fallback path: each stored domain name is lower-cased and matched against keywords,
            // and one domain can add several entries. A name containing both "bus" and "hotel",
            // for example, adds "Bus" and then "Hotel".
            List<Domain> activeDomains = DomainsRepository.getAllDomains(this);
            subdomains = new ArrayList<>();
            if (activeDomains != null && activeDomains.size() > 0) {
                for (Domain domain : activeDomains) {
                    if (domain.getName().toLowerCase().contains("bus")) {
                        subdomains.add("Bus");
                    }
                    if (domain.getName().toLowerCase().contains("cab")) {
                        subdomains.add("Cab");
                    }
                    if (domain.getName().toLowerCase().contains("recharge")) {
                        subdomains.add("Recharge");
                    }
                    // Any domain name containing "bill" adds all six bill categories at once, in
                    // this fixed order.
                    if (domain.getName().toLowerCase().contains("bill")) {
                        subdomains.add("Postpaid");
                        subdomains.add("Electricity");
                        subdomains.add("DTH");
                        subdomains.add("Datacard");
                        subdomains.add("Gas");
                        subdomains.add("Water");
                    }
                    if (domain.getName().toLowerCase().contains("hotel")) {
                        subdomains.add("Hotel");
                    }
                    if (domain.getName().toLowerCase().contains("events")) {
                        subdomains.add("Events");
                    }
                    if (domain.getName().toLowerCase().contains("laundry")) {
                        subdomains.add("Laundry");
                    }
                    if (domain.getName().toLowerCase().contains("burger")) {
                        subdomains.add("Burger");
                    }
                }
            }
        }

        // The spinner only gets an adapter when there is at least one category; later calls to
        // getSelectedItem give null without one, and the reminder is then saved with no category.
        if (subdomains != null && subdomains.size() > 0) {
            ArrayAdapter subdomainAdapter = new ArrayAdapter(this, R.layout.niki_spinner_item, subdomains);
            subdomainAdapter.setDropDownViewResource(R.layout.spinner_background);
            subdomainSpinner.setAdapter(subdomainAdapter);
        }

        saveButton = (Button) findViewById(R.id.saveReminderButton);
        saveButton.setTypeface(typeFace);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveReminder();
            }
        });

        if (editedReminder != null) {
            // Loads the stored schedule time into the shared calendar so the pickers open on it
            // and a save without changes keeps the same date and minute.
            calendar.setTimeInMillis(editedReminder.getScheduleTime());
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("a", Locale.US);
                String amPM = simpleDateFormat.format(editedReminder.getScheduleTime());
                Logger.debug("Reminder", amPM);
                if (amPM != null) {
                    // Keeps the calendar in the half of the day that the formatted marker names
                    if (amPM.toLowerCase().contains("am")) {
                        calendar.set(Calendar.AM_PM, Calendar.AM);
                    } else {
                        calendar.set(Calendar.AM_PM, Calendar.PM);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // When editing, the title is locked until the pencil icon is tapped; onClick on
            // editTitle re-enables it.
            editTitleIcon.setVisibility(View.VISIBLE);
            titleEdit.setEnabled(false);
            titleEdit.setText(editedReminder.getTitle());
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);
            dateText.setText(dateFormat.format(editedReminder.getScheduleTime()));
            dateText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            timeText.setText(timeFormat.format(editedReminder.getScheduleTime()));
            timeText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
            if (editedReminder.getDaysOfReminder() != null) {
                // The lookahead split cuts the string between every character. For example
                // "1010000" gives seven one-digit strings, so reminderDays becomes Monday and
                // Wednesday on.
                String[] daysOfWeek = editedReminder.getDaysOfReminder().split("(?!^)");
                for (int i = 0; i < daysOfWeek.length; i++) {
                    reminderDays[i] = Integer.parseInt(daysOfWeek[i]);
                }
                // Day views are enabled before the frequency is applied; setFrequency below
                // disables them again and clears the flags when the stored frequency is "once" or
                // "monthly".
                setDayViewsEnabled(true);
                // Colours each weekday label from its flag: selected days take the button colour
                // and the rest the content colour, mirroring the toggle logic in onClick.
                for (int i = 0; i < 7; i++) {
                    switch (i) {
                        case 0:
                            if (reminderDays[0] == 1) {
                                mondayText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                            } else {
                                mondayText.setTextColor(getResources().getColor(R.color.colorContentText));
                            }
                            break;
                        case 1:
                            if (reminderDays[1] == 1) {
                                tuesdayText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                            } else {
                                tuesdayText.setTextColor(getResources().getColor(R.color.colorContentText));
                            }
                            break;
                        case 2:
                            if (reminderDays[2] == 1) {
                                wednesdayText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                            } else {
                                wednesdayText.setTextColor(getResources().getColor(R.color.colorContentText));
                            }
                            break;
                        case 3:
                            if (reminderDays[3] == 1) {
                                thursdayText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                            } else {
                                thursdayText.setTextColor(getResources().getColor(R.color.colorContentText));
                            }
                            break;
                        case 4:
                            if (reminderDays[4] == 1) {
                                fridayText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                            } else {
                                fridayText.setTextColor(getResources().getColor(R.color.colorContentText));
                            }
                            break;
                        case 5:
                            if (reminderDays[5] == 1) {
                                saturdayText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                            } else {
                                saturdayText.setTextColor(getResources().getColor(R.color.colorContentText));
                            }
                            break;
                        case 6:
                            if (reminderDays[6] == 1) {
                                sundayText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                            } else {
                                sundayText.setTextColor(getResources().getColor(R.color.colorContentText));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // Matching is case-insensitive. Any other stored value leaves the field at its default
            // "once" and skips the label colouring.
            if (editedReminder.getRepeatFrequency().equalsIgnoreCase("once")) {
                setFrequency(1);
            } else if (editedReminder.getRepeatFrequency().equalsIgnoreCase("weekly")) {
                setFrequency(2);
            } else if (editedReminder.getRepeatFrequency().equalsIgnoreCase("monthly")) {
                setFrequency(3);
            }
            // Chooses the spinner entry by substring match against the stored subdomain, falling
            // back to the first entry.
            subdomainSpinner.setSelection(subdomainIndex(editedReminder.getSubdomain()), true);
        } else {
            // New reminder: "once" is highlighted by hand and days are disabled, matching the
            // field defaults, and the date and time labels show the current moment.
            frequencyOnceText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
            setDayViewsEnabled(false);
            long currentMilli = System.currentTimeMillis();
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);
            dateText.setText(dateFormat.format(currentMilli));
            dateText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            timeText.setText(timeFormat.format(currentMilli));
            timeText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
        }

        subdomainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only new reminders get a frequency from the category, so an edited reminder
                // keeps its stored frequency when the spinner selection is restored.
                if (editedReminder == null) {
                    // Chosen by list position, not by name. For example position 8 or 9 selects
                    // once, 0, 6 or 7 selects weekly, and any other position such as 2 selects
                    // monthly.
                    if (position == 8 || position == 9) {
                        setFrequency(1);
                    } else if (position == 0 || position == 6 || position == 7) {
                        setFrequency(2);
                    } else {
                        setFrequency(3);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Applies branding from preferences, treating a stored value of 0 as unset.
     */
    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar();
        titleText = (NikiCustomTextView) findViewById(R.id.niki_title);
        titleText.setText(getResources().getString(R.string.Reminder));
        // A custom logo is shown only when its gravity preference is not Gravity.CENTER and a logo
        // resource is stored.
        if ((Preferences.getInstance(this).getInt("niki-logo-gravity") != Gravity.CENTER && Preferences.getInstance(this).getInt("niki-logo-resource") != 0)) {
            ImageView iv = (ImageView) findViewById(R.id.niki_logo);
            iv.setImageResource(Preferences.getInstance(NikiReminderActivity.this).getInt("niki-logo-resource"));
            iv.setVisibility(View.VISIBLE);
        }
        if (Preferences.getInstance(this).getInt("niki-title-color") != 0) {
            titleText.setTextColor(Preferences.getInstance(this).getInt("niki-title-color"));
        }
        // Falls back to the bundled back icon when no custom icon resource is stored.
        if (Preferences.getInstance(this).getInt("niki-back-icon") != 0) {
            toolbar.setNavigationIcon(Preferences.getInstance(this).getInt("niki-back-icon"));
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_niki_back);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back arrow finishes directly, so unlike the system back key it never
                // passes through finishAfterSave.
                finish();
            }
        });
    }

    /**
     * Returns the index of the first list entry that occurs inside the given name, or 0 when none
     * does or the list is empty. For example "Electricity" returns the position of "Electricity",
     * and an unmatched name returns 0.
     */
    private int subdomainIndex(String subdomain) {
        int index = 0;
        if (subdomains != null && subdomains.size() > 0) {
            for (int i = 0; i < subdomains.size(); i++) {
                if (subdomain.contains(subdomains.get(i))) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Toggles every child of the days row. It changes only whether the views are enabled; colours
     * and the reminderDays flags are set by the callers.
     */
    private void setDayViewsEnabled(boolean flag) {
        for (int i = 0; i < daysLayout.getChildCount(); i++) {
            View view = daysLayout.getChildAt(i);
            view.setEnabled(flag);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reminder_menu, menu);
        if (editedReminder != null) {
            return true;
        }
        menu.findItem(R.id.action_delete_reminder).setVisible(false);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete_reminder) {
            try {
                if (editedReminder != null) {
                    // The delete request body holds the user id from preferences and a one-element
                    // array with this reminder's id.
                    JSONArray reminderIds = new JSONArray();
                    reminderIds.put(editedReminder.getReminderId());
                    JSONObject reminderObject = new JSONObject();
                    reminderObject.put("userId", Preferences.getInstance(NikiReminderActivity.this).getString("niki-sdk-user-id"));
                    reminderObject.put("reminderIds", reminderIds);
                    DeleteReminderTask deleteReminderTask = new DeleteReminderTask();
                    // The JSON is passed as a string; DeleteReminderTask posts it off the UI
                    // thread and reports back in onPostExecute.
                    deleteReminderTask.execute(String.valueOf(reminderObject));
                } else {
                    Toast.makeText(NikiReminderActivity.this, "Could not delete reminder", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Returns true even when the request could not be built, so the tap is consumed either
            // way.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.editTitle) {
            titleEdit.setEnabled(true);
        } else if (v.getId() == R.id.linearLayoutDate) {
            showDatePicker();
        } else if (v.getId() == R.id.linearLayoutTime) {
            showTimePicker();
        } else if (v.getId() == R.id.frequencyOnce) {
            setFrequency(1);
        } else if (v.getId() == R.id.frequencyWeekly) {
            // Only when switching to weekly from another frequency: all day flags are cleared and
            // the labels reset, so days picked under an earlier weekly choice are not carried
            // over. Tapping weekly again while already weekly keeps the selection.
            if (!frequency.equalsIgnoreCase("weekly")) {
                for (int i = 0; i < 7; i++) {
                    reminderDays[i] = 0;
                }
                for(int i = 0; i<daysLayout.getChildCount(); i++) {
                    View childView = daysLayout.getChildAt(i);
                    if(childView instanceof NikiCustomTextView) {
                        ((NikiCustomTextView)childView).setTextColor(Color.parseColor("#7d7d7d"));
                    }
                }
                reminderDaysTitle.setTextColor(Color.parseColor("#000000"));
            }
            // setFrequency(2) enables the day views but never touches the flags, which is why the
            // clearing above happens here.
            setFrequency(2);
        } else if (v.getId() == R.id.frequencyMonthly) {
            setFrequency(3);
        } else if (v.getId() == R.id.saveReminderButton) {
            // The save button also has its own listener calling saveReminder, so this branch
            // covers the same id if this listener is attached to it.
            saveReminder();
        } else if (v.getId() == R.id.monday) {
            // Each weekday label toggles its flag between 0 and 1 and recolours itself. Index 0 is
            // Monday and index 6 is Sunday.
            if (reminderDays[0] == 0) {
                mondayText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                reminderDays[0] = 1;
            }
            else {
                mondayText.setTextColor(getResources().getColor(R.color.colorContentText));
                reminderDays[0] = 0;
            }
        } else if (v.getId() == R.id.tuesday) {
            if (reminderDays[1] == 0) {
                tuesdayText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                reminderDays[1] = 1;
            }
            else {
                tuesdayText.setTextColor(getResources().getColor(R.color.colorContentText));
                reminderDays[1] = 0;
            }
        } else if (v.getId() == R.id.wednesday) {
            if (reminderDays[2] == 0) {
                wednesdayText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                reminderDays[2] = 1;
            }
            else {
                wednesdayText.setTextColor(getResources().getColor(R.color.colorContentText));
                reminderDays[2] = 0;
            }
        } else if (v.getId() == R.id.thrusday) {
            if (reminderDays[3] == 0) {
                thursdayText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                reminderDays[3] = 1;
            }
            else {
                thursdayText.setTextColor(getResources().getColor(R.color.colorContentText));
                reminderDays[3] = 0;
            }
        } else if (v.getId() == R.id.friday) {
            if (reminderDays[4] == 0) {
                fridayText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                reminderDays[4] = 1;
            }
            else {
                fridayText.setTextColor(getResources().getColor(R.color.colorContentText));
                reminderDays[4] = 0;
            }
        } else if (v.getId() == R.id.saturday) {
            if (reminderDays[5] == 0) {
                saturdayText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                reminderDays[5] = 1;
            }
            else {
                saturdayText.setTextColor(getResources().getColor(R.color.colorContentText));
                reminderDays[5] = 0;
            }
        } else if (v.getId() == R.id.sunday) {
            if (reminderDays[6] == 0) {
                sundayText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
                reminderDays[6] = 1;
            }
            else {
                sundayText.setTextColor(getResources().getColor(R.color.colorContentText));
                reminderDays[6] = 0;
            }
        }
    }

    /**
     * Handed to SaveReminderTask. Both methods post their work with runOnUiThread, so the toasts,
     * the dialog and finishing run on the UI thread whichever thread calls them.
     */
    ResultCallback saveCallback = new ResultCallback() {
        @Override
        public void onComplete() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(NikiReminderActivity.this, "Reminder saved successfully", Toast.LENGTH_SHORT).show();
                    // Must be set before finishAfterSave so the activity ends with RESULT_OK
                    // instead of the plain back behaviour.
                    reminderSaved = true;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    finishAfterSave();
                }
            });
        }

        @Override
        public void onError(final String message) {
            // On failure the server's message is shown and the dialog is closed, but the activity
            // stays open so the user can retry.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(NikiReminderActivity.this, message, Toast.LENGTH_SHORT).show();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    };

    /**
     * Validates the form, builds the request JSON, shows a progress dialog and starts
     * SaveReminderTask. The outcome arrives later through saveCallback.
     */
    private void saveReminder() {
        // A blank or whitespace-only title stops the save before any JSON is built or dialog
        // shown.
        if (titleEdit.getText().toString().trim().isEmpty()) {
            Toast.makeText(NikiReminderActivity.this, "Enter reminder title", Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject reminderObject = new JSONObject();
        String daysOfReminder = "";
        int oneDaySelected = 0;
        try {
            if (editedReminder != null) {
                reminderObject.put("reminderId", editedReminder.getReminderId());
            } else {
                // With org.json, putting a null value removes the key, so a new reminder's body
                // carries no reminderId at all.
                reminderObject.put("reminderId", null);
            }

            // Concatenates the flags into a seven-digit string, e.g. Monday and Friday selected
            // gives "1000100". It also records whether a weekly reminder has at least one day.
            for (int i = 0; i < 7; i++) {
                daysOfReminder += reminderDays[i];
                if (frequency.equalsIgnoreCase("weekly") && reminderDays[i] == 1) {
                    oneDaySelected = 1;
                }
            }
            // A weekly reminder with no day selected stops here, before the dialog is shown or the
            // request sent.
            if (oneDaySelected == 0 && frequency.equalsIgnoreCase("weekly")) {
                Toast.makeText(NikiReminderActivity.this, "Please select reminder days", Toast.LENGTH_SHORT).show();
                return;
            }
            reminderObject.put("title", titleEdit.getText().toString().trim());
            reminderObject.put("domain", getDomainName());
            // Reads the spinner's current item directly; getDomainName derives the domain from the
            // same item.
            reminderObject.put("subdomain", subdomainSpinner.getSelectedItem());
            // Sent as a string of epoch milliseconds taken from the shared calendar.
            reminderObject.put("scheduleTime", String.valueOf(calendar.getTimeInMillis()));
            // Day flags are sent only for weekly reminders; once and monthly always send seven
            // zeros.
            if (frequency.equalsIgnoreCase("weekly")) {
                reminderObject.put("daysOfReminder", daysOfReminder.trim());
            } else {
                reminderObject.put("daysOfReminder", "0000000");
            }
            reminderObject.put("repeatFrequency", frequency);
            reminderObject.put("appVersion", "2.27");
            reminderObject.put("userId", Preferences.getInstance(NikiReminderActivity.this).getString("niki-sdk-user-id"));
            reminderObject.put("deviceId", Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();
        // The serialized body and saveCallback are handed to the task; this method does not wait
        // for the result.
        SaveReminderTask saveReminderTask = new SaveReminderTask(String.valueOf(reminderObject), saveCallback,0);
        saveReminderTask.execute();

        // The analytics label tells updates (an existing reminder) apart from additions.
        if (editedReminder != null) {
            Analytics.trackButtonTap(this, "IYE Reminder updated");
        } else {
            Analytics.trackButtonTap(this, "IYE Reminder added");
        }
    }

    @Override
    public void onBackPressed() {
        finishAfterSave();
    }

    /**
     * After a flagged success it sets RESULT_OK with an empty intent, clears the flag and
     * finishes; otherwise it falls back to the default back handling.
     */
    private void finishAfterSave() {
        if (reminderSaved) {
            setResult(Activity.RESULT_OK, new Intent());
            reminderSaved = false;
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Id 1 means once, 2 weekly and 3 monthly; any other id changes nothing. Once and monthly also
     * clear every day flag and grey the day labels and title.
     */
    public void setFrequency(int id) {
        if (id == 1) {
            frequency = "once";
            setDayViewsEnabled(false);
            frequencyOnceText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
            frequencyMonthlyText.setTextColor(getResources().getColor(R.color.colorContentText));
            frequencyWeeklyText.setTextColor(getResources().getColor(R.color.colorContentText));
            for (int i = 0; i < 7; i++) {
                reminderDays[i] = 0;
            }
            for(int i = 0; i<daysLayout.getChildCount(); i++) {
                View childView = daysLayout.getChildAt(i);
                if(childView instanceof NikiCustomTextView) {
                    ((NikiCustomTextView)childView).setTextColor(Color.parseColor("#999D9FA2"));
                }
            }
            reminderDaysTitle.setTextColor(Color.parseColor("#999D9FA2"));
        } else if (id == 2) {
            frequency = "weekly";
            setDayViewsEnabled(true);
            frequencyOnceText.setTextColor(getResources().getColor(R.color.colorContentText));
            frequencyMonthlyText.setTextColor(getResources().getColor(R.color.colorContentText));
            frequencyWeeklyText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
        } else if (id == 3) {
            frequency = "monthly";
            setDayViewsEnabled(false);
            frequencyOnceText.setTextColor(getResources().getColor(R.color.colorContentText));
            frequencyMonthlyText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
            frequencyWeeklyText.setTextColor(getResources().getColor(R.color.colorContentText));
            for (int i = 0; i < 7; i++) {
                reminderDays[i] = 0;
            }
            for(int i = 0; i<daysLayout.getChildCount(); i++) {
                View childView = daysLayout.getChildAt(i);
                if(childView instanceof NikiCustomTextView) {
                    ((NikiCustomTextView)childView).setTextColor(Color.parseColor("#999D9FA2"));
                }
            }
            reminderDaysTitle.setTextColor(Color.parseColor("#999D9FA2"));
        }
    }

    /**
     * Sets only year, month and day on the shared calendar, so the chosen time of day is kept.
     * monthOfYear arrives zero-based, as Calendar.MONTH expects.
     */
    final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.US);
            dateText.setText(sdf.format(calendar.getTime()));
            dateText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
        }
    };

    /**
     * Sets hour (24-hour clock) and minute while keeping the date. Seconds and milliseconds stay
     * from the calendar's earlier value.
     */
    final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
            timeText.setText(sdf.format(calendar.getTimeInMillis()));
            timeText.setTextColor(getResources().getColor(R.color.colorButtonBackground));
        }
    };

    /**
     * The picker opens on the calendar's current date.
     */
    private void showDatePicker() {
        DatePickerDialog dpd = new DatePickerDialog(NikiReminderActivity.this, dateSetListener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The minimum is one second before now, so today can still be picked but earlier days
        // cannot.
        dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        dpd.show();
    }

    private void showTimePicker() {
        // Opens in 12-hour mode, using the calendar's hour and minute as the starting values.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, timeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
    }

    /**
     * Maps the selected category to the domain sent with the reminder by lower-cased substring,
     * and the first match in this order wins. For example "DTH" gives "utility", while "Gas" and
     * "Water" match nothing and return null.
     */
    private String getDomainName() {
        String subdomainName = (String) subdomainSpinner.getSelectedItem();
        if (subdomainName != null) {
            if (subdomainName.toLowerCase().contains("cab")) {
                return "Cab";
            } else if (subdomainName.toLowerCase().contains("recharge")) {
                return "Recharge";
            } else if (subdomainName.toLowerCase().contains("prepaid")) {
                return "Recharge";
            } else if (subdomainName.toLowerCase().contains("postpaid")) {
                return "postpaid";
            } else if (subdomainName.toLowerCase().contains("electricity")) {
                return "utility";
            } else if (subdomainName.toLowerCase().contains("dth")) {
                return "utility";
            } else if (subdomainName.toLowerCase().contains("datacard")) {
                return "utility";
            } else if (subdomainName.toLowerCase().contains("burger")) {
                return "Burger";
            } else if (subdomainName.toLowerCase().contains("laundry")) {
                return "homeservices";
            } else if (subdomainName.toLowerCase().contains("bus")) {
                return "Bus";
            } else if (subdomainName.toLowerCase().contains("hotel")) {
                return "Hotel";
            } else if (subdomainName.toLowerCase().contains("event")) {
                return "event";
            }
        }
        return null;
    }

    /**
     * Posts the delete request in the background. The progress dialog is created in onPreExecute
     * and reused by onPostExecute, both on the UI thread.
     */
    private class DeleteReminderTask extends AsyncTask<String, Void, Response> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(NikiReminderActivity.this);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();
        }

        @Override
        protected Response doInBackground(String... params) {
            return deleteReminder(params);
        }

        /**
         * Returns null when the HTTP call returns nothing or any exception occurs; otherwise it
         * returns a Response filled from the "message" and "success" keys, each only if present.
         */
        protected Response deleteReminder(String... params) {
            try {
                String reminderResponse = ApiClient.post(ApiEndpoints.IYE_REMINDER_DELETE_URL, params[0]);
                if (reminderResponse == null) {
                    return null;
                }
                Response reminderResp = new Response();
                JSONObject object = new JSONObject(reminderResponse);

                if (object == null) {
                    return null;
                }
                if (object.has("message")) {
                    reminderResp.setMessage(object.getString("message"));
                }
                if (object.has("success")) {
                    reminderResp.setIsError(object.getBoolean("success"));
                }
                return reminderResp;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);
            try {
                Analytics.trackButtonTap(NikiReminderActivity.this,"IYE Reminder deleted");
                // Three outcomes: a null response shows a generic error and closes the dialog; an
                // isError() of false shows the message and closes the dialog; an isError() of true
                // shows the message, flags reminderSaved and finishes through finishAfterSave with
                // RESULT_OK.
                if (response != null && !response.isError()) {
                    Toast.makeText(NikiReminderActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else if (response != null && response.isError()) {
                    Toast.makeText(NikiReminderActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                    reminderSaved = true;
                    finishAfterSave();
                } else {
                    Toast.makeText(NikiReminderActivity.this, "Error in processing, Please try after some time!", Toast.LENGTH_SHORT).show();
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
