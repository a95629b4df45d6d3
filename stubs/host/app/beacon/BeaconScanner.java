// Stand-in for a Bluetooth beacon scanning library (none is served here): start() connects to the scan service at once
// and keeps the app's listener; the host (the device's Bluetooth stack, or a test) reports the regions and beacons it
// sees to BeaconScanner.listener.
package app.beacon;

public class BeaconScanner {

	public interface Listener {
		void onBeaconServiceConnect();

		void didEnterRegion();

		void didExitRegion();

		void didDetermineStateForRegion();

		void didRangeBeaconsInRegion();
	}

	public static Listener listener;

	public static void start(Listener scanListener) {
		listener = scanListener;
		listener.onBeaconServiceConnect();
	}
}
