// Stand-in for the base-data module's account-version helper: the start date of never-versioned accounts.
package kd.fi.bd.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AccountVersionUtil {
	public static Date getInitBeginDate() {
		return new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime();
	}
}
