package com.elrorix.ouno.vbuyback;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.elrorix.activities.ActivityStarter;
import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.items.FlexItem;
import com.quaberix.flexcoder2.items.Page;
import com.quaberix.flexcoder2.managers.AppContext;
import com.quaberix.flexcoder2.managers.FileStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

/** Does the host's part: starts the app from its launcher, lets loading finish, and passes on the user's taps, text and keys. */
public class AppDriver {

	/**
	 * Before each start, static fields of each class that hold its own type are set to null, so no
	 * instance carries over between tests.
	 */
	static final String[] SINGLETONS = { "app.data.HttpSender", "com.elrorix.chat.MessageStore", "com.elrorix.activities.ActivityStarter",
			"com.quaberix.flexcoder2.managers.XmlConfigManager", "com.quaberix.flexcoder2.managers.ServiceManager",
			"com.quaberix.flexcoder2.managers.StyleRegistry", "com.quaberix.flexcoder2.managers.DatabaseHelper",
			"com.quaberix.flexcoder2.managers.TableRegistry", "com.quaberix.flexcoder2.managers.IdMapper",
			"com.quaberix.flexcoder2.managers.FileStorage", "com.quaberix.flexcoder2.managers.SqlManager",
			"com.quaberix.flexcoder2.managers.ServiceRegistry", "com.quaberix.flexcoder2.managers.AppContext",
			"com.quaberix.flexcoder2.managers.ImageManager", "com.quaberix.flexcoder2.activities.DynamicActivity" };

	public ActivityController<? extends Activity> controller;
	public DynamicActivity activity;

	/** Starts the app with the export in its assets. */
	public static AppDriver start() {
		// This runs first so the app builds fresh instances against this test's application.
		resetSingletons();
		// a device always has a battery status: 80 of 100, on battery
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		// and an SMS service, which SmsManager.divideMessage asks for the subscription
		Binder binder = new Binder();
		// The SMS proxy answers asBinder with the binder, int calls with 1, boolean calls with
		// false, and everything else with null.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(p, m, a) -> m.getName().equals("asBinder") ? binder : m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : null));
		AppDriver d = new AppDriver();
		// The app is launched as the launcher does. The activity ActivityStarter starts is then
		// built from that same intent, so its extras carry over.
		ActivityController<ActivityStarter> starter = Robolectric.buildActivity(ActivityStarter.class).setup();
		Intent next = shadowOf(starter.get()).getNextStartedActivity();
		d.controller = Robolectric.buildActivity(activityClass(next), next).setup();
		d.activity = (DynamicActivity) d.controller.get();
		d.waitForPage();
		return d;
	}

	/** Starts the app with an export stored by an earlier content update (XmlConfigManager.loadStoredExport), as the app does at its next start. */
	public static AppDriver start(String exportXml) {
		resetSingletons();
		FileStorage storage = FileStorage.getInstance(RuntimeEnvironment.getApplication());
		// start() resets the singletons again, so the app then gets a new FileStorage instance
		// rather than this one.
		storage.writeObject("version", "1000000");
		storage.writeObject("xmlFile", exportXml);
		return start();
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	static void resetSingletons() {
		for (String name : SINGLETONS) {
			try {
				Class<?> c = Class.forName(name);
				for (Field f : c.getDeclaredFields())
					if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
						f.setAccessible(true);
						f.set(null, null);
					}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the loading thread finish and the main looper run until a page is shown. */
	public void waitForPage() {
		// After 20 s the loop gives up without failing, and the test continues on whatever is
		// shown.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			AppContext c = AppContext.instance;
			// Both a current page and no loading thread are required, since a page can be shown
			// before loading ends.
			if (c != null && c.getCurrentPage() != null && !loadingThreadAlive())
				break;
			sleep(20);
		}
		idle();
	}

	/**
	 * A loading thread is any thread with a DynamicActivity inner class's run method on its stack.
	 */
	static boolean loadingThreadAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().startsWith(DynamicActivity.class.getName() + "$") && e.getMethodName().equals("run"))
					return true;
		return false;
	}

	/** Runs what is due on the main looper, letting background work post its results for a while. */
	public void idle() {
		// Five rounds with 10 ms sleeps give background threads time to post. The last idle runs
		// whatever they posted in the final round.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to a few seconds for background work (network, timers) and idles the main looper. */
	public void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			sleep(20);
		}
	}

	/** Lets background work and the main looper run until the condition holds (at most 10 s), else fails showing the screen. */
	public void waitFor(java.util.function.BooleanSupplier condition) {
		// The condition is checked before each 50 ms settle, so one already true returns at once.
		// After 10 s the test fails with the screen dump.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; settle(50))
			if (condition.getAsBoolean())
				return;
		throw new AssertionError("timed out; screen:\n" + screen());
	}

	static void sleep(long ms) {
		try {
			// An interrupt is ignored; callers keep time by the clock, not by sleep counts.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** A small HTTP server on this machine (a free port) answering every path with the handler: a test's own service or file host. */
	public static HttpServer server(HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port. A backlog of 0 uses the system default.
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		s.createContext("/", handler);
		s.start();
		return s;
	}

	public static String url(HttpServer s) {
		// The trailing '/' lets a test append a path directly.
		return "http://localhost:" + s.getAddress().getPort() + "/";
	}

	public static void reply(HttpExchange ex, int status, String body) throws IOException {
		reply(ex, status, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		// A body length of 0 tells HttpServer to send the response chunked. close() ends it either
		// way.
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	public Page page() {
		return AppContext.instance.getCurrentPage();
	}

	/** The item with this id on the page, on any page, or else shown on the screen (an item's inner items, e.g. a chat's send button). */
	public FlexItem item(int id) {
		// The lookup order is the current page first, then any page, then the shown views.
		FlexItem item = page().findItemById(id);
		item = item != null ? item : AppContext.instance.findItemOnAnyPage(id);
		return item != null ? item : shownItem(root(), id);
	}

	static FlexItem shownItem(View v, int id) {
		// Only shown views match, so a hidden view with the same id is skipped.
		if (v instanceof FlexItem && ((FlexItem) v).getId() == id && v.isShown())
			return (FlexItem) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				FlexItem f = shownItem(((ViewGroup) v).getChildAt(i), id);
				if (f != null)
					return f;
			}
		return null;
	}

	public String property(int id, String name) {
		return item(id).getProperty(name);
	}

	/** A finger down and up on the item, as the user taps it. */
	public void tap(int id) {
		touch(item(id), 0);
	}

	/** A finger dragged from right to left across the item, as the user swipes to the next page of a pager. */
	public void swipe(int id) {
		View v = item(id);
		long t = SystemClock.uptimeMillis();
		// For a width of 200, the drag runs from x 180 to 20 at mid height in eight 20 ms moves,
		// and the finger lifts at 180 ms.
		float w = v.getWidth(), y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		settle(300);
	}

	/** A finger held on the item for longer than a second. */
	public void longTap(int id) {
		touch(item(id), 1500);
	}

	void touch(View v, long holdMs) {
		View target = touchTarget(v);
		long t = SystemClock.uptimeMillis();
		float x = target.getWidth() / 2f, y = target.getHeight() / 2f;
		target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (holdMs > 0) {
			// The hold advances the main looper's clock, so long-press callbacks fire before the
			// finger lifts.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(holdMs));
		}
		// Time is read again so the up comes after the hold.
		t = SystemClock.uptimeMillis();
		target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The innermost shown view of an item that takes touches (an item wraps its widget). */
	static View touchTarget(View v) {
		// The search descends only through groups that take no touches, into the first visible
		// child that is clickable or a group. If none qualifies, v itself is used.
		if (v instanceof ViewGroup && !v.isClickable() && !v.isLongClickable()) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View c = g.getChildAt(i);
				if (c.getVisibility() == View.VISIBLE && (c.isClickable() || c.isLongClickable() || c instanceof ViewGroup))
					return touchTarget(c);
			}
		}
		return v;
	}

	/** Types text into the edit box inside the item. */
	public void type(int id, String text) {
		EditText e = find(item(id), EditText.class);
		// The box is focused before the text is set, as when a user types.
		e.requestFocus();
		e.setText(text);
		idle();
	}

	/** The keyboard's action key (search, done, send) on the edit box inside the item. */
	public void imeAction(int id, int action) {
		find(item(id), EditText.class).onEditorAction(action);
		idle();
	}

	public void back() {
		key(KeyEvent.KEYCODE_BACK);
	}

	public void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	public View root() {
		return activity.findViewById(R.id.MainLinearLayout);
	}

	/** What is on the screen: each shown view's class, item id where known, and text. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		dump(root(), 0, sb);
		return sb.toString();
	}

	public String texts() {
		StringBuilder sb = new StringBuilder();
		collectTexts(root(), sb);
		return sb.toString();
	}

	static void collectTexts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), sb);
	}

	static void dump(View v, int depth, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		for (int i = 0; i < depth; i++)
			sb.append("  ");
		sb.append(v.getClass().getSimpleName());
		if (v instanceof FlexItem)
			sb.append(" #").append(((FlexItem) v).getId());
		if (v instanceof TextView)
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		if (v instanceof android.widget.VideoView)
			sb.append(((android.widget.VideoView) v).isPlaying() ? " playing" : " not playing");
		sb.append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), depth + 1, sb);
	}

	/** Writes a picture of the screen. */
	public void png(String file) throws Exception {
		View r = activity.getWindow().getDecorView();
		// Math.max(1, ...) is used because createBitmap rejects a zero size, as before layout.
		Bitmap b = Bitmap.createBitmap(Math.max(1, r.getWidth()), Math.max(1, r.getHeight()), Bitmap.Config.ARGB_8888);
		r.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The texts of the dialog on the screen (title, message, list items, buttons), or "" when none is showing. */
	public String dialog() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			return "";
		StringBuilder sb = new StringBuilder("dialog:\n");
		collectTexts(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/** The user presses the shown dialog's button or list item with this text; on a date picker, "yyyy-mm-dd" picks that date and presses OK. */
	public void pressDialog(String label) {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The label gives the month from 1 and the picker counts from 0: "2024-03-05" becomes
		// updateDate(2024, 2, 5).
		if (d instanceof android.app.DatePickerDialog && label.matches("\\d+-\\d+-\\d+")) {
			String[] p = label.split("-");
			((android.app.DatePickerDialog) d).updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
			// The picker's OK button is then pressed by its text.
			label = ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_POSITIVE).getText().toString();
		}
		View v = findText(d.getWindow().getDecorView(), label);
		// The search climbs to a clickable ancestor or to a list row. If no shown text matched,
		// findText returned null and this throws.
		while (!v.isClickable() && !(v.getParent() instanceof android.widget.AdapterView))
			v = (View) v.getParent();
		if (v.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
			int pos = list.getPositionForView(v);
			list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		} else
			v.performClick();
		idle();
	}

	/** A finger dragged down the item from its top, as the user pulls a list to refresh it. */
	public void pull(int id) {
		View v = item(id);
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, h = v.getHeight();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h * 0.1f, 0));
		for (int i = 1; i <= 8; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, h * (0.1f + 0.1f * i), 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 180, MotionEvent.ACTION_UP, x, h * 0.9f, 0));
		idle();
	}

	/** A finger down and up on the shown view with this text (a check box, a list row ...). */
	public void tapText(String text) {
		touch(findText(root(), text), 0);
	}

	static View findText(View v, String text) {
		// The match ignores case and counts shown views only. The first match in depth-first order
		// wins.
		if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text) && v.isShown())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** What the MAP item shows on its (stand-in) Google map: map type, follow mode, camera, markers (with the shown info window's texts), polylines. */
	public String map(int id) {
		app.map.MapItem item = (app.map.MapItem) item(id);
		com.google.android.gms.maps.GoogleMap m = item.getMapFragment().getMap();
		// Map type 2 is reported as satellite; any other value as normal.
		StringBuilder sb = new StringBuilder("map #" + id + ": type " + (m.getMapType() == 2 ? "satellite" : "normal") + ", follow "
				+ item.fallowCurrentLocation + ", camera " + m.getCameraPosition().target.latitude + ";" + m.getCameraPosition().target.longitude + "\n");
		for (com.google.android.gms.maps.model.Marker k : m.markers) {
			sb.append("  marker ").append(k.getPosition().latitude).append(';').append(k.getPosition().longitude);
			StringBuilder info = new StringBuilder();
			if (k.isInfoWindowShown() && k.infoWindow != null)
				collectTexts(k.infoWindow, info.append(" info window: "));
			sb.append(info.toString().replace('\n', ' ')).append('\n');
		}
		for (com.google.android.gms.maps.model.Polyline p : m.polylines) {
			sb.append("  polyline");
			for (com.google.android.gms.maps.model.LatLng l : p.options.points)
				sb.append(' ').append(l.latitude).append(';').append(l.longitude);
			sb.append('\n');
		}
		return sb.toString();
	}

	/** The user taps the n-th marker (from 1) of the MAP item; as the Maps SDK does: its click listener, then its info window unless the listener took the tap. */
	public void tapMarker(int id, int n) {
		com.google.android.gms.maps.GoogleMap m = ((app.map.MapItem) item(id)).getMapFragment().getMap();
		com.google.android.gms.maps.model.Marker k = m.markers.get(n - 1);
		// A click listener that returns true takes the tap, and no info window opens.
		if (m.onMarkerClickListener == null || !m.onMarkerClickListener.onMarkerClick(k))
			k.showInfoWindow();
		idle();
	}

	/** The user taps the MAP item's map-type button ("type") or follow-location button ("follow"). */
	public void tapMapButton(int id, String which) {
		ViewGroup map = (ViewGroup) item(id);
		// n is 0 for "type" and 1 for "follow". It counts down only on ImageView children, so the
		// first one is the type button and the second the follow button.
		for (int i = 0, n = which.equals("type") ? 0 : 1; i < map.getChildCount(); i++)
			if (map.getChildAt(i) instanceof android.widget.ImageView && n-- == 0) {
				touch(map.getChildAt(i), 0);
				return;
			}
	}

	/** The user answers the permission request on the screen: allow or deny (delivered as the system's permission screen does). */
	public void answerPermission(boolean allow) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		String[] names = request.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		java.util.Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
		// Permissions are granted before the result is delivered, so checks made while handling it
		// see them granted.
		if (allow)
			shadowOf(activity.getApplication()).grantPermissions(names);
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		idle();
	}

	/** The device's location service: "off" turns the GPS and network providers off; "on" turns GPS on; "LAT LON" (or "LAT;LON") turns GPS on and reports that fix. */
	public void location(String value) {
		android.location.LocationManager lm = (android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
		// The network provider is always off, so only GPS fixes reach the app.
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, !value.equals("off"));
		if (!value.equals("on") && !value.equals("off")) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // a device's fixes come a second or more apart
			android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
			// The value is split on ';' or a space: "41.0 29.0" or "41.0;29.0".
			fix.setLatitude(Double.parseDouble(value.split("[; ]")[0]));
			fix.setLongitude(Double.parseDouble(value.split("[; ]")[1]));
			fix.setTime(System.currentTimeMillis());
			fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(fix);
		}
		idle();
	}
}
