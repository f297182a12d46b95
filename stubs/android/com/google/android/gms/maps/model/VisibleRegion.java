/* Stand-in for the Google Maps SDK's VisibleRegion (the SDK is not on this class path): the bounds the camera shows. */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
