/*
 * Lazily builds each font from the app's assets on its first request and keeps it in a static
 * field, so every later call returns that same object.
 */
package com.melnevik.config;

import android.graphics.Typeface;

import com.melnevik.smart.activitys.MyAppContext;

/** The app's two fonts, from assets fonts/, loaded once. */
public class FontsManager {
	/**
	 * Null until the first getSegoeWp call, then set for the rest of the process.
	 */
	private static Typeface segoeWp = null;
	private static Typeface myriadPro = null;

	public static Typeface getSegoeWp() {
		if (segoeWp == null)
			segoeWp = Typeface.createFromAsset(MyAppContext.getInstance().getAssets(), "fonts/SegoeWP.ttf");
		return segoeWp;
	}

	public static Typeface getMyriadPro() {
		if (myriadPro == null)
			myriadPro = Typeface.createFromAsset(MyAppContext.getInstance().getAssets(), "fonts/MyriadPro.ttf");
		return myriadPro;
	}
}
