/*
 * Broadcast receiver for location provider changes. On PROVIDERS_CHANGED it reads the GPS and
 * network provider states, fires ON_ERROR on the shared LocationItem's status listener when both
 * are off, and otherwise asks that LocationItem to request a location again; both branches act
 * only when a status listener is set.
 */
package com.quaberix.flexcoder2.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.LocationItem;

public class LocationProviderChangeReceiver extends BroadcastReceiver{
	boolean gpsEnabled;
	boolean networkEnabled;
	    
	public LocationProviderChangeReceiver()
	{ 

	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// matches takes a regex, but since it must match the whole string it still accepts this
		// exact action. Any failure is swallowed.
		if(intent.getAction().matches("android.location.PROVIDERS_CHANGED"))
		{
			try
			{
				LocationManager locationManager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
				gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); 
				networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				 
				if (!gpsEnabled && !networkEnabled) {
					// no location provider is enabled
					if(LocationItem.instance.statusListener != null)
						LocationItem.instance.statusListener.fireEvent(EventBinding.ON_ERROR );
				} else {
					if(LocationItem.instance.statusListener != null)
						LocationItem.instance.requestLocation(null);
				}
			}
			catch(Exception e)
			{
				 
			}

		}
	}
}
