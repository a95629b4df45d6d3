/*
 * Turns phone-state broadcasts into call events. onReceive maps the state extra to a
 * TelephonyManager call state. handleCallState compares that state with the previous one to pick
 * one of six event names, and each on* hook passes the number, direction, times and name to
 * InfoItem.instance. The outgoing-call broadcast only stores the number, which the next off-hook
 * transition reports. After every broadcast of either kind, the active page gets
 * ON_CALL_STATE_CHANGED.
 */
package com.quaberix.flexcoder2.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.InfoItem;

import java.util.Date;

public class CallReceiver extends BroadcastReceiver {
	public static String INCOMING_CALL_RECEIVED = "IncomingCallReceived";
	public static String INCOMING_CALL_ANSWERED = "IncomingCallAnswered";
	public static String INCOMING_CALL_ENDED = "IncomingCallEnded";
	public static String OUTGOING_CALL_STARTED = "OutgoingCallStarted";
	public static String OUTGOING_CALL_ENDED = "OutgoingCallEnded";
	public static String MISSED_CALL = "MissedCall";

	/**
	 * These are static so the last state, start time, number and direction carry over between
	 * broadcasts, whichever receiver instance handles them. Starting at idle makes a first
	 * off-hook count as outgoing.
	 */
	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static Date callDate;
	private static String phoneNumber;
	private static boolean incoming;

	public CallReceiver() {
		super();
	}

	public void handleCallState(Context context, int state, String incomingNumber) {
		// Repeated broadcasts for the same state are ignored, so each transition yields exactly
		// one event.
		if (lastState == state) {
			//No change, debounce extras
			return;
		}
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			// Ringing
			incoming = true;
			callDate = new Date();
			phoneNumber = incomingNumber;
			onIncomingReceived(context, incomingNumber, callDate);
			break;

		case TelephonyManager.CALL_STATE_OFFHOOK:

			// For example, RINGING, OFFHOOK, IDLE gives received, then answered, then incoming
			// ended, and the start time is reset to the moment of answering.
			if (lastState == TelephonyManager.CALL_STATE_RINGING){ 
				//Ringing then off-hook - an answered call
				incoming = true;
				callDate = new Date();
				onIncomingAnswered(context, phoneNumber, callDate);
			} else {
				// Off-hook with no ringing before it is taken as outgoing, using the number stored
				// by the outgoing-call broadcast.
				incoming = false;
				callDate = new Date();
				onOutgoingStarted(context, phoneNumber, callDate);
			}
			break;

		case TelephonyManager.CALL_STATE_IDLE:
			// A missed call reports the ring start time and no end time.
			if (lastState == TelephonyManager.CALL_STATE_RINGING) {
				//Ring but no pickup-  a miss
				onMissedCall(context, phoneNumber, callDate);
			} else if (incoming){
				onIncomingEnded(context, phoneNumber, callDate, new Date());
			} else{
				onOutgoingEnded(context, phoneNumber, callDate, new Date());
			}
			break;
		}
		// This is updated last so the checks above still compare against the previous state.
		lastState = state;
	}

	protected void onIncomingAnswered(Context ctx, String number, Date start){
		InfoItem.instance.setInfo(number, incoming, start, null, INCOMING_CALL_ANSWERED);
	}

	protected void onIncomingEnded(Context ctx, String number, Date start, Date end){
		InfoItem.instance.setInfo(number, incoming, start, end, INCOMING_CALL_ENDED);
	}

	protected void onIncomingReceived(Context ctx, String number, Date start){
		InfoItem.instance.setInfo(number, incoming, start, null, INCOMING_CALL_RECEIVED);
	}

	protected void onOutgoingEnded(Context ctx, String number, Date start, Date end){
		InfoItem.instance.setInfo(number, incoming, start, end, OUTGOING_CALL_ENDED);
	}

	protected void onMissedCall(Context context, String number, Date start){
		InfoItem.instance.setInfo(number, incoming, start, null, MISSED_CALL);
	}

	protected void onOutgoingStarted(Context ctx, String number, Date start){
		InfoItem.instance.setInfo(number, incoming, start, null, OUTGOING_CALL_STARTED);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			// Outgoing-call broadcasts carry no state, so they never reach handleCallState.
			if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){
				//We listen to two intents.  The new outgoing call only tells us of an outgoing call.  We use it to get the number.
				phoneNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
			} else {

				String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
				String incomingNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
				// Any state string other than the three known ones leaves 0, which equals
				// CALL_STATE_IDLE.
				int state = 0;
				if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
					state = TelephonyManager.CALL_STATE_IDLE;
				}else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
					state = TelephonyManager.CALL_STATE_OFFHOOK;
				}else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
					state = TelephonyManager.CALL_STATE_RINGING;
				}
				this.handleCallState(context, state, incomingNumber);
			}
			// Failures in finding the active page or firing its event are silently dropped, as are
			// any from the parsing above.
			try
			{
				AppContext.instance.getPage(AppContext.instance.activePageId).fireEvent(EventBinding.ON_CALL_STATE_CHANGED);
			}
			catch(Exception ee)
			{
			}
		}
		catch(Exception e)
		{
		} 
	}

}
