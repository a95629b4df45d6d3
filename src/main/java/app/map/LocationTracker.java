/*
 * Finds the device location from the GPS and network providers and passes each fix to a MapItem
 * listener. start stores the listener, then calls stopProviders followed by startProviders. For
 * each enabled provider, startProviders delivers the best cached fix if it is recent enough and
 * registers the LocationUpdater for live updates. bestLastLocation and pickBetter choose between
 * the two providers' last known fixes by age, accuracy and provider.
 */
package app.map;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public class LocationTracker extends ContextWrapper {

    private LocationManager locationManager;
    private LocationUpdater updater;
    private MapItem         listener;

    public LocationTracker(Context context)
    {
        super(context);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        updater = new LocationUpdater(this);
    }

    private Location getLastKnown(String provider)
    {
        return locationManager.getLastKnownLocation(provider);
    }

    /**
     * True only for a non-null fix taken at most maxAge milliseconds before now. Both times are
     * wall-clock milliseconds since the epoch.
     */
    private boolean isFresh(Location loc, long maxAge)
    {
        if (loc != null) {
            long fixTime = loc.getTime();
            long now = System.currentTimeMillis();
            Log.d("gpsobject", "cached time/ now : " + fixTime + " / " + now);
            if (now - fixTime <= maxAge) {
                return true;
            }
        }
        return false;
    }
    private boolean sameString(String x,String y)
    {
        // Equality that tolerates null: two nulls count as equal.
        if (x == null) return y == null;
        else return x.equals(y);
    }

    private void requestUpdates(String provider)
    {
        // After the cached fix, updates are requested at most every 1000 ms and only after a move
        // of 5 metres. This method runs once for each provider, so the same cached fix can be
        // delivered twice.
        if (locationManager.isProviderEnabled(provider)) {
            // get cached locaciton first
            Location cached = bestLastLocation();
            // 1000*60*24 is 1,440,000 ms, so a cached fix up to 24 minutes old is delivered at
            // once.
            if (isFresh(cached,(long)(1000*60*24))) {
                deliver(cached);
            }
            // attach to location listener
            locationManager.requestLocationUpdates(provider, 1000,5.0f,updater);
        }
    }

    /**
     * Uses whichever provider has a last known fix. When both do, pickBetter decides, with the GPS
     * fix passed as a; when neither does, the result is null.
     */
    public Location bestLastLocation()
    {
        Location gpsLocFind = getLastKnown(LocationManager.GPS_PROVIDER);
        Location networkLocFind = getLastKnown(LocationManager.NETWORK_PROVIDER);
        Location best = gpsLocFind;
        if (gpsLocFind != null && networkLocFind != null)
        {
            best = pickBetter(gpsLocFind,networkLocFind);
        }
        else {
            if (gpsLocFind != null) {
                Log.i("gpsobject", "gps loc cached find : " + gpsLocFind.getLatitude());
            } else if (networkLocFind != null) {
                Log.i("gpsobject", "networkLocFind cached find : " + networkLocFind.getLatitude());
                best = networkLocFind;
            } else
                best = null;
        }
        return best;
    }

    /**
     * Returns a unless b is better, and a null b gives a. A time gap of more than two minutes
     * decides by age alone. Within that window, getAccuracy is a radius in metres, so lower is
     * better, and the difference is truncated to int. Example: a is 30 s newer with accuracy 50
     * and b has 20, so the delta is 30. That is less accurate but not beyond 200, so a wins only
     * if both fixes come from the same provider.
     */
    protected Location pickBetter(Location a, Location b) {
        if (b == null) {
            // A must be better
            return a;
        }

        // Check whether the new location fix is newer or older
        long timeDifferenceMillis = a.getTime() - b.getTime();
        boolean isSignificantlyNewer =
                timeDifferenceMillis > 1000 * 60 * 2;
        boolean isSignificantlyOlder =
                timeDifferenceMillis < -1000 * 60 * 2;
        boolean isNewer = timeDifferenceMillis > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return a;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return b;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (a.getAccuracy() - b.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location is from the same provider
        boolean isFromSameProvider = sameString(a.getProvider(),b.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return a;
        } else if (isNewer && !isLessAccurate) {
            return a;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return a;
        }
        return b;
    }


    /**
     * A null fix or a missing listener is dropped without error.
     */
    public void deliver(Location l)
    {
        if (l != null) {
            if (listener!=null) listener.updateLocation(l);
        }
    }

    public void start(MapItem listenerOwner)
    {
        this.listener = listenerOwner;
        Log.i("gpsobject","networkLocaciton started");
        // Provider calls can throw, for example a SecurityException when location permission is
        // missing. Such errors are printed, not passed to the caller.
        try {
            stopProviders();
            startProviders();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void startProviders()
    {
        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        requestUpdates(LocationManager.GPS_PROVIDER);
        requestUpdates(LocationManager.NETWORK_PROVIDER);
    }

    public void stopProviders()
    {
        // Only disables the updater; any error from that call is ignored.
        try {
            updater.setEnabled(false);
        }
        catch (Exception ex) {

        }
    }
}
