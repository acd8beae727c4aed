/*
 * Stand-in for com.google.android.gms.maps.model.Marker of Google Play services Maps
 * (play-services-maps before 17 is not served): a marker placed on a GoogleMap stand-in.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
