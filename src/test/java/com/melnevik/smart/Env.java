package com.melnevik.smart;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melnevik.smart.activitys.Alarmservice;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.MyAppContext;

import org.robolectric.Robolectric;

import standin.CloudServer;
import weltaRia.pkg.clientJNI;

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

	/**
	 * A user with an account, logged in, with the hosts given bound to him (each made if new) and
	 * the device list loaded, as after a login; the first host is current.
	 */
	public static MyAppContext loggedIn(String user, String... guids) {
		CloudServer s = server();
		MyAppContext app = MyAppContext.getInstance();
		int[] h = new int[1];
		clientJNI.TSV_C_ApplyNewUser(Constant.SERVER_ADDR, Constant.SERVER_PORT, user, "secret1", user + "@mail.example", h, 5000);
		if (clientJNI.TSV_C_Login(Constant.SERVER_ADDR, Constant.SERVER_PORT, user, "secret1", h, 5000, new long[1]) != 0)
			throw new IllegalStateException("login refused");
		app.hLoginId = h[0];
		app.setUserId(user);
		app.setLogin(true);
		for (String guid : guids) {
			try {
				s.host(guid);
			} catch (NullPointerException e) {
				s.addHost(guid, "Host " + guid);
			}
			clientJNI.TSV_C_BindDeviceToUser(h[0], guid, user, 1, 5000);
		}
		if (Alarmservice.getInstance() == null)
			Robolectric.buildService(Alarmservice.class).create();
		app.getSharedPreferences("DevInfo", 0).edit().putString("current_dev", guids[0]).commit();
		clientJNI.TSV_C_Request_DeviceList(h[0], 0, Constant.DEVICELIST_FILEPATH + "devicelist.xml");
		idle();
		return app;
	}

	/** Runs what the server and the app's threads have queued, until nothing is left. */
	public static void idle() {
		for (int i = 0; i < 5; i++) {
			CloudServer.get().drain();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
