/* Stand-in for the Google Maps SDK's Projection (the map renderer is not available here): the region the camera
 * shows, worked out from the camera and the map view's size on a 256 dp world at zoom 0 (flat near the target). */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition camera;
    private final View view;

    Projection(CameraPosition camera, View view) {
        this.camera = camera;
        this.view = view;
    }

    public VisibleRegion getVisibleRegion() {
        float density = view.getResources().getDisplayMetrics().density;
        double degreesPerDp = 360.0 / (256.0 * Math.pow(2, camera.zoom));
        double halfWidth = view.getWidth() / density / 2 * degreesPerDp;
        double halfHeight = view.getHeight() / density / 2 * degreesPerDp;
        LatLng c = camera.target;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(Math.max(-90, c.latitude - halfHeight), c.longitude - halfWidth),
                new LatLng(Math.min(90, c.latitude + halfHeight), c.longitude + halfWidth)));
    }
}
