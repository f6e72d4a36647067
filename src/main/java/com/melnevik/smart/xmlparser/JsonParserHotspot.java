/*
 * Converts hotspot and APN settings between the host's eight-field array and a Hotspot, and builds
 * a short command that only switches the hotspot on or off.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.Hotspot;

import org.json.JSONArray;

/** Hotspot settings: [cmd,[password,open,wifion,gprson,apnName,apnUser,apnPassword,apnAuth]]. */
public class JsonParserHotspot {
	public Hotspot getHotspot(String json) throws Exception {
		JSONArray a = new JSONArray(json).getJSONArray(1);
		Hotspot h = new Hotspot();
		h.password = a.getString(0);
		// Each flag is true only for 1; apnauth is kept as the number sent.
		h.open = a.getInt(1) == 1;
		h.wifion = a.getInt(2) == 1;
		h.gprson = a.getInt(3) == 1;
		h.apnname = a.getString(4);
		h.apnuser = a.getString(5);
		h.apnpass = a.getString(6);
		h.apnauth = a.getInt(7);
		return h;
	}

	public static String buildSetHotspot(int cmd, Hotspot h) {
		// Fields go back in the order getHotspot reads them, with flags written as 1 or 0.
		JSONArray a = new JSONArray().put(h.password).put(h.open ? 1 : 0).put(h.wifion ? 1 : 0).put(h.gprson ? 1 : 0)
				.put(h.apnname).put(h.apnuser).put(h.apnpass).put(h.apnauth);
		return new JSONArray().put(cmd).put(a).toString();
	}

	public static String buildSetHotspotEnable(int cmd, boolean open) {
		return new JSONArray().put(cmd).put(new JSONArray().put(open ? 1 : 0)).toString();
	}
}
