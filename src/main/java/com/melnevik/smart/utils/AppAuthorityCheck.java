/*
 * Checks whether the app currently holds one permission at a time, through
 * ContextCompat.checkSelfPermission. None of these methods asks the user for anything.
 */
package com.melnevik.smart.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/** Whether the app holds the permissions its jobs need. */
public class AppAuthorityCheck {
	/**
	 * True only for PERMISSION_GRANTED; a denied or never-requested permission gives false.
	 */
	private static boolean has(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Write access to shared storage; each public method is a one-line call to has.
	 */
	public static boolean HasStoragePemission(Context context) {
		return has(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean HasCameraPemission(Context context) {
		return has(context, Manifest.permission.CAMERA);
	}

	public static boolean HasMicPemission(Context context) {
		return has(context, Manifest.permission.RECORD_AUDIO);
	}

	public static boolean HasCallPhonePermission(Context context) {
		return has(context, Manifest.permission.CALL_PHONE);
	}

	public static boolean HasSendSMSPermission(Context context) {
		return has(context, Manifest.permission.SEND_SMS);
	}
}
