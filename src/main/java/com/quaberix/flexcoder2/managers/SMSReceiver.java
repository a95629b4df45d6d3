/*
 * Broadcast receiver for incoming SMS: it decodes each PDU from the intent extras, hands the
 * sender and body to the shared RegionEventItem, and then fires ON_SMS_RECEIVED on the active
 * page.
 */
package com.quaberix.flexcoder2.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.RegionEventItem;

public class SMSReceiver extends BroadcastReceiver {
	 
	@Override
	public void onReceive(Context context, Intent intent) {
		final Bundle bundle = intent.getExtras();

		if (bundle != null) {
			try {
				// The "pdus" extra is an array of raw PDUs, one per message part, so a multi-part
				// message calls setSms once per part.
				final Object[] pdusObj = (Object[]) bundle.get("pdus");

				for (int i = 0; i < pdusObj.length; i++)
				{
					SmsMessage sms = SmsMessage.createFromPdu((byte[])pdusObj[i]);

					String phoneNumber = sms.getDisplayOriginatingAddress();
					String message = sms.getDisplayMessageBody(); 
					 
					RegionEventItem.instance.setSms(phoneNumber, message);
				}
			} catch (Exception e) {}
		}
		// The event fires even when there were no extras or decoding failed.
		try
		{
			AppContext.instance.getPage(AppContext.instance.activePageId).fireEvent(EventBinding.ON_SMS_RECEIVED);
		}
		catch(Exception ee)
		{
		}
	}

}
