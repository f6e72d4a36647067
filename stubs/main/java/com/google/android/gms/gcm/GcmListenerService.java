package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for GCM's message service (no GCM here). A downstream message arrives as the intent
 * that starts the service: its extra "from" is the sender, its other extras the message data, all
 * strings as GCM sends them. onMessageReceived runs on a thread of its own, as in GCM.
 */
public abstract class GcmListenerService extends Service {
	public abstract void onMessageReceived(String from, Bundle data);

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
			final String from = data.getString("from", "");
			data.remove("from");
			new Thread(new Runnable() {
				public void run() {
					onMessageReceived(from, data);
				}
			}).start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
