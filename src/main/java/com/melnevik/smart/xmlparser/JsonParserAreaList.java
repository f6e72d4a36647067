package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.DeviceSensor;

import org.json.JSONArray;

/**
 * Zone and fingerprint-lock commands. A zone travels as the device record of
 * JsonParserPeripheralList: [name,index,room,type,subType,timeout,userFlag,baudrate,protocol,
 * reserv,node,rx,tx,priv].
 */
public class JsonParserAreaList {
	public static String buildAskArea(int cmd, int start, int end) {
		return JsonParserPeripheralList.buildAskPeripheralList(cmd, start, end);
	}

	public static String buildDeleteArea(int cmd, int zone) {
		return new JSONArray().put(cmd).put(new JSONArray().put(zone)).toString();
	}

	public static String buildSingleArea(int cmd, DeviceSensor zone) {
		return JsonParserPeripheralList.buildSetSingleDeviceJson(cmd, zone);
	}

	/** A zone to learn; the host gives it its index. */
	public static String buildAddSingleArea(int cmd, DeviceSensor zone) {
		return JsonParserPeripheralList.buildAddDeviceJson(cmd, zone);
	}
}
