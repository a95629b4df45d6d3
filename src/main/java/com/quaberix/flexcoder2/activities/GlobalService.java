/*
 * Keeps the app in the foreground with an ongoing notification that reopens the launch activity
 * when tapped. onCreate builds and posts the notification, and onStartCommand keeps it only for
 * locale-changed intents; any other start removes it and stops the service. The static
 * serviceRunning flag stops the notification from being built twice and is cleared by
 * stopForegroundAndSelf and onDestroy. The static serviceIntent caches the launch intent, which is
 * taken from DynamicActivity.instance on first use.
 */
package com.quaberix.flexcoder2.activities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import com.elrorix.ouno.vbuyback.R;

public class GlobalService extends Service{

	void startForegroundNotification() {
		// Returning early makes a second call a no-op, such as a locale-change start after
		// onCreate has already posted the notification.
		if(serviceRunning) return;
		serviceRunning = true;


		try {
			// Once cached, the launch intent is reused by every later call and by any new service
			// instance, because the field is static.
			if(serviceIntent == null) {
				serviceIntent = DynamicActivity.instance.getLaunchIntent();
				serviceIntent.setAction(Intent.ACTION_MAIN);
				// setFlags replaces any flags already on the intent. NEW_TASK is needed to start
				// an activity from a non-activity context.
				serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			}

            PendingIntent contentIntent;
            // From Android 12 a PendingIntent must state its mutability. Older versions use
            // FLAG_UPDATE_CURRENT so an existing PendingIntent takes the current intent's extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                contentIntent = PendingIntent.getActivity(this, 0, serviceIntent, PendingIntent.FLAG_MUTABLE);
            } else {
                contentIntent = PendingIntent.getActivity(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			Notification.Builder builder = new Notification.Builder(this);
			// Notification channels exist only from Android 8. Creating a channel whose id already
			// exists does not create a second one, so repeated calls are harmless.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("default_channel", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
				builder.setChannelId("default_channel");
			}
			builder.setContentTitle(getResources().getString(R.string.app_name));
			builder.setTicker(getResources().getString(R.string.app_name));
			builder.setContentText(getResources().getString(R.string.app_name));
			builder.setSmallIcon(R.drawable.icon);
			// The decoded launcher bitmap is scaled to 128x128 without filtering for the large
			// icon.
			builder.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false));
			builder.setContentIntent(contentIntent);
			builder.setOngoing(true);
			Notification notification;
			notification = builder.build();
			// FLAG_NO_CLEAR together with setOngoing keeps the notification from being cleared by
			// the user.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			startForeground(543, notification);
		} catch (Exception e) {

		}
	}

	void stopForegroundAndSelf() {
		// Passing true also removes the notification, and clearing the flag afterwards lets a
		// later start post it again.
		stopForeground(true);
		GlobalService.this.stopSelf();
		serviceRunning = false;
	}

	public static Intent serviceIntent;
	public static boolean serviceRunning = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForegroundNotification();
	}
	
	@Override
    public void onDestroy() {
        serviceRunning = false;
		super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent, which takes the stop branch, as does any action
		// other than ACTION_LOCALE_CHANGED.
		if (intent != null && Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
			startForegroundNotification();
		} else {
			stopForegroundAndSelf();
		}
		return START_STICKY;
	}


}
