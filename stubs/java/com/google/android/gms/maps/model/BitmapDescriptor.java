/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Play services Maps
 * (play-services-maps before 17 is not served): a marker's look, which nothing here draws.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
