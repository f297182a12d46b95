/* Stand-in for the Google Maps SDK's UiSettings (the map renderer is not available here): takes the map toolbar flag, draws no toolbar. */
package com.google.android.gms.maps;

public final class UiSettings {

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
