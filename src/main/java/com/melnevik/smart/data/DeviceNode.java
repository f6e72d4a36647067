package com.melnevik.smart.data;

/**
 * One alarm host bound to the user: its GUID, nickname, online state ("0" off, "1" on, "2" direct)
 * and the cache of what was read from it.
 */
public class DeviceNode {
	private String guid = "";
	private String deviceName = "";
	private String online = "0";
	private final AlarmCenterParams alarmCenterParam = new AlarmCenterParams();

	public DeviceNode() {
	}

	public String getGUID() {
		return guid;
	}

	public void setGUID(String guid) {
		this.guid = guid;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getOnline() {
		return online;
	}

	public void setOnline(String online) {
		this.online = online;
	}

	public AlarmCenterParams getAlarmCenterParam() {
		return alarmCenterParam;
	}
}
