/*
 * Turns incoming Firebase Cloud Messaging messages into user-visible output. A message with a
 * notification part always becomes a system notification built from its title and body. A message
 * with only data has its key/value pairs copied into a Bundle. That Bundle goes straight to the
 * running DynamicActivity when it is flagged interactive. Otherwise it becomes a notification
 * whose tap reopens ActivityStarter carrying those extras.
 */
package com.quaberix.flexcoder2.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;

import com.elrorix.activities.ActivityStarter;
import com.elrorix.ouno.vbuyback.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quaberix.flexcoder2.activities.DynamicActivity;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private void showNotification(Bundle extra, String message, String title, String imgUrl) {
        Intent intent = new Intent(this, ActivityStarter.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // If ActivityStarter is already on top it is reused rather than stacked again, and any
        // activities above an existing instance are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (extra != null) {
            intent.putExtras(extra);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras with the newest message's. From Android 12 a mutability flag must be given
        // explicitly.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder mBuilder =
                new Notification.Builder(this)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(resultPendingIntent);

        // Plays the default notification sound and vibrates for 500 ms. Any exception here, such
        // as a null ringtone, is swallowed so the notification is still posted.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
        } catch (Exception e) {

        }


        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel;


        // Android 8 and later drop notifications that have no channel. Creating a channel with an
        // existing id again on each call does not reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel("default_channel", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId("default_channel");
        }

        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        mNotificationManager.notify(0, mBuilder.build());

    }

    @SuppressLint("WrongThread")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // When a notification part is present the data part is ignored and no extras are attached.
        if (remoteMessage.getNotification() != null) {
            showNotification(null, remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle(), null);

        } else if (remoteMessage.getData() != null) {
            Bundle extras = new Bundle();
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }

            // DynamicActivity.instance and isInteractive are static fields. The activity takes the
            // extras directly, and no notification is shown.
            if (DynamicActivity.instance != null && DynamicActivity.isInteractive)
                DynamicActivity.instance.handleIntentExtras(extras, true);
            else {
                // Keys are case-sensitive ("Title" has a capital T). A missing key yields null for
                // that field.
                String message = remoteMessage.getData().get("message");
                String title = remoteMessage.getData().get("Title");
                String imgUrl = remoteMessage.getData().get("img_url");
                showNotification(extras, message, title, imgUrl);
            }

        }

    }

}
