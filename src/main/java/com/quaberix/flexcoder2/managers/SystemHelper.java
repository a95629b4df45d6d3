/*
 * Static helpers shared by the app: screen and device facts, design-size bases for scaling, uri
 * and file access, url encoding, bitmap sampling, string splitting and condition tests, the
 * current date and time as text, and great-circle distance. markedTime is the only field, and only
 * markTime touches it. Several methods read DynamicActivity.instance without a null check and need
 * the activity to exist; isLandscape alone tolerates its absence.
 */
package com.quaberix.flexcoder2.managers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;

import com.quaberix.flexcoder2.activities.DynamicActivity;
import com.quaberix.flexcoder2.tools.Logger;
import com.quaberix.flexcoder2.tools.Utilities;

import app.data.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

public class SystemHelper {

	private static long markedTime = 0;

	/*** screen ***/

	public static Point getScreenSize(Activity activity) {
		Point size = new Point();
		// getSize gives the area the app can use, which may be smaller than the physical screen;
		// Utilities.getScreenPixels uses getRealSize for the full size.
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	public static int getStatusBarHeight(Context context) {
		return getAndroidDimen(context, "status_bar_height");
	}

	public static int getNavigationBarHeight(Context context) {
		return getAndroidDimen(context, "navigation_bar_height");
	}

	private static int getAndroidDimen(Context context, String name) {
		Resources res = context.getResources();
		// getIdentifier returns 0 when the platform has no such dimension, and the method then
		// gives a height of 0.
		int id = res.getIdentifier(name, "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	public static boolean isDarkColor(int color) {
		// Weighted luma on a 0..1 scale: pure red gives 0.299 (dark), while yellow gives 0.886
		// (light).
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance < 0.5;
	}

	// The designer's screen is 720 x 1280. Each base is the one of the side its caller in DynamicActivity divides:
	// scaleToLongSide (%dh) divides the long side, scaleToShortSide (%dw) the short side,
	// scaleToHeight (%h) and scaleToWidth (%w) the height and width of the current orientation.
	public static int getLongSideBase() {
		return 1280;
	}

	public static int getShortSideBase() {
		return 720;
	}

	public static int getHeightBase() {
		// In landscape the designer's 720 side becomes the height.
		return isLandscape() ? 720 : 1280;
	}

	public static int getWidthBase() {
		return isLandscape() ? 1280 : 720;
	}

	private static boolean isLandscape() {
		DynamicActivity activity = DynamicActivity.instance;
		// With no activity, or with a square screen, the portrait bases are used.
		return activity != null && activity.screenWidth > activity.screenHeight;
	}

	/*** device ***/

	public static String getAndroidId() {
		return Settings.Secure.getString(DynamicActivity.instance.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String roundedStorageGb() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Total size of the data partition in GiB, rounded to a whole number, e.g. 59.6 GiB gives
		// "60 GB".
		return Math.round(stat.getTotalBytes() / (1024.0 * 1024.0 * 1024.0)) + " GB";
	}

	/*** crypto: no cipher is part of the app, the content travels as is ***/

	public static byte[] encryptIfEnabled(byte[] data) {
		// Returns the same array object, unchanged.
		return data;
	}

	public static byte[] decryptIfEnabled(byte[] data) {
		return data;
	}

	/*** files and uris ***/

	public static String getPathFromUri(Uri uri) {
		if (uri == null) return null;
		// A file uri already carries the path.
		if ("file".equals(uri.getScheme())) return uri.getPath();
		Cursor cursor = null;
		try {
			// Asks the content resolver for the DATA column; if the query fails or gives no value,
			// the uri's own path is returned, which for a content uri need not be a real file.
			cursor = DynamicActivity.instance.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
				return cursor.getString(0);
		} catch (Exception e) {
		} finally {
			if (cursor != null) cursor.close();
		}
		return uri.getPath();
	}

	public static File copyUriToCacheFile(Uri uri) {
		String name = uri.getLastPathSegment();
		// getName strips any folder parts from the last segment, and "media" is used when there is
		// none; a later copy with the same name overwrites the earlier one.
		File file = new File(DynamicActivity.instance.getCacheDir(), name != null ? new File(name).getName() : "media");
		try (InputStream in = DynamicActivity.instance.getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(file)) {
			Utilities.copyStream(in, out);
		} catch (Exception e) {
			// The file is returned even after a failed copy, so it may be empty or missing.
			e.printStackTrace();
		}
		return file;
	}

	public static byte[] readFileBytes(File file) throws IOException {
		// Reads the whole file into memory.
		InputStream in = new FileInputStream(file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Utilities.copyStream(in, out);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	// the file as Base64 text ("" when it can't be read)
	public static String readFileAsBase64(File file) {
		try {
			return new String(Base64.encode(readFileBytes(file)));
		} catch (Exception e) {
			// Any read failure gives "" instead of an exception.
			return "";
		}
	}

	// percent-encodes (UTF-8) every character that may not stand in a url; '%' and the url delimiters are kept
	public static String urlEncodeSpecialChars(String url) {
		if (url == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// Letters, digits, the url delimiters and '%' pass through, so text that is already
			// encoded such as "%20" is not encoded twice.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~:/?#[]@!$&'()*+,;=%".indexOf(c) != -1) {
				sb.append(c);
				continue;
			}
			try {
				// A surrogate pair is encoded as one code point, e.g. a space gives %20 and "é"
				// gives %C3%A9.
				int end = (Character.isHighSurrogate(c) && i + 1 < url.length()) ? i + 2 : i + 1;
				for (byte b : url.substring(i, end).getBytes("UTF-8"))
					sb.append('%').append(String.format("%02X", b & 0xff));
				// Skips the low surrogate that was just encoded along with its pair.
				i = end - 1;
			} catch (UnsupportedEncodingException e) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String randomAlphanumeric48() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 48; i++)
			sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	/*** bitmap and text ***/

	// largest power of two that keeps both sides at least the requested size
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
			int halfHeight = options.outHeight / 2;
			int halfWidth = options.outWidth / 2;
			// E.g. a 4000 x 3000 image at 1000 x 750 requested: the halves are 2000 x 1500, so the
			// size goes 1 -> 2 -> 4, and stops at 4 because 500 < 1000; decoding then gives 1000 x
			// 750.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
				inSampleSize *= 2;
		}
		return inSampleSize;
	}

	// the designer's font size in sp, kept out of the user's font scale so the text fits the item's box
	public static float fitTextSize(int size, Typeface typeface) {
		float fontScale = Resources.getSystem().getConfiguration().fontScale;
		// Divides out the system font scale, so size 20 at scale 1.3 becomes about 15.4 sp, which
		// is drawn as 20 after scaling; the typeface is not used.
		return fontScale > 0 ? size / fontScale : size;
	}

	/*** strings ***/

	// splits on the char, keeping empty fields ("a;;b;" -> a, "", b, "")
	public static String[] splitOn(String value, char separator) {
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		// An empty string gives one empty field, and unlike String.split, trailing empty fields
		// are kept.
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == separator) {
				parts.add(value.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(value.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	public static String[] split(String value, char separator) {
		return splitOn(value, separator);
	}

	public static String twoDigits(int value) {
		// Only 0..9 are padded, e.g. -5 stays "-5".
		return (value >= 0 && value < 10 ? "0" : "") + value;
	}

	public static boolean isTrueOrNull(String value) {
		// "null" must be lowercase, while "true" is matched in any case.
		return value == null || value.compareTo("null") == 0 || value.equalsIgnoreCase("true");
	}

	public static boolean isNumberOrDate(String value) {
		return toNumber(value) != null;
	}

	// a number ("," taken as decimal point) or a date as yyyyMMdd; null otherwise
	private static Double toNumber(String value) {
		if (value == null) return null;
		try {
			// "1,5" parses as 1.5; text that is not a number falls through to the date parse.
			return Double.parseDouble(value.trim().replace(',', '.'));
		} catch (Exception e) {
		}
		Calendar cal = Utilities.getDate(value);
		if (cal == null) return null;
		// Year * 10000 + month * 100 + day, e.g. month 3, day 5 gives Y0305, so dates order like
		// numbers.
		return (double) (cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH));
	}

	// value <op> condition; numbers (and dates) compare by value when isNumber and both parse, else as strings
	public static boolean evaluateCondition(String value, String operator, String condition, boolean isNumber) {
		Double a = toNumber(value);
		Double b = toNumber(condition);
		// Falls back to string order when isNumber is false or either side is not a number or
		// date, where "10" sorts before "9".
		int cmp = (isNumber && a != null && b != null) ? Double.compare(a, b) : value.compareTo(condition);
		// Each operator has a symbol and a word form (the words in any case); an unknown operator
		// gives false.
		String op = operator.trim();
		if (op.equals("=") || op.equals("==") || op.equalsIgnoreCase("equal") || op.equalsIgnoreCase("equals"))
			return cmp == 0;
		if (op.equals("!=") || op.equals("<>") || op.equalsIgnoreCase("notEqual"))
			return cmp != 0;
		if (op.equals("<") || op.equalsIgnoreCase("less"))
			return cmp < 0;
		if (op.equals("<=") || op.equalsIgnoreCase("lessEqual"))
			return cmp <= 0;
		if (op.equals(">") || op.equalsIgnoreCase("greater"))
			return cmp > 0;
		if (op.equals(">=") || op.equalsIgnoreCase("greaterEqual"))
			return cmp >= 0;
		return false;
	}

	/*** dates (now) ***/

	private static String format(String pattern, Date date) {
		// Locale.US keeps the digits and separators the same whatever the device locale.
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	public static String todayDate() {
		return format("dd.MM.yyyy", new Date());
	}

	public static String currentTimeHhMm() {
		return format("HH:mm", new Date());
	}

	public static String currentTimeHhMmSs() {
		return format("HH:mm:ss", new Date());
	}

	public static String currentHour() {
		// 24-hour clock, zero-padded.
		return twoDigits(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
	}

	public static String currentMinute() {
		return twoDigits(Calendar.getInstance().get(Calendar.MINUTE));
	}

	public static String currentSecond() {
		return twoDigits(Calendar.getInstance().get(Calendar.SECOND));
	}

	public static int getDayOfMonth() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	public static int currentMonth() {
		// Calendar.MONTH counts from 0, hence the +1.
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	public static int currentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	// Calendar numbering: Sunday = 1 ... Saturday = 7
	public static int getDayOfWeek() {
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}

	public static int approximateWeekOfYear() {
		// Counts 7-day blocks from the first day of the year, whatever the weekday: day 7 is week
		// 1 and day 8 is week 2.
		return (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1) / 7 + 1;
	}

	// month 1..12
	public static int daysInMonth(int month, int year) {
		// month - 1 converts to Calendar's 0-based month; February gives 29 in a leap year.
		return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	public static String dateAfterSeconds(long deltaSeconds) {
		// A negative delta gives a past date.
		return format("dd.MM.yyyy", new Date(System.currentTimeMillis() + deltaSeconds * 1000));
	}

	/*** time ***/

	public static long currentTimeMillisNow() {
		return System.currentTimeMillis();
	}

	// logs the time since the previous mark
	public static void markTime() {
		long now = System.currentTimeMillis();
		// The first call only sets the mark and logs nothing.
		if (markedTime != 0)
			Logger.debug(SystemHelper.class.getName(), "markTime", "elapsed ms = " + (now - markedTime), 0);
		markedTime = now;
	}

	/*** geo ***/

	// distance in metres between two "lat;lon" points (',' accepted as decimal point)
	public static int distanceFromStrings(String point1, String point2) {
		// Commas become points before splitting on ';', so "48,1;11,5" reads as 48.1 and 11.5.
		String[] p1 = splitOn(point1.replace(",", "."), ';');
		String[] p2 = splitOn(point2.replace(",", "."), ';');
		double lat1 = Math.toRadians(Double.parseDouble(p1[0].trim()));
		double lat2 = Math.toRadians(Double.parseDouble(p2[0].trim()));
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(Double.parseDouble(p2[1].trim()) - Double.parseDouble(p1[1].trim()));
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Haversine with a 6371 km earth radius; points one degree of latitude apart give about
		// 111195 m.
		return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
	}
}
