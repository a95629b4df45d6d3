/*
 * Provides the device location as page item properties and reports progress to a
 * LocationPermission listener through ON_START, ON_SUCCESS, ON_ERROR and ON_NO_PROVIDER events.
 * startLocation stores the listener and calls requestLocation. That method uses a last-known fix
 * at once if it is at most one second old; otherwise it registers GPS and network updates and arms
 * a two-second FixTimeoutTask. Either an update reaching LocationUpdateListener or the timeout
 * task sets currentLocation, which getProperty and the getters read. The listener, the firstFix
 * flag and instance are static, so they are shared across instances.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import app.actions.LocationPermission;

import java.util.Timer;
import java.util.TimerTask;

public class LocationItem extends FlexItem {

    /**
     * Last accepted fix; it is null until one arrives, and until then the coordinate properties
     * return null.
     */
    private Location currentLocation = null;
    private LocationFinder finder;
    public static LocationPermission statusListener;
    public static LocationItem instance;
    /**
     * Ensures that only the first update after startLocation fires ON_SUCCESS.
     */
    public static boolean firstFix = true;

    Context context;
    /**
     * Handler passed to requestLocation; it receives each update as a Message and is null when
     * started through startLocation.
     */
    Handler handler;
    FixTimeoutTask timeoutTask;
    boolean timedOut;


    /**
     * A fix counts as fresh when it is at most maxAgeMillis old by the system clock; with a
     * maximum of 1000, a fix taken 1500 ms ago is stale. A null location is never fresh.
     */
    private boolean isFresh(Location location, long maxAgeMillis) {
        if (location != null) {
            long fixTime = location.getTime();
            long age = System.currentTimeMillis() - fixTime;
            if (age <= maxAgeMillis) {
                return true;
            }
        }
        return false;
    }

    public Location requestLocation(Handler handler) {
        this.handler = handler;

        if (finder == null) {
            finder = new LocationFinder(context);
        }

        // Drops any earlier registration so updates are not registered twice before a new attempt.
        finder.stopUpdates();

        // try to get the most recent fix from providers
        Location currentFix = finder.getBestLocation();

        // Only a fix under one second old is accepted immediately.
        boolean currentFixFresh = isFresh(currentFix, 1000);

        if (currentFixFresh) {
            // exit out without delay; we'll trust this new fix
            this.currentLocation = currentFix;

            if (statusListener != null) {
                statusListener.fireEvent(EventBinding.ON_SUCCESS);
            }

        } else {
            // Registers GPS and network updates for each enabled provider; isRequested below tells
            // whether at least one was enabled.
            finder.startUpdates();


            // Cancels a pending timeout from an earlier request so it cannot report after this
            // one.
            if (timeoutTask != null) {
                timeoutTask.setCancelled(true);
            }

            if (finder.isRequested()) {
                timeoutTask = new FixTimeoutTask();
                // Waits two seconds for a live update before falling back to the last known fix.
                new Timer().schedule(timeoutTask, 2 * 1000);


            } else {
                if (statusListener != null) {
                    statusListener.fireEvent(EventBinding.ON_ERROR);
                    statusListener.fireEvent(EventBinding.ON_NO_PROVIDER);
                }
            }

        }

        // On the update path this returns the previous currentLocation, possibly null; the new fix
        // arrives later through the listener and handler.
        return currentLocation;
    }

    private class FixTimeoutTask extends TimerTask {

        boolean cancelled = false;

        public void setCancelled(boolean flag) {
            cancelled = flag;
        }

        /**
         * Runs on the Timer thread; the cancelled flag is set when an update arrives first.
         */
        public void run() {
            if (!cancelled) {
                timedOut = true;

                LocationFinder.LocationUpdateListener l = (LocationFinder.LocationUpdateListener) finder.listener;
                l.setActive(true);

                Location lastFix = finder.getBestLocation();

                // 60 * 100 * 60 is 360000 ms, so a last known fix up to six minutes old counts as
                // found.
                boolean foundFix = isFresh(lastFix, 60 * 100 * 60);

                if (foundFix) {
                    currentLocation = lastFix;
                }

                if (statusListener != null) {
                    // Reports success when a fix was found and error otherwise; on error,
                    // currentLocation is left unchanged.
                    statusListener.fireEvent(foundFix ? EventBinding.ON_SUCCESS : EventBinding.ON_ERROR);
                }

            }
        }
    }

    class LocationFinder extends ContextWrapper implements
            DialogInterface.OnClickListener {

        private LocationManager locationManager;
        /**
         * The constructor replaces this with a new listener; removeUpdates in stopUpdates needs
         * the same object that requestLocationUpdates was given.
         */
        private LocationListener listener = new LocationUpdateListener();
        boolean requested = false;

        public LocationFinder(Context base) {
            super(base);
            this.locationManager = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);

            listener = new LocationUpdateListener();

        }

        class LocationUpdateListener implements LocationListener {
            /**
             * Stores each non-null fix and cancels the pending timeout. It fires ON_SUCCESS only
             * for the first fix after startLocation, and forwards the Location to the handler, if
             * set, as a message with what 0.
             */
            public void onLocationChanged(Location location) {

                if (location != null) {
                    if (locationManager != null) {
                        LocationListener activeListener = listener;
                    }

                    currentLocation = location;
                    timeoutTask.setCancelled(true);
                    if ((statusListener != null) && firstFix) {
                        statusListener.fireEvent(EventBinding.ON_SUCCESS);
                        firstFix = false;
                    }

                    if (handler != null) {
                        Message msgObj = new Message();
                        msgObj.what = 0;
                        msgObj.obj = location;
                        handler.sendMessage(msgObj);
                    }
                }
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            /**
             * Does nothing; stopUpdates and the timeout task call it with false and true.
             */
            public void setActive(boolean flag) {
            }

        }

        private Location getLastKnown(String provider) {
            return locationManager.getLastKnownLocation(provider);
        }

        private boolean equalsNullable(String s1, String s2) {
            if (s1 == null) {
                return s2 == null;
            }
            return s1.equals(s2);
        }

        /**
         * Registers for every change (0 ms, 0 m) and marks requested only when the provider is
         * enabled; it always returns null.
         */
        private Location requestProvider(String provider) {
            // registers for updates from the provider if it is enabled
            if (locationManager.isProviderEnabled(provider)) {
                requested = true;
                locationManager.requestLocationUpdates(provider, 0, 0.0f,
                        listener);
            }

            return null;


        }

        /**
         * Picks between the last known GPS and network fixes, taking whichever exists if only one
         * does; it returns null when neither does.
         */
        public Location getBestLocation() {
            Location gpsLocation = getLastKnown(LocationManager.GPS_PROVIDER);
            Location networkLocation = getLastKnown(LocationManager.NETWORK_PROVIDER);

            Location bestResult;

            // if we have only one location available, the choice is easy
            if (gpsLocation == null) {
                bestResult = networkLocation;
            } else if (networkLocation == null) {
                bestResult = gpsLocation;
            } else {
                bestResult = pickBetter(gpsLocation, networkLocation);
            }

            return bestResult;
        }

        /**
         * Compares times first: a fix more than 2000 ms newer wins, and one more than 2000 ms
         * older loses. Within that window accuracy decides, where a smaller radius is better; for
         * example, GPS at 10 m against network at 50 m picks GPS. A newer fix that is 100 m worse
         * still wins when both came from the same provider, since the limit is 200.
         */
        protected Location pickBetter(Location gpsNew, Location currentBest) {
            if (currentBest == null) {
                // A new location is always better than no location
                return gpsNew;
            }

            // Check whether the new location fix is newer or
            // older
            long timeDelta = gpsNew.getTime() - currentBest.getTime();
            boolean isSignificantlyNewer = timeDelta > 2000L;
            boolean isSignificantlyOlder = timeDelta < -2000L;
            boolean isNewer = timeDelta > 0;

            // More than two seconds newer: use the new location
            if (isSignificantlyNewer) {
                return gpsNew;
                // More than two seconds older: keep the current best
            } else if (isSignificantlyOlder) {
                return currentBest;
            }

            // Check whether the new location fix is more or
            // less accurate
            int accuracyDelta = (int) (gpsNew.getAccuracy() - currentBest
                    .getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;

            // Check if the old and new location are from the
            // same provider
            boolean isFromSameProvider = equalsNullable(gpsNew.getProvider(),
                    currentBest.getProvider());

            // Determine location quality using a combination
            // of timeliness and accuracy
            if (isMoreAccurate) {
                return gpsNew;
            } else if (isNewer && !isLessAccurate) {
                return gpsNew;
            } else if (isNewer && !isSignificantlyLessAccurate
                    && isFromSameProvider) {
                return gpsNew;
            }
            return currentBest;
        }

        /**
         * Resets requested so that isRequested reflects only the next startUpdates.
         */
        public void stopUpdates() {
            LocationUpdateListener l = (LocationUpdateListener) listener;
            l.setActive(false);
            locationManager.removeUpdates(listener);

            requested = false;
        }

        public void startUpdates() {
            if (locationManager == null) {
                locationManager = (LocationManager) this
                        .getSystemService(Context.LOCATION_SERVICE);
            }
            this.requestProvider(LocationManager.GPS_PROVIDER);
            this.requestProvider(LocationManager.NETWORK_PROVIDER);
        }

        public boolean isRequested() {
            return requested;
        }

        /**
         * The positive button opens the system location settings; any other button does nothing.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    startActivity(new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Ignored when listener is null. It resets firstFix so the next update reports success again,
     * and an exception while requesting is reported as ON_ERROR.
     */
    public void startLocation(LocationPermission listener) {
        if (listener != null) {
            try {
                statusListener = listener;
                firstFix = true;
                listener.fireEvent(EventBinding.ON_START);

                this.requestLocation(null);
            } catch (Exception exception) {
                if (statusListener != null) {
                    statusListener.fireEvent(EventBinding.ON_ERROR);
                }
            }
        }

    }

    public LocationItem(Context pContext, Page parentPage, int id) {

        super(pContext, parentPage, id);

        context = pContext;
        type = keySystemGpsType;

        instance = this;
    }

    @Override
    public String getProperty(String key) {

        String keyValue = super.getProperty(key);
        if (keyValue == null) {
            if (key.compareTo(keyCoordinate) == 0) {
                if (currentLocation == null) {
                    return keyValue;
                }

                // The coordinate is latitude and longitude joined by a semicolon, for example
                // "52.5;13.4".
                return currentLocation.getLatitude() + ";"
                        + currentLocation.getLongitude();
            }

            if (key.compareTo(keyLatitude) == 0) {
                if (currentLocation == null) {
                    return keyValue;
                }

                return currentLocation.getLatitude() + "";

            }

            if (key.compareTo(keyLongitude) == 0) {
                if (currentLocation == null) {
                    return keyValue;
                }

                return currentLocation.getLongitude() + "";
            }

            if (key.compareTo(keyProvider) == 0) {
                if (currentLocation == null) {
                    return keyValue;
                }

                return currentLocation.getProvider();
            }

            if (key.compareTo(keyAccuracy) == 0) {
                if (currentLocation == null) {
                    return keyValue;
                }

                return currentLocation.getAccuracy() + "";
            }
            if (key.compareTo(keySpeed) == 0) {
                if (currentLocation == null) {
                    return keyValue;
                }
                return currentLocation.getSpeed() + "";
            }

        }
        return keyValue;
    }

    public Location getCurrentLocation() {
        return currentLocation;

    }

    /**
     * Returns 0.0 when no fix has been stored yet.
     */
    public double getLatitude() {
        if (currentLocation != null)
            return currentLocation.getLatitude();
        else {
            return 0.0d;
        }
    }

    public double getLongitude() {
        if (currentLocation != null) {
            return currentLocation.getLongitude();
        } else {
            return 0.0d;
        }
    }

    /**
     * Sets the fix directly, without the freshness checks or any events.
     */
    public void setCurrentLocation(Location newLocation) {

        currentLocation = newLocation;
    }
}
