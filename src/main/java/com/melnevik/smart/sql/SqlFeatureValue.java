/*
 * Keeps one text value per user, host GUID and key in the features table, and the key constants
 * name the list each value belongs to. getValue reads a value and updateValue overwrites it.
 */
package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** The CRC of each kind of list, as last synced from a host, per user and host. */
public class SqlFeatureValue {
	public static final String SENSOR_VALUE = "sensor";
	public static final String DEVICE_VALUE = "device";
	public static final String ROOM_VALUE = "room";
	public static final String SCENE_VALUE = "scene";
	public static final String IFTTT_VALUE = "ifttt";
	public static final String FINP_VALUE = "finp";

	private final SQLiteDatabase db;
	private final String user;

	public SqlFeatureValue(Context context, String userId) {
		db = SmartHomeDb.get(context);
		user = userId;
	}

	/** The stored value, or "" when none is stored. */
	public String getValue(String guid, String key) {
		Cursor c = db.query("features", new String[] { "value" }, "user=? AND guid=? AND key=?",
				new String[] { user, guid, key }, null, null, null);
		// A missing row and a stored null both come out as the empty string, so callers cannot
		// tell them apart.
		String value = c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
		c.close();
		return value;
	}

	public void updateValue(String guid, String key, String value) {
		String[] where = { user, guid, key };
		// Deleting first keeps one row per user, host and key, because the features table has no
		// unique key.
		db.delete("features", "user=? AND guid=? AND key=?", where);
		ContentValues v = new ContentValues();
		v.put("user", user);
		v.put("guid", guid);
		v.put("key", key);
		v.put("value", value);
		db.insert("features", null, v);
	}
}
