/*
 * Runs a page-driven interface inside a single activity. onCreate sets up the window, measures the
 * screen, picks a phone or tablet layout and image loader, then starts a background thread that
 * builds the page controller and handles the launch extras. Media, contact and file requests store
 * their handler in the static pendingAction and ask for runtime permissions first. When a
 * permission is granted, onRequestPermissionsResult calls the same request method again; the
 * intent it then starts reports back through onActivityResult to that handler. Lifecycle callbacks
 * tell the current page when it shows or hides, switch the isActive and isInteractive flags, and
 * clear entries from the nested EventRegistry.
 */
package com.quaberix.flexcoder2.activities;

import android.Manifest;
import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.actions.ConfirmDialog;
import app.actions.SimpleDialog;

import app.imaging.cache.util.loader.ImageCache;
import app.imaging.cache.util.loader.ImageLoader;

import com.elrorix.ouno.vbuyback.R;
import com.elrorix.v4.content.FileProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quaberix.flexcoder2.gcm.AppConfig;
import com.quaberix.flexcoder2.interfaces.ActivityResultHandler;
import com.quaberix.flexcoder2.interfaces.ChoiceListener;
import com.quaberix.flexcoder2.interfaces.DeviceCallback;
import com.quaberix.flexcoder2.interfaces.MenuItemHandler;
import com.quaberix.flexcoder2.interfaces.MyDeviceAdminReceiver;
import com.quaberix.flexcoder2.interfaces.PermissionListener;
import com.quaberix.flexcoder2.items.EventBinding;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.HexValueItem;
import com.quaberix.flexcoder2.items.ImagePickerItem;
import com.quaberix.flexcoder2.items.ItemPanel;
import com.quaberix.flexcoder2.items.MessageDataItem;
import com.quaberix.flexcoder2.items.Page;
import com.quaberix.flexcoder2.managers.AppContext;
import com.quaberix.flexcoder2.managers.AppState;
import com.quaberix.flexcoder2.managers.ConnectionChangeReceiver;
import com.quaberix.flexcoder2.managers.FontCache;
import com.quaberix.flexcoder2.managers.ServiceManager;
import com.quaberix.flexcoder2.managers.SystemHelper;
import com.quaberix.flexcoder2.tools.Logger;
import com.quaberix.flexcoder2.tools.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accelerometer shakes reach this class through the OnShakeListener callback. getBackground,
 * getLaunchIntent, createItem and onLayoutReady are empty hooks here that subclasses can override.
 */
public class DynamicActivity extends FragmentActivity implements ShakeDetector.OnShakeListener {

    /**
     * Set in onCreate before the content view is inflated. Many methods and runnables below use
     * instance instead of this, so they act on whichever activity was created last.
     */
    public static DynamicActivity instance;
    /**
     * Diagnostic text written by updateScreenMetrics. It records the hidden-bar flag, the physical
     * height, the navigation bar height, the status bar height and the usable height.
     */
    public static String screenInfo = "";
    /**
     * Subtracted from the display height wherever screenHeight is computed. configureWindow sets
     * it through updateScreenMetrics before super.onCreate runs, and it stays zero whenever the
     * status bar is treated as hidden.
     */
    public int statusBarHeight = 0;

    /**
     * Set to "Tablet" or "Phone" in onCreate, together with the layout resource and layoutPrefix,
     * so the three always agree.
     */
    public static String deviceType = "Phone";

    /**
     * Receives the next permission, picker, capture or screenshot outcome. Every request method
     * overwrites it, so only one request can be outstanding, and results always go to whichever
     * handler was stored last.
     */
    public static ActivityResultHandler pendingAction;
    /**
     * Receives permission results for request codes that the switch in onRequestPermissionsResult
     * does not handle itself.
     */
    public static PermissionListener permissionHandler;

    /**
     * Either "tablet/" or "phone/", matching the layout chosen in onCreate.
     */
    public static String layoutPrefix = "";

    /**
     * Hook for the main layout background. Returning null here means setBackgroundDrawable(null)
     * leaves the layout without a background.
     */
    protected Drawable getBackground() {
        return null;
    }

    public Intent getLaunchIntent() {
        return null;
    }

    public FragmentManager getFragmentManagerCompat() {
        return getSupportFragmentManager();
    }

    /**
     * Pixel sizes that all the scale methods divide against. getScreenWidth, getScreenHeight and
     * recomputeScreenSize refresh them, and may swap them so they match a page's fixed
     * orientation.
     */
    public int screenWidth, screenHeight;
    /**
     * Assigned by bindPage once a page has rendered into mainLayout.
     */
    public Page currentPage;
    /**
     * Replaced with a new instance on every showMessageDialog call.
     */
    private Handler messageHandler;

    private RelativeLayout mainLayout;

    private ImageLoader mediaManager;

    /**
     * When set, it claims every context menu selection (see onContextItemSelected).
     */
    private MenuItemHandler menuCallback;

    /**
     * isActive is true from onCreate until onDestroy; onPause also leaves it true. isInteractive
     * is true only between onResume and onPause.
     */
    public static boolean isActive;
    public static boolean isInteractive;

    public static int checkUpdateType = 0;

    /**
     * Both are created on the background thread started at the end of onCreate, so they are null
     * until that thread has run initManagers. Lifecycle methods that touch pageController swallow
     * exceptions, so an early call does nothing.
     */
    public AppState appState;
    public AppContext pageController;

    public ImageLoader getMediaManager() {
        return mediaManager;
    }

    /**
     * Target file for camera capture. requestCameraCapture creates it, and onActivityResult uses
     * it as the fallback result for request code 0.
     */
    public File captureFile = null;

    /**
     * The shake listener is registered with this manager in onResume and removed in onPause, so
     * shakes are only detected while the activity is in the foreground.
     */
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private ShakeDetector sensorEventListener;

    /**
     * Receives file-open requests instead of this activity when AppConfig.delegateFileOpening is
     * set.
     */
    DeviceCallback deviceListener;

    /**
     * The dialog that onCreateDialog returns. showCustomDialog sets it just before showDialog(1).
     */
    private Dialog currentDialog;

    /**
     * Static, so there is one progress dialog shared across the activity. showProgress always
     * dismisses the previous one before creating the next.
     */
    private static ProgressDialog progressDialog;

    /**
     * Cached push token. It stays null until storeToken is called with a value.
     */
    private String deviceToken = null;

    /**
     * Fires ON_SHAKE on the page whose id is AppContext.instance.currentPageId. Any failure, such
     * as a shake arriving before the managers exist, is silently ignored.
     */
    @Override
    public void onShake() {
        try {
            AppContext.instance.getItem(AppContext.instance.currentPageId).fireEvent(EventBinding.ON_SHAKE);
        } catch (Exception e) {
        }
    }

    /**
     * Stores the dialog first, because showDialog(1) builds its dialog by calling onCreateDialog,
     * which returns currentDialog.
     */
    public void showCustomDialog(Dialog dialog) {
        currentDialog = dialog;
        showDialog(1);
    }

    /**
     * Copies the bundle into MessageDataItem.current. It then fires a push event only if the
     * bundle has keys and the message text is non-empty. activeState picks the event: true gives
     * ON_PUSH_ACTIVE_STATE and false gives ON_PUSH_PASSIVE_STATE. A null bundle ends in the catch
     * block, so no event fires.
     */
    public void handleIntentExtras(final Bundle extras, boolean activeState) {
        try {
            MessageDataItem.current.setValues(extras);
            // compareTo("") returns the length of a non-empty string, for example 2 for "hi". So
            // this test passes for any non-empty text and fails for "" or null.
            if (extras.keySet().size() > 0 && (MessageDataItem.current.getText() != null && MessageDataItem.current.getText().compareTo("") > 0)) {
                if (activeState) {
                    AppContext.instance.getItem(AppContext.instance.currentPageId).fireEvent(EventBinding.ON_PUSH_ACTIVE_STATE);
                } else {
                    AppContext.instance.getItem(AppContext.instance.currentPageId).fireEvent(EventBinding.ON_PUSH_PASSIVE_STATE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given field. A null field or a missing
     * service is ignored.
     */
    public void hideKeyboard(EditText text) {
        try {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(text.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }


    /**
     * Broadcasts received here are treated as push data that arrived while the app was active.
     * onDestroy unregisters this receiver and ignores any error if it was never registered.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DynamicActivity.this.handleIntentExtras(intent.getExtras(), true);
        }
    };

    /**
     * configureWindow must run before super.onCreate and setContentView, because
     * requestWindowFeature is only accepted before content is added. It also computes the
     * statusBarHeight that the screen size below depends on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        configureWindow();
        super.onCreate(savedInstanceState);

        // Reads the current push token synchronously and caches it only when it is non-empty.
        fetchPushToken();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorEventListener = new ShakeDetector(this);

        // The usable height excludes the status bar. For example, a 1080x2340 display with an 80
        // px bar gives screenHeight 2260.
        Point size = SystemHelper.getScreenSize(this);
        screenHeight = size.y - statusBarHeight;
        screenWidth = size.x;
        instance = this;
        // isTabletLayout combines the configured project device type with the screen size class to
        // choose between the tablet and phone layouts.
        if (this.isTabletLayout()) {
            setContentView(R.layout.dynamic_tablet);
            layoutPrefix = "tablet/";
            deviceType = "Tablet";
        } else {
            setContentView(R.layout.dynamic_phone);
            layoutPrefix = "phone/";
            deviceType = "Phone";
        }
        mainLayout = (RelativeLayout) findViewById(R.id.MainLinearLayout);
        // Called on every create, so a subclass's getBackground decides the root background.
        mainLayout.setBackgroundDrawable(getBackground());
        // Subclasses get the root layout here, after it is found but before the image loader and
        // the background initialisation exist.
        onLayoutReady(mainLayout);
        // Makes sure the working directories exist before anything writes to them.
        Utilities.mkdirs("/sdcard/elrorix/", "/elrorix/");
        // The longest screen side is passed to the image loader as its size parameter.
        int longestSide = Utilities.longest(Utilities.getScreenPixels(this));

        ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(this, "images");

        // The image cache gets a 0.1f fraction as its size setting.
        cacheParams.setCacheSizePercent(this, 0.1f);

        this.mediaManager = new ImageLoader(this, longestSide);
        this.mediaManager.addImageCache(this.getFragmentManagerCompat(), cacheParams);

        // Runs initManagers off the UI thread. pageController and appState stay null until this
        // thread reaches them.
        this.startBackgroundInit();

        isActive = true;
        isInteractive = false;
        // Clears every notification this app has posted once the activity is created; onResume
        // does the same.
        cancelNotifications();
    }

    /**
     * Starts the system recorder with request code 5, which onActivityResult sends to
     * onAudioResult. If no activity can handle the recording action, a toast is shown instead and
     * no result ever arrives.
     */
    private void startVoiceRecording() {
        try {
            Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            if (canHandleIntent(getApplicationContext(), intent))
                this.startActivityForResult(intent, 5);
            else
                Toast.makeText(this, "Your device has no voice recording feature.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a chooser for any audio content with request code 4. The returned URI goes to
     * onAudioResult.
     */
    private void pickAudio() {
        try {
            Intent intent = new Intent();
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Audio"), 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks an entry from the contacts provider with request code 6. The chosen contact URI goes
     * to onContactResult.
     */
    private void pickContact() {
        try {
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 6);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses request code 1 for both modes. When the pending handler is an ImagePickerItem with
     * allowMultiple set, it sends a GET_CONTENT intent that allows multiple selection. Otherwise
     * it falls back to a single ACTION_PICK on external images. onActivityResult reads ClipData
     * for multiple images and getData for a single one.
     */
    private void pickImage() {
        try {
            Intent intent = null;
            if (pendingAction != null) {
                if (pendingAction instanceof ImagePickerItem) {
                    ImagePickerItem imagePicker = (ImagePickerItem) pendingAction;
                    if (imagePicker.allowMultiple) {
                        intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent = Intent.createChooser(intent, "Select Multiple Images");
                    }
                }
            }
            if (intent == null) {
                intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                intent = Intent.createChooser(intent, "Select Image");
            }
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts video capture with request code 2, so the recording URI reaches onVideoResult. A
     * quality extra of 0 asks for low quality.
     */
    private void captureVideo() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            // EXTRA_VIDEO_QUALITY 0 requests the low quality setting; 1 would request high
            // quality.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 2048);
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a chooser for any video content with request code 3, which shares the onVideoResult
     * path with capture.
     */
    private void pickVideo() {
        try {
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Video"), 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created and registered again on every onResume, and unregistered in onPause.
     */
    private BroadcastReceiver connectivityReceiver;

    @TargetApi(Build.VERSION_CODES.M)
    private void registerConnectivityReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            connectivityReceiver = new ConnectionChangeReceiver();
            this.registerReceiver(connectivityReceiver, filter);
        } catch (Exception e) {
        }
    }

    /**
     * Does anything only on API 23 and later with the NFC permission granted; on older versions it
     * returns without touching NFC. All errors are swallowed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkNfc() {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = checkSelfPermission(permission.NFC);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    NfcAdapter.getDefaultAdapter(instance);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the listener for permission codes that onRequestPermissionsResult does not handle
     * itself.
     */
    public static void setPermissionCallback(PermissionListener callback) {
        permissionHandler = callback;
    }


    /**
     * Uses request code 0. On API 23 and later the file is shared as a content URI from the
     * provider at the package name plus ".share", with read access granted; older versions pass a
     * plain file URI. The camera app writes into that URI, and onActivityResult then reports
     * captureFile.
     */
    private void captureImage(File file) {
        try {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, 5);
            Uri uri;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                uri = FileProvider.getUriForFile(instance, instance.getPackageName() + ".share", file);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when at least one activity matches the intent with MATCH_DEFAULT_ONLY, which is
     * the same filter startActivity applies to implicit intents.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (infos.size() > 0)
            return true;
        return false;
    }


    /**
     * Works out statusBarHeight and fills screenInfo. getMetrics gives the usable height, and on
     * API 17 and later getRealMetrics gives the physical height. With a visible bar, if the
     * physical height minus the usable height is more than the navigation bar height,
     * statusBarHeight becomes 0. Example: physical 2340, usable 2100 and navigation bar 126 give a
     * gap of 240, which is over 126, so the bar height is set to 0.
     */
    private void updateScreenMetrics(boolean hiddenBar) {
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics screenMetrics = new DisplayMetrics();
        d.getMetrics(screenMetrics);
        int screenH = screenMetrics.heightPixels;
        int navBarHeight = 0;
        int physicalHeight = 0;
        if (!hiddenBar) {
            statusBarHeight = SystemHelper.getStatusBarHeight(this);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                d.getRealMetrics(screenMetrics);
                physicalHeight = screenMetrics.heightPixels;
                navBarHeight = SystemHelper.getNavigationBarHeight(this);
                // The gap between the physical and usable heights is compared with the navigation
                // bar height. If the gap is larger, the status bar is treated as already left out
                // of the usable height, so it is not subtracted a second time.
                if (physicalHeight - screenH > navBarHeight) //if hidden
                {
                    statusBarHeight = 0;
                }
            }
        } else {
            statusBarHeight = 0;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                d.getRealMetrics(screenMetrics);
                physicalHeight = screenMetrics.heightPixels;
                navBarHeight = SystemHelper.getNavigationBarHeight(this);
            }
        }
        // For example, "false phy:2340 navi:126 sBar:0 screen:2100". Below API 17, phy and navi
        // stay 0.
        screenInfo = hiddenBar + " phy:" + physicalHeight + " navi:" + navBarHeight + " sBar:" + statusBarHeight + " screen:" + screenH;
    }

    /**
     * Asks for the token synchronously while onCreate runs. A null or empty token is not stored,
     * so getDeviceToken will ask again later.
     */
    private void fetchPushToken() {
        //Initialize new token from firebase
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        //Store the token if one is available.
        if (refreshedToken != null && refreshedToken.compareTo("") != 0) {
            storeToken(refreshedToken);
        }
    }

    /**
     * Turns a layout dimension string into pixels. A plain integer is returned as it is. The
     * suffixes %w and %h scale by screen width and height; %dw scales by the short side and %dh by
     * the long side. Example: "50%w" becomes scaleToWidth(50). Malformed strings, unknown suffixes
     * and null all return 0.
     */
    public int parseDimension(String value) {
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {
            // Suffixed values are scaled to the screen: %w/%h by width/height, %dw/%dh by the base sides
            try {
                // A suffix like "%dw" ends in "dw", not "%w", so the two-character tests never
                // catch the three-character forms.
                int ln = value.length();
                if (value.endsWith("%w")) {
                    result = scaleToWidth(Integer.parseInt(value.substring(0, ln - 2)));
                } else if (value.endsWith("%h")) {
                    result = scaleToHeight(Integer.parseInt(value.substring(0, ln - 2)));
                } else if (value.endsWith("%dw")) {
                    result = scaleToShortSide(Integer.parseInt(value.substring(0, ln - 3)));
                } else if (value.endsWith("%dh")) {
                    result = scaleToLongSide(Integer.parseInt(value.substring(0, ln - 3)));
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Matches exact, case-sensitive names. The vertical set is Center, Top and Bottom; the
     * horizontal set is Center, Left and Right. Any other name gives -1. A null value throws,
     * because nothing here catches it.
     */
    public int gravityFromString(String value, boolean vertical) {
        int result = -1;
        if (vertical) {
            if (value.compareTo("Center") == 0) {
                result = Gravity.CENTER_VERTICAL;
            } else if (value.compareTo("Top") == 0) {
                result = Gravity.TOP;
            } else if (value.compareTo("Bottom") == 0) {
                result = Gravity.BOTTOM;
            }
        } else {
            if (value.compareTo("Center") == 0) {
                result = Gravity.CENTER_HORIZONTAL;
            } else if (value.compareTo("Left") == 0) {
                result = Gravity.LEFT;
            } else if (value.compareTo("Right") == 0) {
                result = Gravity.RIGHT;
            }
        }
        return result;
    }

    /**
     * Hook for building items by type. It returns null here.
     */
    public FlexItem createItem(int type, String name, Page parent) {

        return null;
    }

    /**
     * Reverses gravityFromString for single constants. Any other value, including a combination of
     * flags, gives "".
     */
    public String gravityToString(int gravity, boolean vertical) {
        String result = "";

        if (vertical) {
            if (gravity == Gravity.CENTER_VERTICAL) {
                result = "Center";
            } else if (gravity == Gravity.TOP) {
                result = "Top";
            } else if (gravity == Gravity.BOTTOM) {
                result = "Bottom";
            }
        } else {
            if (gravity == Gravity.CENTER_HORIZONTAL) {
                result = "Center";
            } else if (gravity == Gravity.LEFT) {
                result = "Left";
            } else if (gravity == Gravity.RIGHT) {
                result = "Right";
            }
        }
        return result;
    }

    /**
     * Shuts the activity down: it cancels the background task if one is set, unregisters
     * intentReceiver, closes the image loader, and calls onPrepare on the current page. Then it
     * clears both flags and every EventRegistry entry. Each risky step has its own try so one
     * failure cannot skip the rest.
     */
    @Override
    protected void onDestroy() {
        if (backgroundTask != null)
            backgroundTask.cancel(true);

        try {
            unregisterReceiver(this.intentReceiver);
        } catch (Exception e) {
        }

        if (mediaManager != null)
            mediaManager.close();

        try {
            pageController.getCurrentPage().onPrepare();
        } catch (Exception e) {
        }

        isActive = false;
        isInteractive = false;
        EventRegistry.clearOpenEvents();
        EventRegistry.clearAll();

        super.onDestroy();
    }

    /**
     * Back is passed to the page controller and super.onKeyDown is skipped, so the activity's
     * default back handling does not run and navigation is left to the pages.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            pageController.handleBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs when a new intent reaches the existing activity. An NFC tag's id goes to
     * HexValueItem.instance and ON_NFC_RECEIVED fires on the current page. Any extras, including
     * those on a tag intent, are also treated as active-state push data.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            HexValueItem.instance.setTagId(tag.getId());
            try {
                AppContext.instance.getItem(AppContext.instance.currentPageId).fireEvent(EventBinding.ON_NFC_RECEIVED);
            } catch (Exception e) {
            }
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            instance.handleIntentExtras(extras, true);
        }
    }

    /**
     * Undoes what onResume set up: the shake listener and the connectivity receiver are removed.
     * The image loader is paused and flushed, and the page gets onHide. isActive stays true while
     * only isInteractive drops, and APP_FOREGROUND entries are removed from EventRegistry.
     */
    @Override
    protected void onPause() {
        sensorManager.unregisterListener(sensorEventListener);
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }
        super.onPause();
        if (mediaManager != null) {
            mediaManager.setPaused(true);
            mediaManager.flush();
        }
        try {
            pageController.getCurrentPage().onHide();
        } catch (Exception e) {
        }
        isActive = true;
        isInteractive = false;
        EventRegistry.clearForegroundEvents();
    }

    /**
     * An empty result array, as when the request is interrupted, is treated as a denial. Only the
     * first result is checked. For codes below 205 a denial cancels the pending handler. A grant
     * calls the matching request method again, which re-checks every permission, then either
     * launches the picker or asks again with the same code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0)
            grantResults = new int[]{PackageManager.PERMISSION_DENIED};
        // For example, CAMERA granted but storage denied: the first entry is granted, so there is
        // no cancel here. requestCameraCapture then runs again and asks for the missing storage
        // permission with code 101.
        if (requestCode < 205 && grantResults[0] != PackageManager.PERMISSION_GRANTED && pendingAction != null)
            pendingAction.onCancel();
        switch (requestCode) {
            case 101:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestCameraCapture(pendingAction);
                }
                break;
            case 102:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestVideoCapture(pendingAction);
                }
                break;
            case 103:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestVoiceRecording(pendingAction);
                }
                break;
            case 201:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestImagePermission(pendingAction);
                }
                break;
            case 202:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestVideoPickPermission(pendingAction);
                }
                break;
            case 203:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestAudioPermission(pendingAction);
                }
                break;
            case 204:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestContactsPermission(pendingAction);
                }
                break;
            // Codes not listed above, such as 300, go to permissionHandler if one is set.
            default:
                if (permissionHandler != null) {
                    permissionHandler.onPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Mirrors onPause: it registers the shake listener at UI rate, resumes the image loader,
     * checks NFC, and registers the connectivity receiver. It also tells the current page onShow,
     * marks the activity interactive, and clears notifications.
     */
    @Override
    public void onResume() {
        super.onResume();
        sensorManager.registerListener(sensorEventListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        if (mediaManager != null) {
            mediaManager.setPaused(false);
        }
        try {
            checkNfc();
            registerConnectivityReceiver();
        } catch (Exception e) {
        }
        try {
            pageController.getCurrentPage().onShow();
        } catch (Exception e) {
        }
        isActive = true;
        isInteractive = true;
        cancelNotifications();
    }

    /**
     * Returns whatever showCustomDialog stored, whatever id is asked for.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return currentDialog;
    }

    /**
     * Empty hook called from onCreate with the root layout.
     */
    protected void onLayoutReady(RelativeLayout mainLayout) {
    }

    /**
     * Single-button dialog. Because it cannot be cancelled, the button, which calls sendPositive,
     * is the only way to close it.
     */
    public void showConfirmDialog(final SimpleDialog dialog, String title, String message, String okText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.sendPositive();
            }
        });
        builder.create().show();
    }

    /**
     * Not cancellable, so every close goes through one of the buttons: yes calls sendPositive and
     * no calls sendNegative.
     */
    public void showChoiceDialog(final ConfirmDialog dialog, String title, String message,
                                 String yesText, String noText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.sendPositive();
            }
        });
        builder.setNegativeButton(noText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.sendNegative();
            }
        });
        builder.create().show();
    }

    /**
     * Returns the cached token when there is one. Otherwise it fetches one synchronously and
     * caches it even if it is null; a null result means the next call fetches again.
     */
    public String getDeviceToken() {
        if (deviceToken != null)
            return deviceToken;

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        storeToken(refreshedToken);
        return refreshedToken;
    }

    public void storeToken(String token) {
        deviceToken = token;
        Logger.debug("Token received");
    }

    public void setMenuCallback(MenuItemHandler value) {
        this.menuCallback = value;
    }

    /**
     * When a menu callback is set it receives every context item and the event is marked handled.
     * Without one, false lets other handlers see it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (menuCallback != null) {
            menuCallback.onMenuItemSelected(item);
            return true;
        }
        return false;
    }

    /**
     * Resizes the current page and its layout to the new screen size, then measures the children
     * again. getScreenWidth and getScreenHeight read the display again and may swap sides to match
     * the page orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            this.pageController.getCurrentPage().setBounds(0, 0, this.getScreenWidth(), this.getScreenHeight());
            this.pageController.getCurrentPage().getRelativeLayout().setBounds(0, 0, this.getScreenWidth(), this.getScreenHeight());
            this.pageController.getCurrentPage().measureChildren();
        } catch (Exception e) {
        }
    }

    /**
     * Copies mainLayout's drawing cache on the UI thread. Only an ImagePickerItem handler gets a
     * result: the bitmap is scaled, added to the media store under a date and time title, and
     * passed to saveBitmap. Other handlers get nothing. A failure at any step calls onCancel
     * instead.
     */
    public void takeScreenshot(ActivityResultHandler callback) {
        pendingAction = callback;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mainLayout != null) {
                    try {
                        mainLayout.setDrawingCacheEnabled(true);
                        Bitmap bitmap = mainLayout.getDrawingCache();
                        if (pendingAction != null) {
                            if (pendingAction instanceof ImagePickerItem) {
                                ImagePickerItem imagePicker = (ImagePickerItem) pendingAction;
                                bitmap = imagePicker.scaleBitmap(bitmap);
                                String bitmapPath = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, SystemHelper.todayDate() + " " + SystemHelper.currentTimeHhMm(), "print screen");
                                imagePicker.saveBitmap(bitmap, bitmapPath);
                            }
                        }
                        // Switches the cache off again so later drawing does not keep building it.
                        mainLayout.setDrawingCacheEnabled(false);
                    } catch (Exception e) {
                        if (pendingAction != null)
                            pendingAction.onCancel();
                    }
                }
            }
        });

    }

    public void setActivityResultHandler(ActivityResultHandler handler) {
        pendingAction = handler;
    }

    public void setDeviceListener(DeviceCallback listener) {
        deviceListener = listener;
    }

    /**
     * Sensor, Landscape and Portrait set the requested orientation; any other value keeps the
     * current one. Binding is posted to the UI thread through instance, so this can be called from
     * any thread. A null page does nothing.
     */
    public void applyPageLayout(final Page page) {
        if (page != null) {
            if (page.orientationType.compareTo("Sensor") == 0) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else if (page.orientationType.compareTo("Landscape") == 0) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (page.orientationType.compareTo("Portrait") == 0) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            DynamicActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindPage(page);
                }
            });
        }
    }

    /**
     * Shares body as plain text through a chooser.
     */
    public void shareText(String text, String body) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        sendIntent.setType("text/plain");
        this.startActivity(Intent.createChooser(sendIntent, "Share using"));
    }

    /**
     * Tapping a row reports its index and label to the listener. A null listener throws inside the
     * click callback.
     */
    public void showListDialog(final String[] items, final String title, final ChoiceListener listener, boolean allowMultiple) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dF, int item) {
                listener.onChoice(item, items[item]);
            }
        });
        builder.create();
        builder.show();

    }


    /**
     * Scales by the longer screen side with integer division. Example: a 1080x1920 screen with
     * size 100 gives 1920 * 100 / the long side base, and any remainder is dropped.
     */
    public int scaleToLongSide(int size) {
        int side = (screenWidth < screenHeight) ? screenHeight : screenWidth;
        return (side * size) / SystemHelper.getLongSideBase();
    }

    /**
     * Uses request code 203. On API 23 and later both storage permissions must be granted before
     * pickAudio runs; older versions pick at once.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestAudioPermission(ActivityResultHandler source) {
        pendingAction = source;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (instance.checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || instance.checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                instance.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 203);
            } else {
                pickAudio();
            }
        } else {
            pickAudio();
        }
    }

    /**
     * Must run on the UI thread because it changes views. The old page's views are removed before
     * the new page renders into mainLayout.
     */
    public void bindPage(Page page) {
        if (page != null) {
            if (mainLayout != null)
                mainLayout.removeAllViews();

            page.render(mainLayout, false);
            currentPage = page;
        }
    }

    /**
     * Opens the store listing for the package. NO_HISTORY keeps the store screen off the back
     * stack after the user leaves it.
     */
    public void openMarketPage(String packageName) {
        Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        openLink.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        this.startActivity(openLink);
    }

    /**
     * Cancelled in onDestroy when it is not null.
     */
    AsyncTask<Void, Void, Void> backgroundTask;

    /**
     * Builds the dialog on the UI thread. The handler's dispatchMessage calls handleMessage
     * directly instead of queueing, so the dialog appears at once inside this runnable.
     */
    public void showMessageDialog(final String title, final String message) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageHandler = new Handler() {
                        @Override
                        public void dispatchMessage(Message msg) {
                            handleMessage(msg);

                        }

                        @Override
                        public void handleMessage(Message msg) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                            builder.setMessage(message).setCancelable(
                                    false).setTitle(title).setNeutralButton("Tamam",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            android.app.AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    };
                    Message msg = messageHandler.obtainMessage();
                    messageHandler.dispatchMessage(msg);
                }
            });
        } catch (Exception e) {
        }
    }


    /**
     * Scales by the shorter screen side. Example: 1080x1920 with size 50 gives 1080 * 50 / the
     * short side base, with integer division.
     */
    public int scaleToShortSide(int size) {
        int side = (screenWidth > screenHeight) ? screenHeight : screenWidth;
        return (side * size) / SystemHelper.getShortSideBase();
    }

    /**
     * Uses request code 103. Recording needs audio and both storage permissions on API 23 and
     * later, and each missing one leads to a new request. When all are granted, the recorder
     * starts.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestVoiceRecording(ActivityResultHandler source) {
        pendingAction = source;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (instance.checkSelfPermission(permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                instance.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, 103);
            } else if (instance.checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                instance.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 103);
            } else if (instance.checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                instance.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 103);
            } else {
                startVoiceRecording();
            }
        } else {
            startVoiceRecording();
        }
    }

    /**
     * Uses request code 101. The target file in the public DCIM folder is created before the
     * permission check, always under the same name, so each capture writes over the last. A
     * failure to create it is ignored. When permissions are missing, a request is made and the
     * grant brings the flow back here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestCameraCapture(ActivityResultHandler source) {
        pendingAction = source;
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        captureFile = new File(folder, "Elrorix.jpg");
        try {
            captureFile.createNewFile();
        } catch (IOException e) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (instance.checkSelfPermission(permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                instance.requestPermissions(new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        101);
            } else if (instance.checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                instance.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        101);
            } else if (instance.checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                instance.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        101);
            } else {
                captureImage(captureFile);
            }

        } else {
            captureImage(captureFile);
        }

    }

    public void openOfficeFile(final String url) {
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(instance, OfficeFileDownloaderActivity.class);
                        Bundle bundle = new Bundle();
                        String url_final = url;
                        try {
                            URL downloadUrl = new URL(url);
                            String ss[] = downloadUrl.getPath().split("/");
                            StringBuilder builder = new StringBuilder();
                            builder.append(downloadUrl.getProtocol());
                            builder.append("://");
                            builder.append(downloadUrl.getAuthority());

                            // The leading empty segment from the split adds just "/" after the
                            // authority. Every segment gets a trailing "/", and the last one is
                            // trimmed below.
                            for(String str : ss){
                                builder.append(URLEncoder.encode(str, "UTF-8").replace("+","%20"));
                                builder.append("/");
                            }
                            try{
                                builder = builder.delete(builder.toString().length() - 1, builder.toString().length());
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            Log.e("builder str ", builder.toString());
                            url_final = builder.toString();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        bundle.putString("url", url_final);
                        intent.putExtras(bundle);
                        instance.startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * Scales by the current screen height, with integer division, against the height base.
     */
    public int scaleToHeight(int size) {
        return (size * screenHeight) / SystemHelper.getHeightBase();
    }

    /**
     * Uses request code 201. Both storage permissions are needed on API 23 and later before
     * pickImage runs.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestImagePermission(ActivityResultHandler source) {
        pendingAction = source;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (instance.checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || instance.checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                instance.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
            } else {
                pickImage();
            }
        } else {
            pickImage();
        }

    }

    /**
     * If AppConfig.delegateFileOpening is set, the path goes to deviceListener, and nothing
     * happens when none is set. Otherwise, on the UI thread, an existing file is shared through
     * the provider and opened with a MIME type chosen from its name; a missing file does nothing.
     * When no app can view it, a toast is shown.
     */
    public void openFile(final String path) {

        if (AppConfig.delegateFileOpening) {
            if (deviceListener != null) {
                deviceListener.onOpenFile(path);
            }
        } else {
            instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    File file = new File(path);

                    if (file.exists()) {

                        Uri uri = FileProvider.getUriForFile(instance, instance.getPackageName() + ".share", file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The first match wins. The "xl" test matches anywhere in the lower-cased
                        // path, not just the extension. Names that match nothing get no data or
                        // type at all.
                        if (path.toLowerCase().endsWith("pdf")) {
                            intent.setDataAndType(uri, "application/pdf");
                        } else if (path.toLowerCase().contains("xl")) {
                            intent.setDataAndType(uri, "application/vnd.ms-excel");
                        } else if (path.toLowerCase().endsWith("pot") || path.toLowerCase().endsWith("pps") || path.toLowerCase().endsWith("ppt")) {
                            intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
                        } else if (path.toLowerCase().endsWith("doc") || path.toLowerCase().endsWith("docx") || path.toLowerCase().endsWith("dot")) {
                            intent.setDataAndType(uri, "application/msword");
                        } else if (path.toLowerCase().endsWith("rtf")) {
                            intent.setDataAndType(uri, "application/rtf");
                        } else if (path.toLowerCase().endsWith("rar") || path.toLowerCase().endsWith("zip")) {
                            intent.setDataAndType(uri, "application/zip");
                        }

                        // setFlags replaces any earlier flags. The read grant lets the viewer open
                        // the provider URI.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            instance.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(instance.getBaseContext(), "program to view the file could not be found", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });
        }
    }

    /**
     * Scales by the current screen width against the width base. Example: size 50 with width 1080
     * gives 50 * 1080 / the width base.
     */
    public int scaleToWidth(int size) {
        return (size * screenWidth) / SystemHelper.getWidthBase();
    }

    /**
     * Uses request code 204 and needs READ_CONTACTS on API 23 and later; when granted, pickContact
     * runs.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestContactsPermission(ActivityResultHandler source) {
        pendingAction = source;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (instance.checkSelfPermission(permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                instance.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        204);
            } else {
                pickContact();
            }

        } else {
            pickContact();
        }
    }

    /**
     * Removes a leading "[*!" marker before passing the URL to the video player activity. A null
     * path throws.
     */
    public void openVideoPlayer(String path) {
        String url = path;
        if (url.startsWith("[*!")) {
            url = url.substring(3);
        }
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        this.startActivity(intent);
    }

    /**
     * Scales by the longer side against 1280. Example: 1920x1080 with size 64 gives 1920 * 64 /
     * 1280 = 96.
     */
    public int scaleToBaseWidth(int size) {
        if (screenWidth > screenHeight)
            return (screenWidth * size) / 1280;
        return (screenHeight * size) / 1280;
    }


    /**
     * Uses request code 102. It follows the same three-step camera and storage check as
     * requestCameraCapture before captureVideo runs.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestVideoCapture(ActivityResultHandler source) {
        pendingAction = source;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (instance.checkSelfPermission(permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                instance.requestPermissions(new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        102);
            } else if (instance.checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                instance.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
            } else if (instance.checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                instance.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 102);
            } else {
                captureVideo();
            }
        } else {
            captureVideo();
        }
    }

    /**
     * On the UI thread, runOnUiThread runs its argument at once, so the previous dialog is
     * dismissed before the new one is made. An empty or null message swaps in the custom progress
     * layout. The dialog cannot be cancelled by the user, so the listener that cancels service
     * requests only runs if cancel is called from code.
     */
    public void showProgress(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                progressDialog = ProgressDialog.show(instance, "", message, true);
                if (message == null || message.compareTo("") == 0) {
                    progressDialog.setContentView(R.layout.progress_dialog);
                }
                progressDialog.setCancelable(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ServiceManager.getInstance().cancelRequests();
                    }
                });
            }
        });
    }

    /**
     * Posts the dismiss to the UI thread. The static reference is kept, so later calls dismiss the
     * same dialog again.
     */
    public void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Clears every notification this app has posted.
     */
    public void cancelNotifications() {
        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Uses request code 202. Both storage permissions must be granted before pickVideo runs.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestVideoPickPermission(ActivityResultHandler source) {
        pendingAction = source;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (instance.checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || instance.checkSelfPermission(permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                instance.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 202);
            } else {
                pickVideo();
            }
        } else {
            pickVideo();
        }
    }

    /**
     * Runs on the background thread. The FontCache is constructed only for what its constructor
     * does. pageController is assigned before start is called.
     */
    public void initManagers() {
        new FontCache();
        appState = new AppState();
        pageController = new AppContext(this);
        pageController.start();
    }

    public void initMainView() {
        new ItemPanel(this, 1);
    }

    /**
     * Runs initManagers, makes sure ServiceManager is loaded, and then treats the launch intent's
     * extras as passive push data. Any exception is printed and ends the thread, leaving the later
     * steps undone.
     */
    public void startBackgroundInit() {
        Thread immediate = new Thread() {
            @Override
            public void run() {
                try {
                    initManagers();
                    ServiceManager.getInstance().ensureLoaded();
                    handleIntentExtras(getIntent().getExtras(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        immediate.start();

    }

    /**
     * "Universal" uses the screen size class, so large and extra-large screens count as tablets.
     * "Tablet" always gives true, and any other value gives false.
     */
    public boolean isTabletLayout() {
        boolean tabletLayout = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE);

        if (AppConfig.projectDeviceType.compareTo("Universal") == 0) {
            return tabletLayout;
        } else if (AppConfig.projectDeviceType.compareTo("Tablet") == 0) {
            return true;
        }
        return false;
    }

    /**
     * If the admin receiver is active, the screen locks at once. Otherwise the user is asked to
     * enable it with request code 7, which onActivityResult leaves out of its cancel handling.
     */
    public void lockScreen() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) this.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdminReceiver = new ComponentName(this, MyDeviceAdminReceiver.class);
        boolean isAdmin = devicePolicyManager.isAdminActive(deviceAdminReceiver);
        if (isAdmin) {
            devicePolicyManager.lockNow();
        } else {
            ComponentName deviceAdmin = new ComponentName(this, MyDeviceAdminReceiver.class);
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Sistem yetkisi isteniyor.");
            startActivityForResult(intent, 7);
        }
    }

    /**
     * Called from onCreate before super.onCreate, so that requestWindowFeature is accepted.
     * Fullscreen hides the status bar. Otherwise the bar takes AppConfig.fullScreenColor, with
     * dark icons on a light color and default icons on a dark one. An unparseable color throws and
     * leaves the bar unchanged. It finishes by computing screen metrics and keeping the screen on
     * and unlocked.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void configureWindow() {
        boolean hiddenBar = false;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (AppConfig.fullscreenEnabled) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hiddenBar = true;
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    getWindow().setStatusBarColor(Color.parseColor(AppConfig.fullScreenColor));
                    // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR asks for dark status bar icons, which is
                    // what keeps them readable on a light background color.
                    if (SystemHelper.isDarkColor(Color.parseColor(AppConfig.fullScreenColor))) {
                        this.getWindow().getDecorView().setSystemUiVisibility(0);
                    } else {
                        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                }
            } catch (Exception e) {
            }
        }
        // Must run after the fullscreen decision, because hiddenBar decides whether
        // statusBarHeight is measured or set to zero.
        updateScreenMetrics(hiddenBar);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Turns the screen on and dismisses the keyguard when the activity shows. Failures here
        // are ignored.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock lock = keyguardManager.newKeyguardLock("MyKeyguardLock");
            lock.disableKeyguard();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the display height again minus the status bar. Unless the current page uses sensor
     * orientation, recomputeScreenSize then resets both sides. Before any page exists the
     * exception is caught and the raw height is returned.
     */
    public int getScreenHeight() {
        screenHeight = SystemHelper.getScreenSize(this).y - statusBarHeight;
        try {
            if (this.pageController.getCurrentPage().orientationType.compareTo(Page.sensorType) != 0) {
                this.recomputeScreenSize();
            }
        } catch (Exception e) {
        }
        return screenHeight;
    }

    /**
     * Reads the display width without any adjustment. A page with a fixed orientation then
     * recomputes both sides, so this call can also change screenHeight.
     */
    public int getScreenWidth() {
        Display d = getWindowManager().getDefaultDisplay();
        screenWidth = d.getWidth();
        try {
            if (this.pageController.getCurrentPage().orientationType.compareTo(Page.sensorType) != 0) {
                this.recomputeScreenSize();
            }
        } catch (Exception e) {
        }
        return screenWidth;
    }

    public void openOwnMarket() {
        openMarketPage(Utilities.getPackageName(this));
    }

    /**
     * Only RESULT_OK and RESULT_CANCELED are handled. Codes 0 and 1 sit inside a try that turns
     * any failure, such as an unresolvable URI, into onCancel. Codes 2 to 6 are dispatched
     * afterwards without that protection. A cancel calls onCancel for every code except 7, the
     * device admin request.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                switch (requestCode) {
                    case 0:
                        // A "url" extra in the result wins. Otherwise the file passed to the
                        // camera through EXTRA_OUTPUT is reported. The false flag here differs
                        // from the true used for picked images.
                        pendingAction.onFileResult(data != null && data.getStringExtra("url") != null ? new File(data.getStringExtra("url")) : captureFile, false);
                        sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_MOUNTED, Uri
                                .parse("file://"
                                        + Environment
                                        .getExternalStorageDirectory())));
                        return;
                    case 1:
                        // Multiple selection comes back as ClipData, and each item is resolved to
                        // a file path and reported one by one. A single pick comes back in
                        // getData.
                        if (data.getClipData() != null) {
                            int count = data.getClipData().getItemCount();
                            for (int i = 0; i < count; i++) {
                                Uri selectedImageUri = data.getClipData().getItemAt(i).getUri();
                                File file = new File(SystemHelper.getPathFromUri(selectedImageUri));
                                pendingAction.onFileResult(file, true);
                            }
                        } else {
                            if (data.getData() != null) {
                                Uri selectedImageUri = data.getData();
                                File file = new File(SystemHelper.getPathFromUri(selectedImageUri));
                                pendingAction.onFileResult(file, true);
                            }
                        }
                        return;
                    default:
                        break;
                }
            } catch (Exception e) {
                try {
                    pendingAction.onCancel();
                } catch (Exception ex) {
                }
                return;
            }
            switch (requestCode) {
                case 2:
                case 3:
                    Uri videoPath = data.getData();
                    pendingAction.onVideoResult(videoPath);
                    break;
                case 4:
                case 5:
                    Uri soundPath = data.getData();
                    pendingAction.onAudioResult(soundPath);
                    break;
                case 6:
                    Uri number = data.getData();
                    pendingAction.onContactResult(number);
                    break;
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED && requestCode != 7) {
            try {
                pendingAction.onCancel();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets the sides from the raw screen size, then swaps them to match the page's fixed
     * orientation. Example: a Phone reading 1920x1080 with a portrait page has width greater than
     * height, so it becomes 1080x1920. Tablets adjust only landscape pages. Other project device
     * types keep the raw values.
     */
    public void recomputeScreenSize() {
        Point size = SystemHelper.getScreenSize(this);
        screenHeight = size.y - statusBarHeight;
        screenWidth = size.x;
        // For tablets only a landscape page is corrected: width is made the larger side, and any
        // other orientation returns unchanged.
        if ("Tablet".equals(AppConfig.projectDeviceType)) {
            if (this.pageController.getCurrentPage().orientationType.compareTo(Page.landscapeType) != 0) {
                return;
            } else if (screenWidth >= screenHeight) {
            } else {
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
        } else if ("Phone".equals(AppConfig.projectDeviceType)) {
            // For phones, portrait makes height the larger side and landscape makes width the
            // larger side; other orientations return unchanged.
            if (this.pageController.getCurrentPage().orientationType.compareTo(Page.portraitType) == 0) {
                if (screenWidth <= screenHeight) {
                    return;
                }
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            } else if (this.pageController.getCurrentPage().orientationType.compareTo(Page.landscapeType) != 0) {
                return;
            } else if (screenWidth >= screenHeight) {
            } else {
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
        } else {
            return;
        }
    }

    /**
     * Keeps event names keyed by increasing integer ids in insertion order. Adds and removals lock
     * on the map. clearAll empties the map without resetting the counter, so ids are never reused
     * while the process lives.
     */
    public static class EventRegistry {

        /**
         * Entries with this name are removed in onDestroy.
         */
        public static String openEvent = "APP_OPEN";
        /**
         * Entries with this name are removed in onPause.
         */
        public static String foregroundEvent = "APP_FOREGROUND";

        /**
         * Hands out ids starting at 0, one per addEvent call.
         */
        private static AtomicInteger idCounter = new AtomicInteger();
        private static Map<Integer, String> eventsById = new LinkedHashMap<Integer, String>();
        private static List<Integer> removedIds = new ArrayList<Integer>();

        public static void clearOpenEvents() {
            removeEventsNamed(openEvent);
        }

        /**
         * Ids are collected first and removed in a second loop, because removing from the map
         * while iterating its key set would throw ConcurrentModificationException. Names match
         * without regard to case.
         */
        private static void removeEventsNamed(String eventName) {
            synchronized (eventsById) {
                List<Integer> removeIds = new ArrayList<Integer>();
                for (Integer id : eventsById.keySet()) {
                    if (eventsById.get(id).equalsIgnoreCase(eventName)) {
                        removeIds.add(id);
                    }
                }

                for (Integer id : removeIds) {
                    eventsById.remove(id);
                }
            }
        }

        public static void clearForegroundEvents() {
            removeEventsNamed(foregroundEvent);
        }

        /**
         * Matches the exact, case-sensitive name, unlike the case-insensitive removal. It reads
         * the map without taking the lock.
         */
        public static boolean hasEvent(String openEvent) {
            return eventsById.containsValue(openEvent);
        }

        /**
         * The same name may be added many times, and each entry gets its own id. The returned id
         * is the only handle a caller has to a single entry.
         */
        public static int addEvent(String eventName) {
            synchronized (eventsById) {
                int newId = idCounter.getAndIncrement();
                eventsById.put(newId, eventName);
                return newId;
            }
        }

        /**
         * Removes every entry under the same lock that addEvent uses.
         */
        public static void clearAll() {
            synchronized (eventsById) {
                eventsById.clear();
            }
        }
    }
}
