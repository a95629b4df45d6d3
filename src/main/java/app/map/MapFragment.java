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

public class MapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.f, GoogleMap.b_2,
        GoogleMap.d, GoogleMap.e, GoogleMap.c_3 {

    private static AtomicInteger idCounter = new AtomicInteger();

    public static String nextMapId()
    {
        return String.format("mapid##%s", idCounter.getAndIncrement());
    }

    public MapItem presenter;

    // Map related
    private View rootView;
    private GoogleMap map;


    @Override
    public void G() {
        map = null;
        super.G();
    }

    public View getRootView() {
        return rootView;
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = super.a(inflater, container, savedInstanceState);
        rootView.setContentDescription("map fragment");
        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        googleMap.a((GoogleMap.b_2)this);
        googleMap.a((GoogleMap.f)this);
        googleMap.a((GoogleMap.d) this);
        googleMap.a((GoogleMap.e)this);
        googleMap.a((GoogleMap.c_3)this);

        presenter.onMapReady(googleMap);
    }

    @Override
    public void a(CameraPosition cameraPosition) {
        presenter.onCameraChange(cameraPosition);
    }

    @Override
    public void a(LatLng latLng) {
        presenter.onMapClick(latLng);
    }

    @Override
    public boolean a(Marker marker) {
        return presenter.onMarkerClick(marker);
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        if (savedInstanceState == null) {
            getMapAsync(this);
        }
    }

    @Override
    public void b(LatLng latLng) {
        presenter.onMapLongClick(latLng);
    }

    @Override
    public void b(Marker marker) {
        presenter.onInfoWindowClick(marker);
    }
}
