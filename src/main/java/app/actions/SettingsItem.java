/*
 * Opens a chosen screen of the system Settings app. execute reads the Setting Type text and maps
 * it to one of fifteen static open methods. Each of these builds an Intent for a Settings action
 * and starts it from DynamicActivity.instance. Most go through startSettingsIntent; the data
 * roaming and network operator screens take an explicit phone app component on API level 15 and
 * below.
 */
package app.actions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.Action;
import com.quaberix.flexcoder2.items.ItemInput;

public class SettingsItem extends Action {
	//Cut Properties//
	private static String settingTypeKey = "Setting Type";
	//End Cut Properties//
	public SettingsItem(Context context , int id) {
		super(context, id , SHOW_SETTING_SCREEN);
	}

    /**
     * These are static so a screen can be opened without an action instance; each relies on
     * DynamicActivity.instance to start the activity.
     */
    public static void openApnSettings() {
        startSettingsIntent(Settings.ACTION_APN_SETTINGS);
    }

    public static void openApplicationSettings() {
        startSettingsIntent(Settings.ACTION_APPLICATION_SETTINGS);
    }

    /**
     * Starts an activity for the given action string. If no activity handles it or the start
     * fails, the exception is absorbed and nothing opens.
     */
    protected static void startSettingsIntent(String settingsString) {
        try{
            Intent intent = new Intent(settingsString);
            DynamicActivity.instance.startActivity(intent);
        }catch(Exception e){

        }
    }

    public static void openBatterySaverSettings() {
        startSettingsIntent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
    }

    public static void openBluetoothSettings() {
        startSettingsIntent(Settings.ACTION_BLUETOOTH_SETTINGS);
    }

    public static void openDataRoamingSettings() {
        // Above API level 15 the standard action is used; older systems open the phone app's
        // Settings activity directly in a new task. This branch has no local catch, so a failure
        // reaches execute's catch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            startSettingsIntent(Settings.ACTION_DATA_ROAMING_SETTINGS);

        } else {
            Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            ComponentName cn = new ComponentName("com.android.phone", "com.android.phone.Settings");
            intent.setComponent(cn);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DynamicActivity.instance.startActivity(intent);
        }
    }

    public static void openDisplaySettings() {
        startSettingsIntent(Settings.ACTION_DISPLAY_SETTINGS);
    }

    public static void openLocationSettings() {
        startSettingsIntent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    public static void openNetworkOperatorSettings() {
        // Same version split as data roaming, but the older path sends the general settings action
        // with its class name set to the phone app's network setting screen.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            startSettingsIntent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
        } else {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.setClassName("com.android.phone", "com.android.phone.NetworkSetting");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            DynamicActivity.instance.startActivity(intent);
        }
    }

    public static void openNfcSettings() {
        startSettingsIntent(Settings.ACTION_NFC_SETTINGS);
    }

    public static void openNotificationSettings() {
        // Uses the action name as a literal string rather than a Settings constant.
        startSettingsIntent("android.settings.NOTIFICATION_SETTINGS");
    }

    public static void openSecuritySettings() {
        startSettingsIntent(Settings.ACTION_SECURITY_SETTINGS);
    }

	public static void openSettings() {
        startSettingsIntent(Settings.ACTION_SETTINGS);
    }

	public static void openSoundSettings() {
        startSettingsIntent(Settings.ACTION_SOUND_SETTINGS);
    }

	public static void openWifiSettings() {
        startSettingsIntent(Settings.ACTION_WIFI_SETTINGS);
    }

	public static void openWirelessSettings() {
        startSettingsIntent(Settings.ACTION_WIRELESS_SETTINGS);
    }

    /**
     * Returns null in every case; an exception from an open method ends the call with no further
     * effect.
     */
    @Override
    public String execute() {
        try {
            ItemInput propertySource = getProperty(settingTypeKey);
            if (propertySource != null) {
                // Matching is exact and case sensitive: "WIFI_SETTINGS" opens
                // Settings.ACTION_WIFI_SETTINGS, while "wifi_settings" or an unknown value opens
                // nothing.
                String value = propertySource.getValue();
                if (value != null) {
                    if (value.compareTo("SETTINGS") == 0) {
                        openSettings();
                    }else if (value.compareTo("APN_SETTINGS") == 0) {
                        openApnSettings();
                    }else if (value.compareTo("LOCATION_SOURCE_SETTINGS") == 0) {
                        openLocationSettings();
                    }else if (value.compareTo("SECURITY_SETTINGS") == 0) {
                        openSecuritySettings();
                    }else if (value.compareTo("WIFI_SETTINGS") == 0) {
                        openWifiSettings();
                    }else if (value.compareTo("NFC_SETTINGS") == 0) {
                        openNfcSettings();
                    }else if (value.compareTo("BLUETOOTH_SETTINGS") == 0) {
                        openBluetoothSettings();
                    }else if (value.compareTo("SOUND_SETTINGS") == 0) {
                        openSoundSettings();
                    }else if (value.compareTo("DISPLAY_SETTINGS") == 0) {
                        openDisplaySettings();
                    }else if (value.compareTo("APPLICATION_SETTINGS") == 0) {
                        openApplicationSettings();
                    }else if (value.compareTo("NETWORK_OPERATOR_SETTINGS") == 0) {
                        openNetworkOperatorSettings();
                    }else if (value.compareTo("DATA_ROAMING_SETTINGS") == 0) {
                        openDataRoamingSettings();
                    }else if (value.compareTo("NOTIFICATION_SETTINGS") == 0) {
                        openNotificationSettings();
                    }else if (value.compareTo("BATTERY_SAVER_SETTINGS") == 0) {
                        openBatterySaverSettings();
                    }else if (value.compareTo("WIRELESS_SETTINGS") == 0) {
                        openWirelessSettings();
                    }
                }
            }
        }catch(Exception e){

        }
        return null;
    }
}
