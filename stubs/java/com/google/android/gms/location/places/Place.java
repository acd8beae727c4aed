/*
 * Stand-in for com.google.android.gms.location.places.Place of Google Play services Places
 * (play-services-places is not served): a picked place and its coordinates.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    private final LatLng latLng;

    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
