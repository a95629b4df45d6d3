/*
 * Static helpers that write messages to the Android log under one shared tag at debug, info,
 * warning or error level. Each public method passes its strings one by one to a private writer for
 * that level, which logs only while the DEBUG flag is set.
 */
package com.quaberix.flexcoder2.tools;

import android.util.Log;

public class Logger {
	private static final String P_STR = "<<>>";
	private static final String STR = ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>";
	/**
	 * The tag combines a fixed prefix with this class's fully qualified name, so every level logs
	 * under the same tag.
	 */
	private static final String TAG = "Flexcoder" + Logger.class.getName();
	private static final boolean DEBUG = true;

	public static void debug(String... str) {
		for (String s : str)
			wrt_d(s);
	}

	public static void debug(String clzz, String mth, String msg,
			int repetition) {
		// A repetition count of zero is treated as one.
		if (repetition == 0) {
			repetition = 1;
		}

		String[] a = { clzz, mth, msg };
		normalizeAll(a);
		StringBuffer sb = new StringBuffer();
		sb.append("class = " + clzz);
		sb.append(", ");
		sb.append("method = " + mth);
		sb.append(", ");
		sb.append("debug = " + msg + "");
		for (int i = 1; i < repetition; i++) {
			wrt_d(sb.toString());
		}
	}

	public static void info(String... str) {
		for (String s : str)
			wrt_info(s);
	}

	/**
	 * error logging
	 */
	public static void logger(String classname, String method_name,
			String... str) {
		normalizeAll(new String[] { classname, method_name });
		// A multi-line banner is written before and after the messages, so each call's lines form
		// one block in the error log.
		wrt_e(STR);
		// Each line is the class name, the marker and the method name joined without spaces,
		// followed directly by the message.
		for (String s : str)
			wrt_e(classname + P_STR + method_name + s);
		wrt_e(STR);
	}

	/** Log DEBUG message */
	private static void wrt_d(final String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

	/** Log INFO message */
	private static void wrt_info(final String msg) {
		if (DEBUG) {
			Log.i(TAG, msg);
		}
	}

	/** Log ERROR message */
	private static void wrt_e(final String msg) {
		if (DEBUG) {
			Log.e(TAG, msg);
		}
	}

	/** Log WARNING message */
	private static void wrt_w(final String msg) {
		if (DEBUG) {
			Log.w(TAG, msg);
		}
	}

	private static String[] normalizeAll(final String[] str) {
		for (String s : str)
			Utilities.normalize(s);
		return str;
	}

	public static void warn(String... str) {
		for (String s : str)
			wrt_w(s);

	}
}
