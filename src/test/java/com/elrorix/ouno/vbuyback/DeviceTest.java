/*
 * Drives device and system actions of a generated app page through Robolectric shadows and checks
 * that their results come back as page events, label text and system item properties. Each test
 * builds a page with `start`, using `buttons` for the tappable objects 203 and up and `touch` and
 * `event` strings for the actions, then taps through `AppDriver`. Permission prompts are answered
 * explicitly after the tap that raises them, and results for activities started for a result are
 * fed back with `answer`. Shadow state is set before or between taps so that each action finds the
 * service it needs. `show` routes a system item's property into label 201, which `label` reads
 * back.
 */
package com.elrorix.ouno.vbuyback;

import static com.elrorix.ouno.vbuyback.Exports.*;
import static com.elrorix.ouno.vbuyback.MediaTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import app.beacon.BeaconScanner;

import com.elrorix.activities.ActivityStarter;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.activities.GlobalService;
import com.quaberix.flexcoder2.gcm.MyFirebaseInstanceIDService;
import com.quaberix.flexcoder2.gcm.MyFirebaseMessagingService;
import com.quaberix.flexcoder2.interfaces.MyDeviceAdminReceiver;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Device and system actions through Robolectric's services and back to the page's events and the system value items. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTest {

	/** Change Value of label 201 to a system value item's property (page 1). */
	static String show(int systemItem, String property) {
		return action("Change Value", ref("Source", 1, systemItem, property), ref("Assign", 2, 201, "Text"));
	}

	/**
	 * Builds one button object per id from 203 upward, so buttons(8) yields 203 to 210 and
	 * buttons(0) an empty string.
	 */
	static String buttons(int n) {
		String s = "";
		for (int i = 0; i < n; i++)
			s += buttonObj(203 + i);
		return s;
	}

	/**
	 * Robolectric's getNextStartedActivity removes the intent it returns, so each call reads only
	 * what the latest tap started.
	 */
	static Intent started(AppDriver app) {
		return shadowOf(app.activity).getNextStartedActivity();
	}

	static NotificationManager notifications(Context c) {
		return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void intentsCarryTheExportsValues() throws Exception {
		// Longer than 160 characters, so the SMS action must take the multipart path, and joining
		// the parts must give back the exact text.
		String longText = "a text message that does not fit into one SMS segment, so the phone splits it into parts and sends them one after another, as every phone does with a text longer than a hundred and sixty letters";
		AppDriver app = start(buttons(8), touch(203, action("Call", text("Source", "5551234")))
				+ touch(204, action("Send SMS", text("Number", "5550000"), text("Message", "hi there"), event("On Success", mark("sent"))))
				+ touch(210, action("Send SMS", text("Number", "5550001"), text("Message", longText)))
				+ touch(205, action("Open Whatsapp", text("Number", "905551"), text("Message", "hello")))
				+ touch(206, action("Share", text("Title", "t"), text("Message", "shared text")))
				+ touch(207, action("Go Store")) + touch(208, action("Open Application", text("Source", "com.other.app.Main")))
				+ touch(209, action("Show Setting Screen", text("Setting Type", "WIFI_SETTINGS"))));
		app.tap(203);
		// Call waits on the runtime permission prompt, so the intent is only there after the
		// grant.
		app.answerPermission(true);
		Intent call = started(app);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234", call.getDataString());

		app.tap(204);
		app.answerPermission(true);
		assertEquals("5550000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("hi there", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertEquals("sent", label(app));
		// No permission answer follows this tap, so the grant from the tap on 204 has to carry
		// over to the multipart send.
		app.tap(210);
		assertEquals(longText, String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts()));

		app.tap(205);
		// WhatsApp is not installed yet, so the action falls back to the store page for it.
		assertEquals("market://details?id=com.whatsapp", started(app).getDataString());
		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		shadowOf(app.activity.getPackageManager()).installPackage(whatsapp);
		app.tap(205);
		Intent wa = started(app);
		assertEquals("com.whatsapp", wa.getPackage());
		assertEquals("905551@s.whatsapp.net", wa.getStringExtra("jid"));
		assertEquals("hello", wa.getStringExtra(Intent.EXTRA_TEXT));

		app.tap(206);
		// Share starts a chooser, and the send intent itself is wrapped in its EXTRA_INTENT.
		Intent share = started(app).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("shared text", share.getStringExtra(Intent.EXTRA_TEXT));

		app.tap(207);
		assertEquals("market://details?id=" + app.activity.getPackageName(), started(app).getDataString());
		app.tap(208);
		// The package is the class name minus its last segment: "com.other.app.Main" gives package
		// "com.other.app".
		assertEquals(new ComponentName("com.other.app", "com.other.app.Main"), started(app).getComponent());
		app.tap(209);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, started(app).getAction());
	}

	@Test
	public void selectContactReadsThePickedContactIntoTheContactItem() {
		// Fake contacts provider rows for contact 7, its phone and its email, so the picked URI
		// resolves to a name, number and address.
		Provider.register(ContactsContract.AUTHORITY).row("/contacts/7", new String[] { "display_name", "_id" }, "Ada Lovelace", "7")
				.row("/data/phones", new String[] { "data1", "data2" }, "5557777", 2)
				.row("/data/emails", new String[] { "data1" }, "ada@example.org");
		AppDriver app = start(buttons(2), touch(203, action("Select Contact", event("On Success", show(8, "Name")), event("On Error", mark("none"))))
				+ touch(204, action("Lock Screen")));
		app.tap(203);
		app.answerPermission(true);
		// answer returns the pick intent that was started for a result and delivers the given
		// result to it.
		Intent pick = answer(app, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		assertEquals("Ada Lovelace", label(app));
		assertEquals("5557777", app.property(8, "Phone"));
		assertEquals("ada@example.org", app.property(8, "Email"));
		app.tap(204);
		// Cancelling the device admin request must not reach the contact pick's On Error, so
		// results go only to the action that asked.
		answer(app, Activity.RESULT_CANCELED, null);
		assertEquals("declining the device admin is not the contact pick's error", "Ada Lovelace", label(app));
		app.tap(203);
		// A cancelled pick runs On Error; no permission answer is needed because the first grant
		// still holds.
		answer(app, Activity.RESULT_CANCELED, null);
		assertEquals("none", label(app));
	}

	@Test
	public void vibrateLockScreenSystemUpdateAndBarcode() throws Exception {
		AppDriver app = start(buttons(4), touch(203, action("Vibrate", text("Duration", "300"))) + touch(204, action("Lock Screen"))
				+ touch(205, action("SystemUpdate"))
				+ touch(206, action("Change Value", nested("Source", action("Generate Barcode", text("Source", "code 42"))), ref("Assign", 2, 201, "Text"))));
		app.tap(203);
		Vibrator vibrator = (Vibrator) app.activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(300, shadowOf(vibrator).getMilliseconds());

		app.tap(204);
		Intent admin = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
		ComponentName receiver = new ComponentName(app.activity, MyDeviceAdminReceiver.class);
		// The receiver is made an active admin before the OK result, so the second Lock Screen tap
		// can lock the keyguard.
		shadowOf((DevicePolicyManager) app.activity.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(receiver);
		answer(app, Activity.RESULT_OK, null);
		app.tap(204);
		assertTrue(((KeyguardManager) app.activity.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

		app.tap(205);
		assertEquals("android.settings.SYSTEM_UPDATE_SETTINGS", started(app).getAction());

		app.tap(206);
		String image = label(app);
		// The label holds the three-character prefix followed by the image file path, which
		// substring(3) extracts.
		assertTrue(image, image.startsWith("[*!"));
		Bitmap b = BitmapFactory.decodeStream(new FileInputStream(image.substring(3)));
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// Reading the saved image back as a QR code must give the source text, e.g. "code 42".
		assertEquals("code 42", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText());
	}

	@Test
	public void nfcTagReachesThePage() throws Exception {
		// Both the shadow NFC hardware and the package feature flag are set before start so that
		// an adapter exists when the action runs.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		AppDriver app = start(buttons(1), touch(203, action("Start NFC", event("On Success", mark("listening")))),
				event("On NFC Received", show(10, "Tag Id")));
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app.activity);
		shadowOf(adapter).setEnabled(true);
		app.tap(203);
		app.answerPermission(true);
		assertEquals("listening", label(app));
		// The foreground dispatch intent points back at the page's own activity, so a new intent
		// with a tag reaches it.
		Intent tagIntent = shadowOf(shadowOf(adapter).getIntent()).getSavedIntent();
		assertEquals(app.activity.getClass().getName(), tagIntent.getComponent().getClassName());
		Tag tag = Tag.createMockTag(new byte[] { 0x04, (byte) 0xa2, 0x1f }, new int[0], new Bundle[0], 0L);
		app.controller.newIntent(new Intent(tagIntent).putExtra(NfcAdapter.EXTRA_TAG, tag));
		app.idle();
		// The tag id bytes 0x04, 0xa2, 0x1f are shown as lowercase hex, "04a21f".
		assertEquals("04a21f", label(app));
	}

	@Test
	public void fingerprintAnswersReachTheirEvents() {
		AppDriver app = start(buttons(1), touch(203, action("Start Finger Print", event("On Success", mark("ok")), event("On Failed", mark("failed")),
				event("On Error", mark("error")), event("On Help", mark("help")))));
		app.tap(203);
		app.answerPermission(true);
		ShadowFingerprintManager sensor = Shadow.extract(app.activity.getSystemService(Context.FINGERPRINT_SERVICE));
		sensor.authenticationFails();
		assertEquals("failed", label(app));
		// The shadow only offers fail and succeed, so help and error go through the pending
		// callback read by reflection.
		FingerprintManager.AuthenticationCallback callback = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
		callback.onAuthenticationHelp(FingerprintManager.FINGERPRINT_ACQUIRED_PARTIAL, "move finger");
		assertEquals("help", label(app));
		callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_TIMEOUT, "timeout");
		assertEquals("error", label(app));
		sensor.authenticationSucceeds();
		assertEquals("ok", label(app));
	}

	@Test
	public void beaconScanEventsReachTheAction() {
		AppDriver app = start(buttons(1), touch(203, action("Start Beacon Scan", ref("Source", 1, 9, "Id"), event("On Beacon Service Connect", mark("connected")),
				event("Did Enter Region", mark("entered")), event("Did Range Beacons In Region", mark("ranged")))));
		app.tap(203);
		assertEquals("connected", label(app));
		// The scanner's listener is static and only set once the tap has started the scan.
		BeaconScanner.listener.didEnterRegion();
		assertEquals("entered", label(app));
		BeaconScanner.listener.didRangeBeaconsInRegion();
		assertEquals("ranged", label(app));
	}

	@Test
	public void foregroundServiceCloseAndRestart() {
		AppDriver app = start(buttons(3), touch(203, action("Start Foreground Service")) + touch(204, action("Restart"))
				+ touch(205, action("Close Application")));
		app.tap(203);
		Intent service = shadowOf(app.activity.getApplication()).getNextStartedService();
		assertEquals(GlobalService.class.getName(), service.getComponent().getClassName());
		// Robolectric does not run a started service on its own, so the test builds it from the
		// captured intent and calls startCommand to post the notification.
		Robolectric.buildService(GlobalService.class, service).create().startCommand(0, 1);
		Notification n = shadowOf(notifications(app.activity)).getNotification(543);
		assertNotNull(n);
		// The notification must carry the ongoing flag.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		app.tap(204);
		assertEquals(ActivityStarter.class.getName(), started(app).getComponent().getClassName());
		// Restart starts ActivityStarter and finishes the current activity.
		assertTrue(app.activity.isFinishing());
		// A fresh app is started because the previous activity is finishing.
		app = start(buttons(3), touch(205, action("Close Application")));
		app.tap(205);
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void pushShowsANotificationInTheBackgroundAndReachesThePageInTheForeground() {
		// No buttons and no touch actions, only the page event that shows item 5's Text in the
		// label.
		AppDriver app = start(buttons(0), "", event("On Push Active State", show(5, "Text")));
		Map<String, String> data = new HashMap<>();
		data.put("message", "news");
		data.put("param", "p1");
		MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
		service.onMessageReceived(new RemoteMessage(data));
		app.idle();
		// While the activity is resumed the push goes to the page event instead of a notification.
		assertEquals("news", label(app));
		assertEquals("p1", app.property(5, "Param"));

		// After pause the same push becomes a notification, and the label keeps the earlier
		// "news".
		app.controller.pause();
		data.put("message", "later");
		service.onMessageReceived(new RemoteMessage(data));
		Notification n = shadowOf(notifications(app.activity)).getAllNotifications().get(0);
		assertEquals("later", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("news", label(app));
	}

	@Test
	public void systemBroadcastsReachThePageWithTheirValues() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before start so that the page's shake listener can find it.
		shadowOf(sensors).addSensor(accelerometer);
		AppDriver app = start(buttons(0), "", event("On SMS Received", show(6, "Message")), event("On Call State Changed", show(7, "Call State")),
				event("On Power Connection Changed", show(2, "Battery Plugged")), event("On Connection Changed", show(4, "NetworkIsConnected")),
				event("On Shake", mark("shaken")));
		Context ctx = app.activity;
		ctx.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { hex("07917283010010F5040B917238880900F10000993092516195800AE8329BFD4697D9EC37") }));
		app.idle();
		assertEquals("hellohello", label(app));
		assertEquals("+27838890001", app.property(6, "Phone"));

		ctx.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551212"));
		app.idle();
		assertEquals("IncomingCallReceived", label(app));
		assertEquals("5551212", app.property(7, "Phone"));

		// The sticky battery intent is sent first so that the power-connected handler can read the
		// plug type from it.
		ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		ctx.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		app.idle();
		assertEquals("" + BatteryManager.BATTERY_PLUGGED_AC, label(app));

		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.idle();
		assertEquals("true", label(app));

		// Three strong readings 250 ms apart, with settle moving the clock between them.
		for (int i = 0; i < 3; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 40, 0, 0 }).build());
			app.settle(250);
		}
		assertEquals("shaken", label(app));
	}

	@Test
	public void locationProviderChangeReachesStartGps() {
		AppDriver app = start(buttons(1), touch(203, action("Start GPS", ref("Source", 1, 1, "Id"), event("On Error", mark("no provider")))));
		app.tap(203);
		app.answerPermission(true);
		LocationManager lm = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
		// With both GPS and network providers off, the providers-changed broadcast has to run On
		// Error.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		app.activity.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		app.idle();
		assertEquals("no provider", label(app));
	}

	/**
	 * Parses two hex characters per byte, so "0A1F" gives {10, 31}; an odd trailing character is
	 * dropped and a non-hex pair throws NumberFormatException.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** Without a fingerprint service the biometric prompt answers the Start Finger Print action that opened it. */
	@Test
	public void biometricPromptAnswersTheActionThatOpenedIt() {
		// Two separate Start Finger Print actions, so the test can show the prompt's success
		// reaches only the one that opened it.
		AppDriver app = start(buttons(2), touch(203, action("Start Finger Print", event("On Success", mark("first"))))
				+ touch(204, action("Start Finger Print", event("On Success", mark("second")))));
		((ShadowContextImpl) Shadow.extract(app.activity.getBaseContext())).removeSystemService(Context.FINGERPRINT_SERVICE);
		((ShadowBiometricManager) Shadow.extract(app.activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
		app.tap(203);
		// The second tap below needs no permission answer, as this grant carries over.
		app.answerPermission(true);
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		app.idle();
		assertEquals("first", label(app));
		app.tap(204);
		ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
		app.idle();
		assertEquals("second", label(app));
	}

	@Test
	public void tokenRefreshWithoutTheActivityKeepsTheServiceRunning() {
		// Without an activity the token refresh must not throw; the test has no assertion beyond
		// that.
		DynamicActivity.instance = null;
		Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
	}
}
