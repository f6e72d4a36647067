package com.melnevik.smart.data;

/** A Wi-Fi network the host sees: its SSID and signal strength (0-100). */
public class TsvWifiInfo {
	public String ssid = "";
	public int strength;
}
