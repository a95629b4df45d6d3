// Stands in for the Google Maps Android SDK (com.google.android.gms.maps.model.Marker): keeps its position and
// whether its info window is shown (one at a time per map; the view comes from the map's InfoWindowAdapter).
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    public View infoWindow;
    private final GoogleMap map;
    private final LatLng position;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void showInfoWindow() {
        for (Marker other : map.markers) {
            other.hideInfoWindow();
        }
        infoWindowShown = true;
        // With no adapter, or both calls null, no view is kept, unlike the SDK, which shows its
        // default window.
        if (map.infoWindowAdapter != null) {
            infoWindow = map.infoWindowAdapter.getInfoWindow(this);
            if (infoWindow == null) {
                infoWindow = map.infoWindowAdapter.getInfoContents(this);
            }
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
