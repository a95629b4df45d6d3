/*
 * Relays each connectivity broadcast to the currently active page as an ON_CONNECTION_CHANGED
 * event.
 */
package com.quaberix.flexcoder2.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.quaberix.flexcoder2.items.EventBinding;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	 
	@Override
	public void onReceive(Context context, Intent intent) { 
		 ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
	     connectivityManager.getActiveNetworkInfo();
	     connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 

		try
		{
			// Any exception from the page lookup or the event is swallowed, so the broadcast
			// finishes without error.
			AppContext.instance.getPage(AppContext.instance.activePageId).fireEvent(EventBinding.ON_CONNECTION_CHANGED);
		}
		catch(Exception ee)
		{
		}
	}
}
