package com.belletor.dialer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Time texts shown in the call-log and SMS rows and in the chat.
 */
public class Helper {
	private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm";

	/**
	 * Short time of a row, relative to now: "刚刚" within a minute, "N分钟前" within an hour, the time
	 * of day for today, "昨天 HH:mm" for yesterday, the month and day for this year, otherwise the
	 * full date.
	 */
	public static String getSmsRelateTime(long time) {
		long diff = System.currentTimeMillis() - time;
		if (diff >= 0 && diff < 60 * 1000L) {
			return "刚刚";
		}
		if (diff >= 0 && diff < 60 * 60 * 1000L) {
			return (diff / (60 * 1000L)) + "分钟前";
		}
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		Calendar today = Calendar.getInstance();
		if (isSameDay(then, today)) {
			return getStrDate(time, "HH:mm");
		}
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (isSameDay(then, yesterday)) {
			return "昨天 " + getStrDate(time, "HH:mm");
		}
		if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			return getStrDate(time, "MM-dd");
		}
		return getStrDate(time, "yyyy-MM-dd");
	}

	/**
	 * The time in the given pattern; a null pattern gives the date and time "yyyy-MM-dd HH:mm".
	 */
	public static String getStrDate(long time, String pattern) {
		if (pattern == null) {
			pattern = DEFAULT_DATE_PATTERN;
		}
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
