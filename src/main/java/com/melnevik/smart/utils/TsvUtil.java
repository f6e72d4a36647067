package com.melnevik.smart.utils;

import android.view.View;
import android.view.ViewGroup;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smarthome.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Text checks and conversions the screens share. */
public class TsvUtil {
	private static final Pattern SPECIAL = Pattern
			.compile("[`~!@#$%^&*()+=|{}':;\",\\[\\].<>/?\\\\！￥…（）—【】‘；：”“’。，、？]");
	private static final Pattern MAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final int[] DAYS = { R.string.sun, R.string.mon, R.string.tue, R.string.wed, R.string.thu,
			R.string.fri, R.string.sat };

	/** The text without the characters a name may not hold. */
	public static String StringFilter(String s) {
		return SPECIAL.matcher(s).replaceAll("");
	}

	/**
	 * The days of a weekday mask (bit 0 Sunday to bit 6 Saturday; higher bits are ignored):
	 * "Every day", "Never", or the days in order.
	 */
	public static String getStringFromDateFlag(int flag) {
		MyAppContext app = MyAppContext.getInstance();
		int days = flag & 0x7F;
		if (days == 0x7F)
			return app.getString(R.string.everyday);
		if (days == 0)
			return app.getString(R.string.never);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			if ((days & (1 << i)) != 0)
				text.append(text.length() > 0 ? " " : "").append(app.getString(DAYS[i]));
		}
		return text.toString();
	}

	/** hour and minute as HH:MM. */
	public static String transSecondToTimeStr(int hour, int minute) {
		return String.format(Locale.US, "%02d:%02d", hour, minute);
	}

	public static boolean isValidMailAddr(String s) {
		return s != null && MAIL.matcher(s).matches();
	}

	public static boolean isValidIpAddr(String s) {
		if (s == null)
			return false;
		String[] parts = s.split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (String p : parts) {
			if (!p.matches("\\d{1,3}") || Integer.parseInt(p) > 255)
				return false;
		}
		return true;
	}

	/** Digits only, one to maxLength of them. */
	public static boolean isValidNumber(String s, int maxLength) {
		return s != null && s.matches("\\d+") && s.length() <= maxLength;
	}

	/** Every view under group, at any depth, whose class is className. */
	public static List<View> getViewAllControls(ViewGroup group, String className) {
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child.getClass().getName().equals(className))
				views.add(child);
			if (child instanceof ViewGroup)
				views.addAll(getViewAllControls((ViewGroup) child, className));
		}
		return views;
	}
}
