package com.melnevik.smart;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melnevik.smart.activitys.MyAppContext;

import standin.CloudServer;

/** What the tests share: the stand-in server, and waiting for its callbacks to reach the app. */
public final class Env {
	private Env() {
	}

	/** The app's saved relay server points at the stand-in server on this machine. */
	public static CloudServer server() {
		CloudServer s = CloudServer.get();
		MyAppContext.getInstance().syncRelayServer(s.address());
		return s;
	}

	/** Runs what the server and the app's threads have queued, until nothing is left. */
	public static void idle() {
		for (int i = 0; i < 5; i++) {
			CloudServer.get().drain();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
