/*
 * Stand-in for com.google.android.gms.maps.model.LatLng of Google Play services Maps
 * (play-services-maps before 17 is not served; 17 is built on AndroidX). A plain coordinate pair.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
