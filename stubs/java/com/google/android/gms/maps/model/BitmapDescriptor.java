/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Play services Maps
 * (play-services-maps before 17 is not served). Holds the marker hue it describes.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
