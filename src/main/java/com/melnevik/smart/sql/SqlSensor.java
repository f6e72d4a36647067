/*
 * Reads and replaces a host's zones through SensorTable under kind "zone". The package-private
 * constructor lets SqlFingerPrintLock reuse the same methods with kind "lock".
 */
package com.melnevik.smart.sql;

import android.content.Context;

import com.melnevik.smart.data.DeviceSensor;

import java.util.List;

/** The stored zones of a user's hosts. */
public class SqlSensor {
	private final SensorTable table;

	public SqlSensor(Context context, String userId) {
		this(context, userId, "zone");
	}

	/**
	 * Any kind string works, and rows of other kinds are never touched.
	 */
	SqlSensor(Context context, String userId, String kind) {
		table = new SensorTable(context, userId, kind);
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
