// Stands in for android-maps-utils' GeoJsonLayer: reads the coordinates of the geometries of a GeoJSON object
// (FeatureCollection, Feature or bare geometry; Point/LineString/Polygon and their Multi forms) and puts them on the
// (stand-in) GoogleMap as markers (points) and polylines (lines, polygon rings) on addLayerToMap().
package com.google.maps.android.data.geojson;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonLayer {

    public final List<LatLng> points = new ArrayList<>();
    public final List<List<LatLng>> lines = new ArrayList<>();
    private final GoogleMap map;

    public GeoJsonLayer(GoogleMap map, JSONObject geoJsonFile) {
        this.map = map;
        try {
            readObject(geoJsonFile);
        } catch (JSONException e) {
            // like maps-utils: an unreadable part is skipped, what was read stays
        }
    }

    public void addLayerToMap() {
        for (LatLng point : points) {
            map.addMarker(new MarkerOptions().position(point));
        }
        for (List<LatLng> line : lines) {
            map.addPolyline(new PolylineOptions().addAll(line));
        }
        map.geoJsonLayers.add(this);
    }

    private void readObject(JSONObject object) throws JSONException {
        String type = object.getString("type");
        if (type.equals("FeatureCollection")) {
            JSONArray features = object.getJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                readObject(features.getJSONObject(i));
            }
        } else if (type.equals("Feature")) {
            if (!object.isNull("geometry")) {
                readObject(object.getJSONObject("geometry"));
            }
        } else if (object.has("coordinates")) {
            readCoordinates(object.getJSONArray("coordinates"), type.endsWith("Point"));
        }
    }

    // GeoJSON positions are [longitude, latitude]
    private void readCoordinates(JSONArray coordinates, boolean asPoints) throws JSONException {
        if (!(coordinates.get(0) instanceof JSONArray)) {
            points.add(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)));
        } else if (!asPoints && !(coordinates.getJSONArray(0).get(0) instanceof JSONArray)) {
            List<LatLng> line = new ArrayList<>();
            for (int i = 0; i < coordinates.length(); i++) {
                line.add(new LatLng(coordinates.getJSONArray(i).getDouble(1), coordinates.getJSONArray(i).getDouble(0)));
            }
            lines.add(line);
        } else {
            for (int i = 0; i < coordinates.length(); i++) {
                readCoordinates(coordinates.getJSONArray(i), asPoints);
            }
        }
    }
}
