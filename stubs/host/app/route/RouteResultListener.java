// Stands in for the routing service client (app.route): receives the routes found, each a list of points.
package app.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;

public interface RouteResultListener {
    void onRoutesFound(LinkedList<LinkedList<LatLng>> routes);
}
