/*
 * Small static helpers for null tests, stream copying, lenient date parsing, screen size, folder
 * creation and string cleanup; isEncrypted is the only state.
 */
package com.quaberix.flexcoder2.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Utilities {

	// set from project.properties ("encrypt") by the start activities
	public static boolean isEncrypted = false;

	public static boolean isEncrypted() {
		return isEncrypted;
	}

	public static boolean isNull(Object o) {
		return o == null;
	}

	public static boolean isNotNull(Object o) {
		return o != null;
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		// Copies until end of stream and flushes, but closes neither stream; the caller owns them.
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		out.flush();
	}

	// d/m/y (or y/m/d) split on '/', '-' or '.', as DateField.setText reads it; a trailing time is ignored
	public static Calendar getDate(String value) {
		try {
			// Anything after the first space, such as a time, is dropped.
			String date = value.trim().split(" ")[0];
			// Tries '/', then '-', then '.', keeping the first that gives exactly three parts.
			String[] items = date.split("/");
			if (items.length != 3)
				items = date.split("-");
			if (items.length != 3)
				items = date.split("\\.");
			if (items.length != 3)
				return null;
			int first = Integer.parseInt(items[0].trim());
			int month = Integer.parseInt(items[1].trim());
			int third = Integer.parseInt(items[2].trim());
			// The larger outer part is taken as the year, so a four-digit year works in either
			// order, but a two-digit year smaller than the day is read as the day.
			if (first > third)
				return new GregorianCalendar(first, month - 1, third);
			return new GregorianCalendar(third, month - 1, first);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static Point getScreenPixels(Activity activity) {
		Point size = new Point();
		// getRealSize includes the system bars, unlike SystemHelper.getScreenSize.
		activity.getWindowManager().getDefaultDisplay().getRealSize(size);
		return size;
	}

	public static int longest(Point size) {
		return Math.max(size.x, size.y);
	}

	// creates the folder at the absolute path, else under external storage; never throws
	public static void mkdirs(String absolutePath, String externalPath) {
		try {
			File dir = new File(absolutePath);
			// The external-storage path is tried only when the folder is missing and the absolute
			// path can't be created.
			if (!dir.exists() && !dir.mkdirs())
				new File(Environment.getExternalStorageDirectory(), externalPath).mkdirs();
		} catch (Exception e) {
		}
	}

	public static String norm(String value) {
		return value == null ? "" : value;
	}

	// strips accents so log text stays plain
	public static String normalize(String value) {
		if (value == null) return "";
		// NFD splits an accented letter into its base and a combining mark, and \p{M} removes the
		// mark, so "é" becomes "e".
		return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}
