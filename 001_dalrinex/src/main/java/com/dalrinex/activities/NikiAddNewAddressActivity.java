/*
 * Lets the user pin a location on a Google map, fills an address from reverse geocoding, and
 * returns the finished address to the calling activity. onStart either asks for location
 * permission or loads the map directly. Once the map arrives, setupMap wires the marker listeners
 * and buildApiClient connects to location services, whose onConnected centres the map on the last
 * known fix. Every pin move goes through updateAddressFromLatLng, which writes coordinates, user
 * details and geocoded fields into the shared address object and the location box. The save button
 * validates the inputs, copies them into the same object and finishes with RESULT_OK.
 */
package com.dalrinex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalrinex.R;
import com.dalrinex.util.Analytics;
import com.dalrinex.util.AppUtils;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;
import com.dalrinex.models.Address;
import com.dalrinex.widgets.NikiCustomTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("MissingPermission")
public class NikiAddNewAddressActivity extends NikiBaseActivity implements GoogleApiClient.ConnectionCallbacks
{


    /**
     * Held statically and assigned in each onMapReady callback; the marker listeners and
     * onConnected read it, and they run only after it has been set.
     */
    @SuppressLint("StaticFieldLeak")
    private static GoogleMap map;
    protected GoogleApiClient googleApiClient;

    private EditText locationInput;
    private Button selectAddressButton;
    private EditText addressLine1Input;
    private EditText addressLine2Input;
    private EditText landmarkInput;
    private EditText tagNameInput;
    /**
     * One address object, built up in place by both the geocoding path and the save button, then
     * returned whole as the result.
     */
    private Address address;
    /**
     * Pin shown on the map; onConnected moves it if it exists and creates a plain one otherwise.
     */
    private Marker marker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.niki_activity_add_new_address);
        setupToolbar();

        Typeface tBook = Typeface.createFromAsset(getAssets(), "fonts/GothamRoundedBook.ttf");
        address = new Address();

        // Get Views and Set Fonts
        locationInput = (EditText) findViewById(R.id.location);
        locationInput.setTypeface(tBook);
        selectAddressButton = (Button) findViewById(R.id.selectAddress);
        addressLine1Input = (EditText) findViewById(R.id.addressLine1);
        addressLine1Input.setTypeface(tBook);
        addressLine2Input = (EditText) findViewById(R.id.addressLine2);
        addressLine2Input.setTypeface(tBook);
        landmarkInput = (EditText) findViewById(R.id.landmark);
        landmarkInput.setTypeface(tBook);
        tagNameInput = (EditText) findViewById(R.id.tagName);
        tagNameInput.setTypeface(tBook);
        Typeface tMedium = Typeface.createFromAsset(getAssets(), "fonts/GothamRoundedMedium.ttf");
        selectAddressButton.setTypeface(tMedium);

        // The launching intent must carry extras with a "tag" string. A non-empty tag fixes the
        // label: the field is filled with it and cannot be focused or edited, so the save check on
        // it always passes. An empty tag leaves the field free to type in.
        String tag = getIntent().getExtras().getString("tag");
        Log.d(tag,tag);
        if(!tag.isEmpty()){
            tagNameInput.setFocusable(false);
            tagNameInput.setEnabled(false);
            tagNameInput.setText(tag);
        }


        // Checks the required fields in order (location, house number, street, label) and stops at
        // the first one that is empty or only whitespace, showing its error there; landmark is
        // optional. Values are stored untrimmed, so " 12 " is saved with its spaces. The typed
        // location text replaces any geocoded line set earlier.
        selectAddressButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (locationInput.getText().toString().trim().isEmpty())
                {
                    locationInput.setError("Enter location");
                    return;
                }
                else
                {
                    address.setLocation(locationInput.getText().toString());
                }
                if (addressLine1Input.getText().toString().trim().isEmpty())
                {
                    addressLine1Input.setError("Enter house no.");
                    return;
                }
                else
                {
                    address.setAddressLine1(addressLine1Input.getText().toString());
                }
                if (addressLine2Input.getText().toString().trim().isEmpty())
                {
                    addressLine2Input.setError("Enter street");
                    return;
                }
                else
                {
                    address.setAddressLine2(addressLine2Input.getText().toString());
                }
                address.setLandmark(landmarkInput.getText().toString());
                if (tagNameInput.getText().toString().trim().isEmpty())
                {
                    tagNameInput.setError("Label you address");
                    return;
                }
                else
                {
                    address.setTag(tagNameInput.getText().toString());
                }
                // Reached only when every required field has passed; the filled address goes back
                // to the caller as the "address" extra with RESULT_OK.
                Analytics.trackButtonTap(NikiAddNewAddressActivity.this,"Address Saved");

                Intent intent = new Intent();
                intent.putExtra("address", address);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar();
        NikiCustomTextView titleTextView = (NikiCustomTextView) findViewById(R.id.niki_title);
        titleTextView.setText("Add Address");

        // The logo shows only for a non-centre stored gravity together with a non-zero stored
        // drawable id.
        if (Preferences.getInstance(this).getInt("niki-logo-gravity") != Gravity.CENTER)
        {
            if (Preferences.getInstance(this).getInt("niki-logo-resource") != 0)
            {
                ImageView logo = (ImageView) findViewById(R.id.niki_logo);
                logo.setImageResource(Preferences.getInstance(this).getInt("niki-logo-resource"));
                logo.setVisibility(View.VISIBLE);
            }
        }

        // Zero means no stored colour or icon, so the layout colour and the default back drawable
        // are used instead.
        if (Preferences.getInstance(this).getInt("niki-title-color") != 0) titleTextView.setTextColor(Preferences.getInstance(this).getInt("niki-title-color"));

        if (Preferences.getInstance(this).getInt("niki-back-icon") != 0) toolbar.setNavigationIcon(Preferences.getInstance(this).getInt("niki-back-icon"));
        else toolbar.setNavigationIcon(R.drawable.ic_niki_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs on every start, so returning to this screen loads the map again and, once the map
        // is ready, builds a fresh client; onStop disconnects the previous one.
        requestLocationAndLoadMap();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (googleApiClient != null)
        {
            googleApiClient.disconnect();
        }

    }

    /**
     * Connects asynchronously, and onConnected is called on this activity once the connection
     * succeeds. Only connection callbacks are registered, so a failed connection produces no call
     * here.
     */
    protected synchronized void buildApiClient()
    {
        googleApiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addApi(LocationServices.API)
            .addApi(Places.GEO_DATA_API)
            .addApi(Places.PLACE_DETECTION_API)
            .build();
        googleApiClient.connect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        // May be null when no fix is cached, in which case the camera and the pin are left as they
        // are.
        Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (currentLocation != null)
        {
            double latitude = currentLocation.getLatitude();
            double longitude = currentLocation.getLongitude();
            // A coordinate of exactly 0 on either axis is also skipped. Otherwise the camera zooms
            // to level 16 on the fix, the address is refreshed from it, and the pin moves there or
            // is created there.
            if ((latitude != 0) && (longitude != 0))
            {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
                updateAddressFromLatLng(new LatLng(latitude, longitude));

                if (marker != null) {
                    marker.setPosition(new LatLng(latitude, longitude));
                } else {
                    MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(latitude, longitude));

                    marker = map.addMarker(markerOptions);

                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i)
    {

    }

    private void setupMap()
    {
        // Without the Google Maps app installed, the map gets no my-location layer, no marker
        // listeners and no load callback, so no draggable pin is added; onConnected can still add
        // a plain one.
        if (!AppUtils.isPackageInstalled(this, "com.google.android.apps.maps")) return;

        map.setMyLocationEnabled(true);

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
        {
            @Override
            public boolean onMarkerClick(Marker marker)
            {
                LatLng currentLocation = marker.getPosition();
                updateAddressFromLatLng(currentLocation);

                // Returning false keeps the map's default click behaviour, such as showing the
                // info window, after the address is refreshed.
                return false;
            }
        });

        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener()
        {
            @Override
            public void onMarkerDragStart(Marker marker)
            {

            }

            @Override
            public void onMarkerDragEnd(Marker marker)
            {
                LatLng currentLocation = marker.getPosition();
                // Only the final drop point is geocoded; the empty drag-start and drag callbacks
                // trigger no lookup.
                updateAddressFromLatLng(currentLocation);
            }

            @Override
            public void onMarkerDrag(Marker marker)
            {

            }
        });



        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                Logger.error("TAG",map.getCameraPosition().target.toString());
                // Geocodes the camera's initial centre and places a red draggable pin there. The
                // field then refers to this pin, so a later onConnected moves it instead of adding
                // another.
                updateAddressFromLatLng(map.getCameraPosition().target);

                marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude))
                        .title("Marker")
                        .draggable(true)
                        .snippet("Location")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
            }
        });
    }

    /**
     * Writes into the shared address in stages: coordinates as decimal strings, then the user id
     * and phone number from Preferences, then the first geocoder result's first line, city, state
     * and postal code. A missing city, state or postal code becomes an empty string. Any
     * exception, such as get(0) on an empty result or a geocoder I/O error, skips the remaining
     * fields and the text box update, and is only printed.
     */
    private void updateAddressFromLatLng(LatLng latLng)
    {
        try
        {
            // The place and the user are kept even when the geocoder finds nothing for them
            this.address.setLatitude(String.valueOf(latLng.latitude));
            this.address.setLongitude(String.valueOf(latLng.longitude));
            this.address.setUserId(Preferences.getInstance(this).getString("niki-sdk-user-id"));
            this.address.setPhoneNumber(Preferences.getInstance(this).getString("niki-sdk-registered-phone-number"));
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            // Asks for at most one result, so only index 0 is ever read.
            List<android.location.Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            this.address.setLocation(addresses.get(0).getAddressLine(0));
            if (addresses.get(0).getLocality() != null)
            {
                this.address.setCity(addresses.get(0).getLocality());
            }
            else
            {
                this.address.setCity("");
            }
            if (addresses.get(0).getAdminArea() != null)
            {
                this.address.setState(addresses.get(0).getAdminArea());
            }
            else
            {
                this.address.setState("");
            }
            if (addresses.get(0).getPostalCode() != null)
            {
                this.address.setPinCode(addresses.get(0).getPostalCode());
            }
            else
            {
                this.address.setPinCode("");
            }

            // Shows the geocoded line in the editable box; the save button later stores whatever
            // text the box holds.
            locationInput.setText(this.address.getLocation());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 4 is the request code used in requestLocationAndLoadMap. Each granted permission in the
        // result starts its own map load, so granting both fine and coarse location loads the map
        // and builds a client once per grant. If none is granted, the map never loads and no pin
        // appears, but the form can still be saved from typed text.
        if (requestCode == 4)
        {
            for (int i = 0; i < permissions.length; i++)
            {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {
                    switch (permissions[i])
                    {
                        case Manifest.permission.ACCESS_COARSE_LOCATION:
                            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.addressMap);
                            mapFragment.getMapAsync(new OnMapReadyCallback()
                            {
                                @Override
                                public void onMapReady(GoogleMap googleMap)
                                {
                                    // map is set before setupMap and buildApiClient because both
                                    // of them, and the onConnected callback the client triggers,
                                    // read it.
                                    map = googleMap;
                                    setupMap();
                                    buildApiClient();
                                }
                            });
                            break;
                        case Manifest.permission.ACCESS_FINE_LOCATION:

                            SupportMapFragment mapFragment2 = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.addressMap);
                            mapFragment2.getMapAsync(new OnMapReadyCallback()
                            {
                                @Override
                                public void onMapReady(GoogleMap googleMap)
                                {
                                    map = googleMap;
                                    setupMap();
                                    buildApiClient();
                                }
                            });
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void requestLocationAndLoadMap()
    {
        // Runtime location permissions are needed from API 23 on
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
        {
            // Permission is requested only when both fine and coarse location are missing; holding
            // either one goes straight to loading the map. Both are asked for together under
            // request code 4, which onRequestPermissionsResult checks.
            ArrayList<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            requestPermissions(permissions.toArray(new String[permissions.size()]), 4);
        }
        else
        {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.addressMap);
            mapFragment.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    // Same order as after a grant: store the map, wire it up, then connect
                    // location services.
                    map = googleMap;
                    setupMap();
                    buildApiClient();
                }
            });
        }
    }
}
