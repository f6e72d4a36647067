package com.melnevik.smart.sql;

import android.content.Context;

import com.melnevik.smart.data.DeviceSensor;

import java.util.List;

/** The stored fingerprint locks of a user's hosts. */
public class SqlFingerPrintLock {
	private final SensorTable table;

	public SqlFingerPrintLock(Context context, String userId) {
		table = new SensorTable(context, userId, "lock");
	}

	public List<DeviceSensor> getSensors(String guid) {
		return table.get(guid);
	}

	public void resetSensors(List<DeviceSensor> list, String guid) {
		table.reset(list, guid);
	}

	public void deleteSensor(DeviceSensor sensor, String guid) {
		table.delete(sensor, guid);
	}
}
