/*
 * Lets the user either pick one of their saved addresses or type a new one, and returns the chosen
 * address to the caller as JSON in the "address" extra with RESULT_OK. onCreate builds a list
 * whose header holds the entry form and tag selector. It reverse-geocodes latitude/longitude to
 * fill the location field, and starts AddressesTask to load saved addresses into the adapter
 * through addressCallback. Typing in the first address line clears the list selection, so a
 * selected saved address only wins at save time if the user has not edited the form since. The tag
 * and the geocoded fields are shared state between the click handler and loadAddressFromLocation.
 * A newly typed address is also saved on the server through SaveAddressTask before the screen closes.
 */
package com.dalrinex.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dalrinex.R;
import com.dalrinex.adapters.AddressAdapter;
import com.dalrinex.util.Analytics;
import com.dalrinex.util.Preferences;
import com.dalrinex.models.Address;
import com.dalrinex.webservices.AddressesTask;
import com.dalrinex.webservices.SaveAddressTask;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.List;
import java.util.Locale;

public class NikiAddressActivity extends NikiBaseActivity implements View.OnClickListener {
    private ListView addressList;
    private AddressAdapter addressAdapter;
    private TextInputLayout addressTagLayout;
    private LinearLayout tagOthersLayout, tagOfficeLayout, tagHomeLayout;
    /**
     * Coordinates kept as strings; these defaults apply unless the starting intent carries a
     * "data" bundle. They are parsed with Double.parseDouble before geocoding, so a null or
     * non-numeric value throws inside loadAddressFromLocation's try and leaves the geocoded fields
     * unset.
     */
    private String latitude = "12.9279", longitude = "77.6271";
    /**
     * Filled only by a successful geocoder lookup and null until then; the save branch of onClick
     * writes "" in place of a null city, state or pinCode.
     */
    private String fullAddress, city, country, state, pinCode;
    private Button saveButton;
    private EditText addressLine1Field, addressLine2Field, landmarkField, tagNameField, locationField;
    /**
     * Holds "Home", "Office" or "Others", set by the tag buttons. It starts as "Home" to match the
     * pressed home icon and colored label set in onCreate. For "Others" the saved tag is taken
     * from tagNameField instead of this value.
     */
    private String tag = "Home";
    private ImageView homeTagIcon, officeTagIcon, othersTagIcon;
    private NikiCustomTextView homeTagLabel, othersTagLabel, officeTagLabel;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.niki_activity_address);
        setupToolbar();
        addressList = (ListView) findViewById(R.id.addressList);
        // Inflated against addressList with attachToRoot false, so it gets the list's layout
        // params but is attached only by addHeaderView below.
        View header = getLayoutInflater().inflate(R.layout.niki_address_header, addressList, false);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/GothamRoundedMedium.ttf");
        saveButton = (Button) findViewById(R.id.btnSaveAndContinue);
        saveButton.setTypeface(typeface);
        saveButton.setOnClickListener(this);
        Typeface typeface_light = Typeface.createFromAsset(getAssets(), "fonts/GothamRoundedBook.ttf");
        addressTagLayout = (TextInputLayout) header.findViewById(R.id.addressTag);
        tagOthersLayout = (LinearLayout) header.findViewById(R.id.addressTagOthers);
        tagOfficeLayout = (LinearLayout) header.findViewById(R.id.addressTagOffice);
        tagHomeLayout = (LinearLayout) header.findViewById(R.id.addressTagHome);
        addressLine1Field = (EditText) header.findViewById(R.id.addressLine1);
        addressLine1Field.setTypeface(typeface_light);
        addressLine2Field = (EditText) header.findViewById(R.id.addressLine2);
        addressLine2Field.setTypeface(typeface_light);
        landmarkField = (EditText) header.findViewById(R.id.landmark);
        landmarkField.setTypeface(typeface_light);
        tagNameField = (EditText) header.findViewById(R.id.tagName);
        tagNameField.setTypeface(typeface_light);
        locationField = (EditText) header.findViewById(R.id.location);
        locationField.setTypeface(typeface_light);
        homeTagIcon = (ImageView) header.findViewById(R.id.homeTagIV);
        homeTagIcon.setImageResource(R.drawable.ic_home_pressed);
        officeTagIcon = (ImageView) header.findViewById(R.id.officeTagIv);
        othersTagIcon = (ImageView) header.findViewById(R.id.othersTagIv);
        homeTagIcon.setSelected(true);
        homeTagLabel = (NikiCustomTextView) header.findViewById(R.id.homeTagLabel);
        othersTagLabel = (NikiCustomTextView) header.findViewById(R.id.othersTagLabel);
        officeTagLabel = (NikiCustomTextView) header.findViewById(R.id.officeTagLabel);
        homeTagLabel.setTextColor(getResources().getColor(R.color.colorButtonBackground));
        tagHomeLayout.setOnClickListener(this);
        tagOfficeLayout.setOnClickListener(this);
        tagOthersLayout.setOnClickListener(this);
        // Added before setAdapter, an order that older ListView versions require for header views.
        addressList.addHeaderView(header);
        addressAdapter = new AddressAdapter(this, true);
        addressList.setAdapter(addressAdapter);
        // A "data" bundle carrying "lat" and "lng" strings overrides the default coordinates
        // before geocoding.
        Bundle bundle = getIntent().getBundleExtra("data");
        if (bundle != null) {
            latitude = bundle.getString("lat");
            longitude = bundle.getString("lng");
            loadAddressFromLocation();
        }
        loadAddressFromLocation();
        // Loads the saved addresses of the user id stored in Preferences; results arrive later
        // through addressCallback, so the list holds only the header until then.
        AddressesTask task = new AddressesTask(Preferences.getInstance(this).getString("niki-sdk-user-id"), addressCallback);
        task.execute();
        addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            }
        });
        addressLine1Field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    addressAdapter.clearSelection();
                    addressAdapter.notifyDataSetChanged();
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Receives AddressesTask results and appends them to the adapter; when there are none, the
     * header form is the only content.
     */
    AddressesTask.AddressCallback addressCallback = new AddressesTask.AddressCallback() {
        @Override
        public void onAddressesLoaded(List<Address> addresses) {
            addressAdapter.addAddresses(addresses);
        }

        @Override
        public void onNoAddresses() {

        }
    };

    /**
     * Styles the toolbar from Preferences ints, where 0 means the host set nothing. The logo is
     * shown only when a logo resource is set and the stored logo gravity is not Gravity.CENTER.
     * The back icon finishes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar();
        titleView = (NikiCustomTextView) findViewById(R.id.niki_title);
        titleView.setText("Save Address");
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

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar home item sets RESULT_CANCELED explicitly before closing.
            case android.R.id.home:
                try {
                    setResult(RESULT_CANCELED);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Each tag branch resets the other two icons and labels to their default look, so exactly
        // one tag appears pressed. The tag name field is shown only for "Others".
        if (v.getId() == R.id.addressTagOthers) {
            addressTagLayout.setVisibility(View.VISIBLE);
            tag = "Others";
            othersTagIcon.setImageResource(R.drawable.ic_others_pressed);
            officeTagIcon.setImageResource(R.drawable.ic_work_default);
            homeTagIcon.setImageResource(R.drawable.ic_home_default);
            othersTagLabel.setTextColor(getResources().getColor(R.color.colorButtonBackground));
            officeTagLabel.setTextColor(getResources().getColor(R.color.light_black));
            homeTagLabel.setTextColor(getResources().getColor(R.color.light_black));
        } else if (v.getId() == R.id.addressTagOffice) {
            addressTagLayout.setVisibility(View.GONE);
            tag = "Office";
            othersTagIcon.setImageResource(R.drawable.ic_others_default);
            officeTagIcon.setImageResource(R.drawable.ic_work_pressed);
            homeTagIcon.setImageResource(R.drawable.ic_home_default);
            officeTagLabel.setTextColor(getResources().getColor(R.color.colorButtonBackground));
            othersTagLabel.setTextColor(getResources().getColor(R.color.light_black));
            homeTagLabel.setTextColor(getResources().getColor(R.color.light_black));
        } else if (v.getId() == R.id.addressTagHome) {
            addressTagLayout.setVisibility(View.GONE);
            tag = "Home";
            othersTagIcon.setImageResource(R.drawable.ic_others_default);
            officeTagIcon.setImageResource(R.drawable.ic_work_default);
            homeTagIcon.setImageResource(R.drawable.ic_home_pressed);
            homeTagLabel.setTextColor(getResources().getColor(R.color.colorButtonBackground));
            officeTagLabel.setTextColor(getResources().getColor(R.color.light_black));
            othersTagLabel.setTextColor(getResources().getColor(R.color.light_black));
        } else if (v.getId() == R.id.btnSaveAndContinue) {
            try {
                // A saved address the user selected takes priority over the form. Its null
                // landmark and pin code become "" and the stored user id and phone number are
                // attached. It is returned to the caller without being sent to the server again.
                Address selectedAddress = addressAdapter.getSelectedAddress();
                if (selectedAddress != null) {
                    if (selectedAddress.getLandmark() == null) {
                        selectedAddress.setLandmark("");
                    }
                    if (selectedAddress.getPinCode() == null) {
                        selectedAddress.setPinCode("");
                    }
                    selectedAddress.setUserId(Preferences.getInstance(this).getString("niki-sdk-user-id"));
                    selectedAddress.setPhoneNumber(Preferences.getInstance(this).getString("niki-sdk-registered-phone-number"));
                    Intent intent = new Intent();
                    Gson gson = new Gson();
                    String json = gson.toJson(selectedAddress);
                    Analytics.trackButtonTap(this, "Address Selected from saved address");
                    intent.putExtra("address", json);
                    setResult(RESULT_OK, intent);
                    finish();
                    return;
                }

                Address address = new Address();
                // Requires at least two characters, so "5" is rejected and "5A" accepted; a failed
                // check shows a toast and keeps the screen open.
                if (addressLine1Field != null && addressLine1Field.getText().length() > 1 && !addressLine1Field.getText().toString().isEmpty()) {
                    address.setAddressLine1(addressLine1Field.getText().toString());
                } else {
                    Toast.makeText(this, "Please enter house no.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (addressLine2Field != null && addressLine2Field.getText().length() > 1 && !addressLine2Field.getText().toString().isEmpty()) {
                    address.setAddressLine2(addressLine2Field.getText().toString());
                } else {
                    Toast.makeText(this, "Please enter Locality.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Passes when geocoding produced fullAddress or when the location field holds more
                // than one non-blank character.
                if (fullAddress != null || (!locationField.getText().toString().trim().isEmpty() && locationField.getText().toString().trim().length() > 1)) {
                    address.setLocation(fullAddress != null ? fullAddress : locationField.getText().toString().trim());
                } else {
                    Toast.makeText(this, "Please enter location.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (city != null) {
                    address.setCity(city);
                } else {
                    address.setCity("");

                }
                if (landmarkField.getText().toString().length() > 0) {
                    address.setLandmark(landmarkField.getText().toString());
                } else {
                    address.setLandmark("");
                }
                address.setLatitude(latitude);
                address.setLongitude(longitude);
                // "Home" and "Office" are stored as they are. "Others" needs a non-blank tag name,
                // and the untrimmed text of that field is what gets stored.
                if (tag.equalsIgnoreCase("Home")) {
                    address.setTag(tag);
                } else if (tag.equalsIgnoreCase("Office")) {
                    address.setTag(tag);
                } else if (tagNameField.getText().toString().trim().length() > 0) {
                    address.setTag(tagNameField.getText().toString());
                } else {
                    Toast.makeText(this, "Please enter Tag", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (state != null) {
                    address.setState(state);
                } else {
                    address.setState("");

                }
                if (pinCode != null) {
                    address.setPinCode(pinCode);
                } else {
                    address.setPinCode("");
                }
                address.setUserId(Preferences.getInstance(this).getString("niki-sdk-user-id"));
                address.setPhoneNumber(Preferences.getInstance(this).getString("niki-sdk-registered-phone-number"));
                Analytics.trackButtonTap(this,"Address Saved");
                Intent intent = new Intent();
                Gson gson = new Gson();
                String json = gson.toJson(address);
                // The same JSON is saved through SaveAddressTask with no callback and also returned
                // to the caller; finish does not wait for the request.
                SaveAddressTask task = new SaveAddressTask(json, null);
                task.execute();
                intent.putExtra("address", json);
                setResult(RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the Geocoder for one result at the current coordinates and keeps its address line,
     * locality, admin area, country and postal code. It joins the non-null parts with ", " for
     * display. For example, line "A St", city null, state "S" and pin "P" give "A St, S, P". An
     * empty result list makes get(0) throw, and the catch leaves the fields as they were.
     */
    private void loadAddressFromLocation() {
        try {
            List<android.location.Address> addresses = new Geocoder(this, Locale.getDefault())
                    .getFromLocation(Double.parseDouble(latitude), Double.parseDouble(longitude), 1);
            String TAG = "";
            fullAddress = addresses.get(0).getAddressLine(0);
            city = addresses.get(0).getLocality();
            state = addresses.get(0).getAdminArea();
            country = addresses.get(0).getCountryName();
            pinCode = addresses.get(0).getPostalCode();
            if (fullAddress != null) {
                TAG += fullAddress;
            }
            if (city != null) {
                TAG += ", " + city;
            }
            if (state != null) {
                TAG += ", " + state;
            }
            if (pinCode != null) {
                TAG += ", " + pinCode;
            }
            // A geocoded text fills the field and disables it so it cannot be edited. Otherwise
            // the field stays editable so the save check can accept typed text.
            if (TAG != null && TAG.length() > 1) {
                locationField.setText(TAG);
                locationField.setEnabled(false);
            } else {
                locationField.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
