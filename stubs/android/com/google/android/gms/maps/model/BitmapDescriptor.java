/* Stand-in for the Google Maps SDK's BitmapDescriptor (the SDK is not on this class path): an icon given as a drawable resource or a bitmap. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    public final int resourceId;
    public final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
