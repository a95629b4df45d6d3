/*
 * Holds app-wide settings as public static fields with defaults, so any code can read or reassign
 * them at runtime without an instance. The nested enum names the two build targets, Android and
 * BlackBerry.
 */
package com.quaberix.flexcoder2.gcm;

public final class AppConfig {

    /**
     * Sender ID of the project.
     */
    public static String senderId = "YOUR_SENDER_ID";
    public static String displayMessageAction = "com.quaberix.flexcoder2.DISPLAY_MESSAGE";
    public static String defaultDeviceName = "Phone";
    public static boolean notificationsEnabled = true;
    public static boolean soundEnabled = true;

    public static boolean debugMode = false;
    public static String prefix = "pr";

    public static boolean verboseLogging = false;

    public static String accentColor = "#458ccc";
    public static String projectDeviceType = "Phone";
    /**
     * These three flags have no initializer, so they start as false.
     */
    public static boolean imageSampleSizeEnabled;
    public static boolean pdfLibraryEnabled;
    public static boolean fullscreenEnabled;
    public static String fullScreenColor = "#000000";
    public static String mode = "pr";
    public static boolean delegateFileOpening = false;
    public static boolean stripHtml = false;

    public enum DeviceType {
        /**
         * Indicates an Android build
         */
        DEVICE_ANDROID,

        /**
         * Indicates a BlackBerry build
         */
        DEVICE_BLACKBERRY,
    }
}
