package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for GCM's instance id (no GCM here): a token made once per app installation and kept
 * in its preferences.
 */
public class InstanceID {
	private final Context context;

	private InstanceID(Context context) {
		this.context = context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public String getToken(String authorizedEntity, String scope) {
		SharedPreferences prefs = context.getSharedPreferences("instance_id", 0);
		String key = authorizedEntity + "|" + scope;
		if (!prefs.contains(key))
			prefs.edit().putString(key, UUID.randomUUID().toString()).commit();
		return prefs.getString(key, "");
	}
}
