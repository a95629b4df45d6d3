// Stands in for the routing service client (app.route): no service is asked; the one route found is the straight line
// from -> to cut into equal steps (whatever the travel mode), handed to the listener at once.
package app.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;

public class RouteRequest {

    private static final int STEPS = 10;

    public RouteRequest(LatLng from, LatLng to, String mode, RouteResultListener listener) {
        LinkedList<LatLng> route = new LinkedList<>();
        for (int i = 0; i <= STEPS; i++) {
            route.add(new LatLng(from.latitude + (to.latitude - from.latitude) * i / STEPS,
                    from.longitude + (to.longitude - from.longitude) * i / STEPS));
        }
        LinkedList<LinkedList<LatLng>> routes = new LinkedList<>();
        routes.add(route);
        listener.onRoutesFound(routes);
    }
}
