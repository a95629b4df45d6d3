package com.quaberix.flexcoder2.activities;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.w;

import com.elrorix.ouno.vbuyback.R;

public class GlobalService extends Service{

	void startForegroundNotification() {
		if(serviceRunning) return;
		serviceRunning = true;


		try {
			if(serviceIntent == null) {
				serviceIntent = DynamicActivity.instance.getLaunchIntent();
				serviceIntent.setAction(Intent.ACTION_MAIN);
				serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			}

            PendingIntent contentIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                contentIntent = PendingIntent.getActivity(this, 0, serviceIntent, PendingIntent.FLAG_MUTABLE);
            } else {
                contentIntent = PendingIntent.getActivity(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			w.c_2 builder = new w.c_2(this);
			builder.b(getResources().getString(R.string.app_name));
			builder.c(getResources().getString(R.string.app_name));
			builder.a((CharSequence) getResources().getString(R.string.app_name));
			builder.c(R.drawable.icon);
			builder.a(Bitmap.createScaledBitmap(icon, 128, 128, false));
			builder.a(contentIntent);
			builder.c(true);
			Notification notification;
			notification = builder.a();
			notification.flags |= Notification.FLAG_NO_CLEAR;
			startForeground(543, notification);
		} catch (Exception e) {

		}
	}

	void stopForegroundAndSelf() {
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
		if (intent != null && Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
			startForegroundNotification();
		} else {
			stopForegroundAndSelf();
		}
		return START_STICKY;
	}


}
