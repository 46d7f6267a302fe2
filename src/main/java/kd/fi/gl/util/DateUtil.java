package kd.fi.gl.util;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * A new date at 00:00:00.000 of the same day.
	 */
	public static Date makeDateOnDayStrart(Date date) {
		return DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
	}
}
