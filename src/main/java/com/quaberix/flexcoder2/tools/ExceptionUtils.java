/*
 * Turns a throwable's full printed stack trace, causes included, into one string; null gives "".
 */
package com.quaberix.flexcoder2.tools;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

	public static String convertToString(Throwable t) {
		if (t == null) return "";
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
