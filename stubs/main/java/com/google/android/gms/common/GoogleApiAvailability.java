/*
 * Answers SUCCESS for any context, whereas Play services' real check inspects the device.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** Stand-in for Play services' availability check: Play services answer "available". */
public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public boolean isUserResolvableError(int code) {
		return code != ConnectionResult.SUCCESS;
	}

	public Dialog getErrorDialog(Activity activity, int code, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services: " + code).create();
	}
}
