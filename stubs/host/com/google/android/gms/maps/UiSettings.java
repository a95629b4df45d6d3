// Stands in for the Google Maps Android SDK (com.google.android.gms.maps.UiSettings): the map draws no controls, so the
// flags it is given are dropped.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
