package com.melnevik.smart.data;

import java.io.Serializable;

/**
 * An if-then rule. If: a sensor action (ifType 1: ifSensorId, ifData) or a time (ifType 2: timer
 * id in ifSensorId, timerHour, timerMinute, weekday bits in timerFlag). Then: a device command
 * (thenType 1) or a scene (thenType 2, thenDevId the scene index).
 */
public class Ifthen implements Serializable {
	private static final long serialVersionUID = 1L;
	public int index;
	public String name = "";
	public int enable = 1;
	public int ifType = 1;
	public int ifSensorId;
	public int ifData;
	public int thenType = 1;
	public int thenDevId;
	public int thenDevNodeId;
	public int thenCmdId;
	public int thenTimeout;
	public int thenTimeoutCmdId;
	public int timerHour;
	public int timerMinute;
	public int timerFlag;

	public void cloneTo(Ifthen to) {
		to.index = index;
		to.name = name;
		to.enable = enable;
		to.ifType = ifType;
		to.ifSensorId = ifSensorId;
		to.ifData = ifData;
		to.thenType = thenType;
		to.thenDevId = thenDevId;
		to.thenDevNodeId = thenDevNodeId;
		to.thenCmdId = thenCmdId;
		to.thenTimeout = thenTimeout;
		to.thenTimeoutCmdId = thenTimeoutCmdId;
		to.timerHour = timerHour;
		to.timerMinute = timerMinute;
		to.timerFlag = timerFlag;
	}

	@Override
	public String toString() {
		return name;
	}
}
