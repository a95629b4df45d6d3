/*
 * Hosts a Google map and forwards its ready, camera, click, long-click, marker-click and
 * info-window events to the MapItem in presenter. onCreate requests the map asynchronously,
 * onMapReady stores the map and registers this fragment as every listener, and onDestroyView
 * clears the map. presenter must be set before the map becomes ready, because each callback calls
 * it directly.
 */
package app.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.concurrent.atomic.AtomicInteger;

public class MapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnInfoWindowClickListener {

    /**
     * Shared by all instances. nextMapId returns "mapid##0", then "mapid##1" and so on, and the
     * ids stay unique across threads.
     */
    private static AtomicInteger idCounter = new AtomicInteger();

    public static String nextMapId()
    {
        return String.format("mapid##%s", idCounter.getAndIncrement());
    }

    public MapItem presenter;

    // Map related
    private View rootView;
    private GoogleMap map;


    /**
     * From here on getMap returns null, unless onMapReady sets the map again.
     */
    @Override
    public void onDestroyView() {
        map = null;
        super.onDestroyView();
    }

    public View getRootView() {
        return rootView;
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.setContentDescription("map fragment");
        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        googleMap.setOnCameraChangeListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMapLongClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);

        presenter.onMapReady(googleMap);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        presenter.onCameraChange(cameraPosition);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        presenter.onMapClick(latLng);
    }

    /**
     * The presenter's return value goes back to the map. True consumes the click and skips the
     * default camera move and info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return presenter.onMarkerClick(marker);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map is requested only on a fresh creation. When a saved state exists, this method
        // makes no getMapAsync call.
        if (savedInstanceState == null) {
            getMapAsync(this);
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        presenter.onMapLongClick(latLng);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        presenter.onInfoWindowClick(marker);
    }
}
