package com.melnevik.smart.xmlparser;

import org.json.JSONArray;

/** Commands on the host itself: arm state, and the router it joins in AP mode. */
public class JsonParserHostStatus {
	/** status 1 away, 2 stay, 3 disarm. */
	public static String buildHostStatusXml(int cmd, int status) {
		return new JSONArray().put(cmd).put(new JSONArray().put(status)).toString();
	}

	public static String buildAPModeBindWifi(int cmd, String ssid, String password) {
		return new JSONArray().put(cmd).put(new JSONArray().put(ssid).put(password)).toString();
	}
}
