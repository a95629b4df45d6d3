// Stands in for the Google Maps Android SDK (com.google.android.gms.maps.UiSettings): keeps the flags it is given.
package com.google.android.gms.maps;

public final class UiSettings {

    public boolean zoomControlsEnabled;
    public boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
