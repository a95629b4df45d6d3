/*
 * Handles notification action broadcasts by firing ON_PUSH_PASSIVE_STATE on the active page, but
 * only while DynamicActivity.instance is set.
 */
package com.quaberix.flexcoder2.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.EventBinding;

public class FCMActionReceiver extends BroadcastReceiver{
 
	 
	@Override
	public void onReceive(Context ctx, Intent intent) {
		 
		try
		{
			intent.getStringExtra("actionName");
			if(DynamicActivity.instance != null)
			{
				// The event runs later on that activity's UI thread, so exceptions thrown inside
				// run are not caught by the surrounding try.
				DynamicActivity.instance.runOnUiThread(new Runnable() { 
					@Override
					public void run() {      
						AppContext.instance.getPage(AppContext.instance.activePageId).fireEvent(EventBinding.ON_PUSH_PASSIVE_STATE);
					}
				});  
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
