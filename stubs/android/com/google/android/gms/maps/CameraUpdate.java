/* Stand-in for the Google Maps SDK's CameraUpdate (the SDK is not on this class path): a camera move, applied by the
 * stand-in GoogleMap to its current camera position. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final Float zoom;
    private final float zoomBy;

    CameraUpdate(LatLng target, Float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    /** The camera after this move, starting from {@code from}; zoom is kept within 0..21. */
    CameraPosition applyTo(CameraPosition from) {
        float newZoom = (zoom != null ? zoom : from.zoom) + zoomBy;
        return new CameraPosition(target != null ? target : from.target, Math.max(0f, Math.min(21f, newZoom)));
    }
}
