package com.melnevik.smart.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** The phone's Wi-Fi connection. */
public class WifiAdmin {
	private final WifiManager wifi;

	public WifiAdmin(Context context) {
		wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** The SSID of the network the phone is on, without quotes; "" when there is none. */
	public String getSSID() {
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		return ssid == null ? "" : ssid.replace("\"", "");
	}
}
