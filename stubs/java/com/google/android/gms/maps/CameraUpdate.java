/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services Maps
 * (play-services-maps before 17 is not served): the camera position a move leads to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
