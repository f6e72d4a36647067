package com.melnevik.smart.utils;

import java.util.Locale;

public class DateUtil {
	/** A time zone in minutes as GMT+HH:MM, e.g. -330 gives GMT-05:30. */
	public static String getTimeZoneStr(int minutes) {
		int abs = Math.abs(minutes);
		return String.format(Locale.US, "GMT%s%02d:%02d", minutes < 0 ? "-" : "+", abs / 60, abs % 60);
	}
}
