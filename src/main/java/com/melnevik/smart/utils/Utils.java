/*
 * Static helpers: short messages through Toast or the app's shared toast, one modal notice held in
 * static fields, the version name and a per-version first-start flag in shared preferences, asset
 * pictures, and log times. Times are seconds since 1970 and are multiplied by 1000 before they
 * reach Date or Calendar, which use the device's default time zone.
 */
package com.melnevik.smart.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;
import android.widget.Toast;

import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smarthome.R;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Messages, modal notices, the app version, pictures from assets and the pieces of a log time
 * (seconds since 1970, local time).
 */
public class Utils {
	/**
	 * Only one modal notice exists at a time; showModalNotice and dimissModalNotice share these
	 * fields.
	 */
	private static Dialog modalNotice = null;
	private static TextView modalText = null;

	/** A picture under assets, or null when there is none. */
	public static Bitmap getImageFromAssetsFile(String fileName) {
		try {
			InputStream is = MyAppContext.getInstance().getAssets().open(fileName);
			Bitmap image = BitmapFactory.decodeStream(is);
			is.close();
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	public static void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** Replaces the message on screen instead of queuing another. */
	public static void showMessageReuse(Context context, String message) {
		MyAppContext.makeToast(message);
	}

	public static void showOffLineMessage(Context context) {
		showMessage(context, context.getString(R.string.offline));
	}

	/** A notice the user cannot close; a second call changes its text. */
	public static void showModalNotice(Context context, String message) {
		// The open notice is reused only when it belongs to the same context; otherwise the old
		// one is dismissed and a new dialog is built for this context.
		if (modalNotice != null && modalNotice.isShowing() && modalNotice.getContext() == context) {
			modalText.setText(message);
			return;
		}
		dimissModalNotice();
		modalNotice = new Dialog(context, R.style.pickerdialog);
		modalText = new TextView(context);
		modalText.setPadding(40, 40, 40, 40);
		modalText.setText(message);
		modalNotice.setContentView(modalText);
		// Not cancelable, so the back key cannot close it; only dimissModalNotice does.
		modalNotice.setCancelable(false);
		modalNotice.show();
	}

	public static void dimissModalNotice() {
		if (modalNotice != null && modalNotice.isShowing())
			modalNotice.dismiss();
		// Cleared even when the notice is not showing, so the next showModalNotice builds a fresh
		// dialog.
		modalNotice = null;
	}

	public static String getVersion() {
		try {
			MyAppContext app = MyAppContext.getInstance();
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** Whether this version starts for the first time; save marks it as started. */
	public static boolean isFirstStartForThisVersion(Context context, boolean save) {
		int version;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = info.versionCode;
		} catch (Exception e) {
			version = 0;
		}
		// Compares versionCode with the one stored when save was last true, and the default -1
		// makes a fresh install count as a first start. Example: with 5 stored and 6 installed,
		// the result is true until a call with save stores 6.
		SharedPreferences prefs = context.getSharedPreferences("version_start", 0);
		boolean first = prefs.getInt("started_version", -1) != version;
		if (first && save)
			prefs.edit().putInt("started_version", version).commit();
		return first;
	}

	private static Calendar calendar(long time) {
		Calendar c = Calendar.getInstance();
		// Seconds become milliseconds; for example 1,000,000,000 seconds becomes 1,000,000,000,000
		// ms.
		c.setTimeInMillis(time * 1000);
		return c;
	}

	public static String getFormatTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time * 1000));
	}

	public static String getHourMinute(long time) {
		return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(time * 1000));
	}

	public static int getYear(long time) {
		return calendar(time).get(Calendar.YEAR);
	}

	/** 0 for January. */
	public static int getMonth(long time) {
		return calendar(time).get(Calendar.MONTH);
	}

	public static int getDay(long time) {
		return calendar(time).get(Calendar.DAY_OF_MONTH);
	}

	/** 1 for Sunday to 7 for Saturday. */
	public static int getDayInWeek(long time) {
		return calendar(time).get(Calendar.DAY_OF_WEEK);
	}
}
