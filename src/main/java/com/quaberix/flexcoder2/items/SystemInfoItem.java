/*
 * Exposes device and app facts as string properties of a page item, and accepts writes for two of
 * them. getProperty asks the base item first and only falls back to its own key list when that
 * returns null. The fallback reads screen size and the device token from the running
 * DynamicActivity, shared values from ServiceManager, and build and locale data from the platform.
 * Battery and fingerprint keys are passed on to helper methods that query system services.
 * setProperty stores project id and content version in ServiceManager statics, so later reads from
 * any item see them.
 */
package com.quaberix.flexcoder2.items;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.BatteryManager;
import android.os.Build;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.gcm.AppConfig;
import com.quaberix.flexcoder2.managers.ServiceManager;

import java.util.Locale;

public class SystemInfoItem extends FlexItem {

    public SystemInfoItem(Context parent, Page page, int id) {
        super(parent, page, id);
        // The type key is fixed here, whatever the page passes in.
        this.type = keySystemPhoneType;
    }


    @Override
    public boolean setProperty(String name, String value) {
        // The base item gets first claim on every name, and a name it accepts returns true at
        // once.
        if (!super.setProperty(name, value)) {
            if (name.compareTo(keyProjectId) == 0) {
                // This is a static, so the value is shared by every item and is what getProperty
                // later reports for the same key.
                ServiceManager.projectId = (value);
                return true;
            }
            else if (name.compareTo(keyContentVersion) == 0) {
                ServiceManager.contentVersion = (value);
                return true;
            }

        } else return true;
        // Any other name the base item did not take is rejected.
        return false;
    }


    @Override
    public String getProperty(String name) {
        // A non-null value from the base item is returned unchanged; only a null falls into the
        // key list below.
        String value = super.getProperty(name);
        if (value == null) {
            if (name.compareTo(keyScreenWidth) == 0) {
                value = "" + DynamicActivity.instance.screenWidth;
            } else if (name.compareTo(keyScreenHeight) == 0) {
                value = "" + DynamicActivity.instance.screenHeight;
            } else if (name.compareTo(keyColorDepth) == 0) {
                // This is a constant answer and is not read from the display.
                value = "65535";
            } else if (name.compareTo(keyLanguage) == 0) {
                value = Locale.getDefault().getLanguage();
            } else if (name.compareTo(keyOsVersion) == 0) {
                // The empty-string concatenation turns a null static into the text "null" rather
                // than a null result.
                value = "" + ServiceManager.osVersion;
            } else if (name.compareTo(keyOsType) == 0) {
                value = "Android";
            } else if (name.compareTo(keyContentVersion) == 0) {
                value = "" + ServiceManager.contentVersion;
            } else if (name.compareTo(keyDeviceModel) == 0) {
                value = Build.MODEL;
            } else if (name.compareTo(keyDeviceManufacturer) == 0) {
                value = Build.MANUFACTURER;
            } else if (name.compareTo(keyDeviceId) == 0) {
                value = "" + ServiceManager.deviceId;
            } else if (name.compareTo(keyDeviceCapacity) == 0) {
                value = "" + ServiceManager.deviceCapacity;
            } else if (name.compareTo(keyDeviceToken) == 0) {
                value = DynamicActivity.instance.getDeviceToken();
            } else if (name.compareTo(keyFlexcoderVersion) == 0) {
                value = ServiceManager.rootVersion;
            } else if (name.compareTo(keyCompanyId) == 0) {
                value = "" + ServiceManager.companyId;
            }else if (name.compareTo(keyProjectId) == 0) {
                value = "" + ServiceManager.projectId;
            }else if (name.compareTo(keyMode) == 0) {
                value = AppConfig.mode;
            }
            else if (name.compareTo(keyBatteryHealth) == 0) {
                // Each of the six battery keys passes itself as the key, and getBatteryInfo uses
                // it to choose which extra to read.
                value = getBatteryInfo(name);
            }
            else if (name.compareTo(keyBatteryLevel) == 0) {
                value = getBatteryInfo(name);
            }
            else if (name.compareTo(keyBatteryPlugged) == 0) {
                value = getBatteryInfo(name);
            }
            else if (name.compareTo(keyBatteryScale) == 0) {
                value = getBatteryInfo(name);
            }
            else if (name.compareTo(keyBatteryStatus) == 0) {
                value = getBatteryInfo(name);
            }
            else if (name.compareTo(keyBatteryTemperature) == 0) {
                value = getBatteryInfo(name);
            }
            else if (name.compareTo(keyFingerPrintSupport) == 0) {
                // Both fingerprint keys go to the same helper, which picks its check from the key.
                value = getFingerprintStatus(name);
            }
            else if (name.compareTo(keyFingerPrintCount) == 0) {
                value = getFingerprintStatus(name);
            }


        }
        // A name that matches none of the keys stays null.
        return value;
    }

    public String getBatteryInfo(String key) {
        String value = null;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver only returns the current sticky battery broadcast without
        // subscribing, so each call reads a fresh snapshot.
        Intent batteryStatus = FlexItem.appContext.registerReceiver(null, ifilter);
        if (key.compareTo(keyBatteryHealth) == 0) {
            // Values are raw integers, with -1 when the extra is missing. For example, level 57
            // with scale 100 gives "57" and "100", and any percentage is left to the caller.
            value = "" + batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1 );
        }
        else if (key.compareTo(keyBatteryLevel) == 0) {
            value = "" + batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1 );
        }
        else if (key.compareTo(keyBatteryPlugged) == 0) {
            value = "" + batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1 );
        }
        else if (key.compareTo(keyBatteryScale) == 0) {
            value = "" +  batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1 );
        }
        else if (key.compareTo(keyBatteryStatus) == 0) {
            value = "" +  batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }
        else if (key.compareTo(keyBatteryTemperature) == 0) {
            // The platform reports temperature in tenths of a degree Celsius, so 312 means 31.2
            // degrees.
            value = "" +  batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        }
        // A key outside the six battery keys returns null.
        return value;
    }

    @TargetApi(29)
    public String getBiometricStatus(String key) {
        // Before API 29 the biometric service does not exist, so the answer is "0" with no query.
        if (android.os.Build.VERSION.SDK_INT < 29) {
            return "0";
        }
        String value = "0";
        final BiometricManager biometricManager = (BiometricManager) DynamicActivity.instance.getSystemService(Context.BIOMETRIC_SERVICE);
        if (biometricManager != null) {
            if (key.compareTo(keyFingerPrintSupport) == 0) {
                // For the support key, every result except no-hardware counts as supported.
                if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                    value = "0";
                }
                else {
                    value = "1";
                }
            }
            else if (key.compareTo(keyFingerPrintCount) == 0) {
                // For the count key only the none-enrolled result gives "0". The answer is a 0/1
                // flag, not a number of enrolled prints.
                if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                    value = "0";
                }
                else {
                    value = "1";
                }
            }
        }
        return value;
    }

    @TargetApi(23)
    public String getFingerprintStatus(String key) {
        // Before API 23 there is no fingerprint service, so the answer is "0".
        if (android.os.Build.VERSION.SDK_INT < 23) {
            return "0";
        }
        String value = "0";
        final FingerprintManager fingerprintManager = (FingerprintManager) DynamicActivity.instance.getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager != null) {
            if (key.compareTo(keyFingerPrintSupport) == 0) {
                // Each key maps to a 0/1 flag: hardware present for support, at least one enrolled
                // print for count.
                if (!fingerprintManager.isHardwareDetected()) {
                    value = "0";
                } else {
                    value = "1";
                }
            } else if (key.compareTo(keyFingerPrintCount) == 0) {
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    value = "0";
                } else {
                    value = "1";
                }
            }
        }
        else {
            // With no fingerprint service, the same key is answered through the biometric manager,
            // which itself returns "0" below API 29.
            value = getBiometricStatus(key);
        }
        return value;
    }

}
