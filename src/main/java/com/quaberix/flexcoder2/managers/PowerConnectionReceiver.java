/*
 * Forwards every power connection broadcast to the active page as ON_POWER_CONNECTION_CHANGED,
 * discarding any exception from the page lookup or event dispatch.
 */
package com.quaberix.flexcoder2.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaberix.flexcoder2.items.EventBinding;

public class PowerConnectionReceiver extends BroadcastReceiver {
	 
	@Override
	public void onReceive(Context context, Intent intent) { 
		 
		try
		{
			AppContext.instance.getPage(AppContext.instance.activePageId).fireEvent(EventBinding.ON_POWER_CONNECTION_CHANGED);
		}
		catch(Exception ee)
		{
		}
	}
}
