/*
 * Answers read-only network property queries from live system services each time a key is read,
 * keeping no state. getProperty lets the base class answer first, then maps each network key to a
 * connectivity or telephony lookup. getNetworkType and getStatus both look at the active network
 * from ConnectivityManager: the first gives broad wifi, mobile, airplane or null labels, the
 * second finer labels down to the mobile subtype. Without an active network they return strings
 * such as "null" or "nonetwork" rather than a Java null.
 */
package com.quaberix.flexcoder2.items;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quaberix.flexcoder2.activities.DynamicActivity;

public class NetworkField extends FlexItem {
    /**
     * Reads the airplane setting through appContext; the default 0 makes a missing setting count
     * as off.
     */
    public static boolean isAirplaneModeOn() {
        return Settings.System.getInt(appContext.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;

    }


    public NetworkField(Context context, Page page, int id) {
        super(context, page, id);

        this.type = keySystemNetworkType;
    }


    @Override
    public String getProperty(String key) {

        // Keys the base class knows are answered there; keys nobody matches fall through to null
        // at the end.
        String value = super.getProperty(key);

        if (value != null)
            return value;

        if (key.compareTo(keyNetworkType) == 0) {
            return getNetworkType();
        } else if (key.compareTo(keyNetworkIsConnected) == 0) {
            return "" + getIsConnected();
        } else if (key.compareTo(keyNetworkStatus) == 0) {
            return getStatus();
        } else if (key.compareTo(keyNetworkExtraInfo) == 0) {
            return getIExtraInfo();
        } else if (key.compareTo(keyNetworkOperatorName) == 0) {
            TelephonyManager tele = (TelephonyManager) DynamicActivity.instance.getSystemService(Context.TELEPHONY_SERVICE);

            return tele.getNetworkOperatorName();
        } else if (key.compareTo(keyNetworkCountry) == 0) {
            TelephonyManager tele = (TelephonyManager) DynamicActivity.instance.getSystemService(Context.TELEPHONY_SERVICE);

            // The country code is returned only while an operator name is present; otherwise the
            // result is an empty string.
            if (tele.getNetworkOperatorName().compareTo("") != 0)
                return tele.getNetworkCountryIso();
            else
                return "";
        } else if (key.compareTo(keyMcc) == 0) {
            TelephonyManager tm = (TelephonyManager) DynamicActivity.instance.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tm.getNetworkOperator();
            // getNetworkOperator holds the MCC followed by the MNC, so the first three characters
            // are the MCC; 12345 gives 123. A null or shorter value gives an empty string.
            if (networkOperator != null && networkOperator.length() >= 3) {
                return networkOperator.substring(0, 3);
            }
            return "";
        } else if (key.compareTo(keyMnc) == 0) {
            TelephonyManager tm = (TelephonyManager) DynamicActivity.instance.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = tm.getNetworkOperator();
            if (networkOperator != null && networkOperator.length() >= 3) {
                // The rest after the three-digit MCC is the MNC; 12345 gives 45.
                return networkOperator.substring(3);
            }
            return "";
        }


        return null;
    }

    public String getIExtraInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) DynamicActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // Without an active network the literal string "null" is returned, not a Java null.
        if (activeNetwork != null)
            return activeNetwork.getExtraInfo();
        else
            return "null";
    }

    public boolean getIsConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) DynamicActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // A network that is still connecting counts as connected.
        if (activeNetwork != null)
            return activeNetwork.isConnectedOrConnecting();
        else
            return false;
    }

    public String getNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) DynamicActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        int type = isConnected ? activeNetwork.getType() : -1;

        if (isConnected) {
            // Any connected type other than WiFi is reported as mobile.
            if (type == ConnectivityManager.TYPE_WIFI)
                return "wifi";
            else
                return "mobile";
        } else {
            // When not connected, only airplane mode is told apart; every other case gives "null".
            if (isAirplaneModeOn())
                return "airplane";
            else
                return "null";
        }
    }

    public String getStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) DynamicActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        // Three levels: no active network gives nonetwork, an active but unconnected one gives
        // noconnection, and a connected one is named by its type and, off WiFi, by its mobile
        // subtype.
        if (activeNetwork != null) {
            boolean isConnected = activeNetwork.isConnectedOrConnecting();
            int type = activeNetwork.getType();

            if (isConnected) {

                if (type == ConnectivityManager.TYPE_WIFI)
                    return "wifi";
                else {
                    int subType = activeNetwork.getSubtype();

                    // Subtypes are grouped into a few labels; CDMA and 1xRTT report gprs, the EVDO
                    // kinds and EHRPD report edge, and any subtype not listed returns "null".
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            return "gprs";
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            return "gprs";
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            return "edge";
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            return "edge";
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            return "edge";
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            return "gprs";
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            return "hspa";
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            return "hspa";
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            return "hspa+";
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            return "3g";
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            return "edge";
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            return "edge";
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return "hspa+";
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            return "3g";
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return "lte";
                        default:
                            return "null";
                    }
                }
            } else
                return "noconnection";

        } else {
            return "nonetwork";
        }

    }
}
