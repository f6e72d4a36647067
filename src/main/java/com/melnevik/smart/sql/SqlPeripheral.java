/*
 * Stores a host's devices as rows of kind "device" in the sensors table. Each method passes
 * straight to SensorTable, which replaces items by index and sorts reads by index.
 */
package com.melnevik.smart.sql;

import android.content.Context;

import com.melnevik.smart.data.DeviceSensor;

import java.util.List;

/** The stored devices (peripherals) of a user's hosts. */
public class SqlPeripheral {
	private final SensorTable table;

	public SqlPeripheral(Context context, String userId) {
		table = new SensorTable(context, userId, "device");
	}

	public List<DeviceSensor> getPeripherals(String guid) {
		return table.get(guid);
	}

	/**
	 * Replaces the host's whole device list in one transaction.
	 */
	public void resetPeripherals(List<DeviceSensor> list, String guid) {
		table.reset(list, guid);
	}

	public void insertPeripheral(DeviceSensor device, String guid) {
		table.insert(device, guid);
	}

	public void deletePeripheral(DeviceSensor device, String guid) {
		table.delete(device, guid);
	}
}
