package com.melnevik.smart.data;

/** The host's hotspot and its uplinks: password, on/off, Wi-Fi and GSM uplinks, and the APN. */
public class Hotspot {
	public String password = "";
	public boolean open;
	public boolean wifion;
	public boolean gprson;
	public String apnname = "";
	public String apnuser = "";
	public String apnpass = "";
	/** 0 none, 1 PAP, 2 CHAP, 3 PAP or CHAP. */
	public int apnauth;
}
