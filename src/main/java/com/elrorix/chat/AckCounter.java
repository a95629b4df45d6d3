/*
 * Hands out increasing acknowledgement numbers that survive restarts. The counter is seeded once
 * from the "ack" int in the MyPREFERENCES shared preferences, and every value issued is written
 * straight back.
 */
package com.elrorix.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaberix.flexcoder2.activities.DynamicActivity;

import java.util.concurrent.atomic.AtomicInteger;

public class AckCounter {
	
	private static AtomicInteger ackCounter = null;
	private static String prefsName = "MyPREFERENCES";
	private static int ackValue;
	
	public static int nextAck()
	{
		// First call only: a stored 41 seeds the counter, so this call returns 42 and saves 42;
		// with nothing stored the first value is 1.
		if (ackCounter == null)
		{
			loadAck();
			ackCounter = new AtomicInteger(ackValue);
		}
		ackValue = ackCounter.incrementAndGet();
		saveAck();
		return ackValue;
	}
	
	public static void loadAck()
	{
		// DynamicActivity.instance must already be set before the first nextAck call.
		SharedPreferences preferences = DynamicActivity.instance.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		ackValue = preferences.getInt("ack", 0);
	}
	
	public static void saveAck()
	{
		SharedPreferences preferences = DynamicActivity.instance.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("ack", ackValue);
		// commit writes synchronously, so the new value is persisted before nextAck returns.
		editor.commit();
	}

}
