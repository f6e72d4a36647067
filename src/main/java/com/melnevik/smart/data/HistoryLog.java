package com.melnevik.smart.data;

/** One event of a host's log: its kind and three numbers (see Alarmservice), the sensor's name and the time. */
public class HistoryLog {
	public int type;
	public int param1;
	public int param2;
	public int param3;
	public String sensorName = "";
	/** Seconds since 1970. */
	public long timeSince1970;
}
