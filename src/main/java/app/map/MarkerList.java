/*
 * Keeps the map markers that were added, records the index of the last selected one, and reports
 * whether any of them shows an info window.
 */
package app.map;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MarkerList {

    private int lastIndex;
    private List<Marker> markers;

    public MarkerList()
    {
        markers = new ArrayList<>();
    }

    public void clear()
    {
        markers.clear();
    }

    public void  addMarker(Marker marker)
    {
        markers.add(marker);
    }

    public int selectMarker(Marker marker)
    {
        // The index is -1 when the marker is not in the list; its info window is shown anyway.
        lastIndex = markers.indexOf(marker);
        marker.showInfoWindow();
        return lastIndex;
    }

    public List<Marker> getMarkers()
    { return markers;}

    public boolean isAnyInfoWindowShown()
    {
        for (Marker m : getMarkers())
        {
            if (m.isInfoWindowShown())
                return true;
        }
        return false;
    }
}
