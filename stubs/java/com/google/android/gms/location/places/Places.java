/*
 * Stand-in for com.google.android.gms.location.places.Places of Google Play services Places
 * (play-services-places is not served). The callers only add its two APIs to a GoogleApiClient;
 * here both are the served LocationServices API, which the same clients add anyway.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.LocationServices;

public final class Places {

    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = LocationServices.API;
    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API = LocationServices.API;

    private Places() {
    }
}
