package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the Getui push service's client (no push service here). initialize gives the app
 * a client id, handed to it as the push service does: the broadcast ACTION with the bundle
 * {action: 10002, clientid}.
 */
public class PushManager {
	/** The app's push action; the manifest's receiver listens for it. */
	public static final String ACTION = "com.igexin.sdk.action.smarthome";
	private static final PushManager INSTANCE = new PushManager();
	private String clientId = null;

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
		if (clientId == null)
			clientId = UUID.randomUUID().toString().replace("-", "");
		Bundle b = new Bundle();
		b.putInt("action", 10002);
		b.putString("clientid", clientId);
		context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()).putExtras(b));
	}
}
