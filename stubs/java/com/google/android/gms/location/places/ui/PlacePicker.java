/*
 * Stand-in for com.google.android.gms.location.places.ui.PlacePicker of Google Play services
 * Places (play-services-places is not served). The picker is started with the intent that
 * IntentBuilder builds (action PICK_PLACE); whatever answers it returns the chosen place as the
 * double extras "latitude" and "longitude", which getPlace reads back.
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    public static class IntentBuilder {

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE);
        }
    }

    /**
     * The place in a picker's result, or null when the result holds none.
     */
    public static Place getPlace(Intent intent, Context context) {
        if (intent == null || !intent.hasExtra("latitude") || !intent.hasExtra("longitude")) {
            return null;
        }
        return new Place(new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0)));
    }
}
