/*
 * Device-admin receiver whose only reaction to the system enabling or disabling admin rights is a
 * short toast for each event.
 */
package com.quaberix.flexcoder2.interfaces;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MyDeviceAdminReceiver extends DeviceAdminReceiver {
    private void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        showToast(context, "on enabled");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        showToast(context, "on disabled");
    }
}
