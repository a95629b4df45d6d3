/*
 * Forwards each position fix from the Android location manager to the tracker. The tracker also
 * provides the system service used to detach this listener.
 */
package app.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationUpdater implements LocationListener {

    private LocationTracker tracker;

    public LocationUpdater(LocationTracker tracker)
    {
        this.tracker = tracker;
    }

    // false detaches from the location manager; LocationTracker.startProviders() attaches again
    public void setEnabled(boolean enabled)
    {
        // Enabling has no effect in this method. removeUpdates drops this listener from every
        // provider at once.
        if (!enabled) {
            ((LocationManager) tracker.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Status and provider changes are ignored; only fixes reach the tracker.
        tracker.deliver(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }
}
