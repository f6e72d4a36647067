package com.melnevik.smart.sql;

import android.content.Context;

/** The stored fingerprint locks of a user's hosts. */
public class SqlFingerPrintLock extends SqlSensor {
	public SqlFingerPrintLock(Context context, String userId) {
		super(context, userId, "lock");
	}
}
