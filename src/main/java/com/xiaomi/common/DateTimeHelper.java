/*
 * Gives millisecond timestamps and day starts, taking every day boundary in the fixed GMT+08:00
 * zone, not the device zone.
 */
package com.xiaomi.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Timestamps in milliseconds; days and dates are counted in Beijing time.
 */
public final class DateTimeHelper {
	public static final TimeZone sBeijingTimeZone = TimeZone.getTimeZone("GMT+08:00");

	private DateTimeHelper() {
	}

	public static long getCurrentTiemstamp() {
		return System.currentTimeMillis();
	}

	public static long getTodayStartTimestamp() {
		// Starting from now in that zone and zeroing the time fields gives its midnight: at 20:00
		// UTC the result is 16:00 UTC that day.
		Calendar cal = Calendar.getInstance(sBeijingTimeZone);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Parses a yyyy-MM-dd date as the start of that day; an unreadable date gives -1.
	 */
	public static long parseDate(String date) {
		// A fresh format per call, as SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setTimeZone(sBeijingTimeZone);
		try {
			return format.parse(date).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}
}
