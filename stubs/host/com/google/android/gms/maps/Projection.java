// Stands in for the Google Maps Android SDK (com.google.android.gms.maps.Projection): screen point -> LatLng around the
// camera target (view centre), at 256 * 2^zoom pixels for 360 degrees of longitude.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double degreesPerPixel = 360 / (256 * Math.pow(2, camera.zoom));
        return new LatLng(camera.target.latitude - (point.y - height / 2.0) * degreesPerPixel
                * Math.cos(Math.toRadians(camera.target.latitude)),
                camera.target.longitude + (point.x - width / 2.0) * degreesPerPixel);
    }
}
