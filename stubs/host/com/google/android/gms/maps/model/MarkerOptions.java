// Stands in for the Google Maps Android SDK (com.google.android.gms.maps.model.MarkerOptions): keeps the position; the icon
// only changes the drawing, which the stand-in map does not do.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public LatLng position;

    public MarkerOptions position(LatLng latlng) {
        position = latlng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        return this;
    }
}
