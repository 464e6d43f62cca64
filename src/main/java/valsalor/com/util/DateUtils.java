/*
 * Formatting, parsing and calendar arithmetic on Date, each call making its own SimpleDateFormat
 * or Calendar in the default locale and time zone.
 */
package valsalor.com.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static Date parse(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			// Unparseable text gives null, and parseToMillis turns that into 0. A result of 0
			// therefore cannot tell a failed parse from the epoch.
			return null;
		}
	}

	public static long parseToMillis(String text, String pattern) {
		Date date = parse(text, pattern);
		return date == null ? 0 : date.getTime();
	}

	public static Date addMinutes(Date date, int minutes) {
		return add(date, Calendar.MINUTE, minutes);
	}

	public static Date addHours(Date date, int hours) {
		return add(date, Calendar.HOUR_OF_DAY, hours);
	}

	public static Date addDays(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	private static Date add(Date date, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Overflow carries into larger fields. For example, addDays on 31 January with 1 gives 1
		// February, and negative amounts go backward.
		calendar.add(field, amount);
		return calendar.getTime();
	}
}
