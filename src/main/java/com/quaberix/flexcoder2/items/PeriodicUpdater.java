/*
 * Calls a Lifecycle listener's onTick repeatedly on the UI thread, driven by a java.util.Timer.
 * schedule replaces both the listener and any running timer, and cancelTimer stops the ticks.
 */
package com.quaberix.flexcoder2.items;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.interfaces.Lifecycle;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicUpdater {
	Timer timer;
	Lifecycle listener;

	public void cancelTimer() {
		if (timer != null) {
			timer.cancel();
		}

		timer = null;
	}

	public void schedule(int delay, int period, Lifecycle listener) {
		// The listener is replaced before the old timer is cancelled. Any tick the old timer
		// already posted reads this field when it runs, so it calls the new listener.
		setListener(listener);
		cancelTimer();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				DynamicActivity.instance.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							// The listener is read on every tick, so setListener(null) silences
							// ticks without stopping the timer. Exceptions are printed rather than
							// thrown on the UI thread.
							if (PeriodicUpdater.this.listener != null) {
								PeriodicUpdater.this.listener.onTick();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		};

		timer = new Timer();
		// Delay and period are in milliseconds. At a fixed rate, late ticks are run in quick
		// succession to catch up.
		timer.scheduleAtFixedRate(task, delay, period);
	}

	public void setListener(Lifecycle listener) {
		this.listener = listener;
	}
}
