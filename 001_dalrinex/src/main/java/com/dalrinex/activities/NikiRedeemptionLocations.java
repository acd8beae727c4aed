/*
 * Shows a list and a Google map of redemption locations passed in as a JSON extra, ordered by
 * distance from the device when its last location is known. onCreate parses the list, then
 * checkLocationPermission either connects a Google API client or, without permission, fills the
 * list and map straight away. onConnected sets each location's distance, sorts, selects the first
 * entry, fills the adapter and starts the map. Once the map is ready, showMarkers adds markers and
 * links marker clicks to the list; list selections move the camera back through locationListener.
 * The list, adapter and map are shared by all of these callbacks.
 */
package com.dalrinex.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrinex.R;
import com.dalrinex.adapters.RedeemLocationAdapter;
import com.dalrinex.util.AppUtils;
import com.dalrinex.util.Logger;
import com.dalrinex.models.RedeemLocations;
import com.dalrinex.widgets.NikiCustomTextView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NikiRedeemptionLocations extends NikiBaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private ListView listView;
    private List<RedeemLocations> redeemLocations;
    private Marker marker;
    protected GoogleApiClient googleApiClient;
    /**
     * Null until the map fragment reports ready in initMap; every map call checks it first, so
     * list taps before then do nothing.
     */
    private static GoogleMap googleMap;
    private RedeemLocationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redemption_locations);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // JSON array of RedeemLocations objects; when absent the list stays empty.
        String redeemLocationsJson = getIntent().getStringExtra("redemptionLocations");
        NikiCustomTextView tv = (NikiCustomTextView) findViewById(R.id.title);
        toolbar.setNavigationIcon(R.drawable.ic_niki_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.redemlist);
        adapter = new RedeemLocationAdapter(this, locationListener);
        listView.setAdapter(adapter);
        redeemLocations = new ArrayList<>();
        // If the string is null or Gson throws, the exception is printed and redeemLocations stays
        // an empty list, so the rest of the screen still runs.
        if (redeemLocationsJson != null) {
            try {
                Type listType = new TypeToken<List<RedeemLocations>>() {
                }.getType();
                List<RedeemLocations> list = new Gson().fromJson(redeemLocationsJson, listType);
                redeemLocations.addAll(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With three parsed entries the title reads "3 Redemption Locations"; an empty list gets
        // the plain title.
        if (redeemLocations != null && redeemLocations.size() > 0) {
            tv.setText(redeemLocations.size() + " Redemption Locations");
        } else {
            tv.setText("Redemption Locations");
        }

        // Starts the chain that fills the adapter and map; nothing is shown in the list before it
        // completes.
        checkLocationPermission();

    }

    @Override
    public void onStop() {
        super.onStop();

        // The client exists only if buildApiClient ran, which is skipped when runtime permission
        // is missing.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * The map loads asynchronously, so markers are drawn only inside onMapReady, after the list
     * has been ordered and handed to the adapter.
     */
    private void initMap() {


        com.google.android.gms.maps.SupportMapFragment supportMapFragment = (com.google.android.gms
                .maps.SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.addressMap);
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                showMarkers();
            }
        });


    }

    private void showMarkers() {
        // Markers, the click link and the camera move all happen only when the Google Maps app
        // package is installed on the device.
        if (AppUtils.isPackageInstalled(this, "com.google.android.apps.maps")) {
            if (googleMap != null) {
                for (int i = 0; i < redeemLocations.size(); i++) {
                    marker = googleMap.addMarker(new MarkerOptions().draggable(true)
                            .position(new LatLng(redeemLocations.get(i).getLatitude(), redeemLocations.get(i).getLongitude())).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                }
                // A marker is tied back to its list entry by exact equality of latitude and
                // longitude, because markers carry no reference to their location.
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker clickedMarker) {
                        //If a marker was clicked which is red then find the position of the marker
                        for (int k = 0; k < redeemLocations.size(); k++) {
                            if (redeemLocations.get(k).getLatitude() == clickedMarker.getPosition().latitude && redeemLocations.get(k).getLongitude() == clickedMarker
                                    .getPosition().longitude) {

                                // Clears every other entry so only one row is selected; if two
                                // entries share coordinates, the later one ends selected.
                                for (int i = 0; i < redeemLocations.size(); i++) {
                                    if (i != k)
                                        redeemLocations.get(i).setSelected(false);
                                }
                                redeemLocations.get(k).setSelected(true);
                                adapter.notifyDataSetChanged();
                                // Scrolls the list to the matched row so the selection is visible.
                                listView.setSelection(k);
                                listView.requestFocus();


                            }
                        }
                        // Returning false keeps the map's default click behaviour of centring on
                        // the marker and showing its info window.
                        return false;
                    }
                });
                // Centres on the first entry at zoom 15, which after sorting is the entry already
                // marked selected.
                if (redeemLocations.size() > 0) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(redeemLocations.get(0).getLatitude(), redeemLocations.get
                            (0).getLongitude()), 15));
                }
            }
        }
    }

    protected synchronized void buildApiClient() {
        // Connection is asynchronous; the outcome arrives in onConnected or onConnectionFailed on
        // this activity.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API).build();
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logs; in that case the list and map stay empty, since they are filled only in
        // onConnected or the no-permission branch.
        Logger.debug("onConnectionFailed", connectionResult.toString());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.debug("onConnectionFailed", "Connection suspended");
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            // May be null when the device has no cached fix, which sends control to the unsorted
            // branch below.
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                if (redeemLocations != null && redeemLocations.size() > 0) {
                    for (int i = 0; i < redeemLocations.size(); i++) {
                        // Distance in miles from the device to this location; the sort below uses
                        // RedeemLocations' own ordering once every distance is set.
                        double distance = calculateDistance(redeemLocations.get(i).getLatitude(), redeemLocations.get(i).getLongitude(), latitude,
                                longitude);
                        Logger.debug("Distance*******", distance + "");
                        redeemLocations.get(i).setDistance(distance);
                    }
                    Collections.sort(redeemLocations);
                    // The first entry after sorting is preselected so the list and the initial
                    // camera position agree.
                    redeemLocations.get(0).setSelected(true);
                    adapter.setLocations(redeemLocations);
                    initMap();
                }

            } else if (redeemLocations != null && redeemLocations.size() > 0) {
                // With no known position the places are shown in their given order
                redeemLocations.get(0).setSelected(true);
                adapter.setLocations(redeemLocations);
                initMap();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Distance between two coordinates in miles.
     */
    private double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        // Spherical law of cosines: the cosine of the central angle comes from both latitudes and
        // the longitude difference, then acos gives the angle itself.
        double theta = lon1 - lon2;
        double dist = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1))
                * Math.cos(toRadians(lat2)) * Math.cos(toRadians(theta));
        dist = Math.acos(dist);
        dist = toDegrees(dist);
        // Degrees times 60 gives nautical miles (one per arc minute), and times 1.1515 converts to
        // statute miles; two equator points one degree of longitude apart give 1 × 60 × 1.1515 ≈
        // 69.09 miles.
        dist = dist * 60 * 1.1515;

        return dist;
    }

    /**
     * helper function to convert degrees to radians
     */
    private double toRadians(double deg) {
        return deg * Math.PI / 180.0;
    }

    /**
     * helper function to convert radians to degrees
     */
    private double toDegrees(double rad) {
        return rad * 180.0 / Math.PI;
    }

    private void checkLocationPermission() {
        try {
            // Runtime permission checks exist from API 23; below that, permissions are granted at
            // install, so the client is built directly.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Either fine or coarse location is enough for the last-known-location lookup.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission
                        (Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    buildApiClient();
                } else {
                    // Without permission no distances are set, so the list is ordered by
                    // RedeemLocations' ordering on whatever fields it already holds, then shown.
                    if (redeemLocations != null && redeemLocations.size() > 0) {
                        Collections.sort(redeemLocations);
                        redeemLocations.get(0).setSelected(true);
                        adapter.setLocations(redeemLocations);
                        initMap();
                    }
                }
            } else {
                buildApiClient();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Declared as a field initializer, so it already exists when onCreate hands it to the adapter.
     */
    RedeemLocationAdapter.OnLocationSelectedListener locationListener = new RedeemLocationAdapter.OnLocationSelectedListener() {

        @Override
        public void onLocationSelected(double latitude, double longitude) {
            if (AppUtils.isPackageInstalled(NikiRedeemptionLocations.this, "com.google.android.apps.maps")) {
                if (googleMap != null) {
                    // Moves the camera to the chosen row's coordinates at the same zoom 15 used
                    // for the initial view.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
                }
            }
        }
    };
}
