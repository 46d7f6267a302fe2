/*
 * Formats a date with a caller-given pattern and passes a null date through as null.
 */
package kd.fi.gl.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

	private DateUtils() {
	}

	public static String formatString(Date date, String pattern) {
		// A new formatter is made on each call.
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}
}
