/*
 * Maps DeviceSensor objects to rows of the shared sensors table and back, with one column per
 * field. Every read and write is filtered by user, host GUID and the kind given at construction,
 * which is "zone", "device" or "lock" in the wrapping classes. reset replaces a host's whole list
 * of one kind in a transaction, insert replaces a single item by its index, and get reads items
 * back sorted by index.
 */
package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnevik.smart.data.DeviceSensor;

import java.util.ArrayList;
import java.util.List;

/** The stored zones, devices or locks (one kind) of a user's hosts, in index order. */
class SensorTable {
	private final SQLiteDatabase db;
	private final String user;
	/**
	 * Kind keeps zones, devices and locks apart in the one table, and every query and write
	 * includes it.
	 */
	private final String kind;

	SensorTable(Context context, String user, String kind) {
		this.db = SmartHomeDb.get(context);
		this.user = user;
		this.kind = kind;
	}

	List<DeviceSensor> get(String guid) {
		List<DeviceSensor> list = new ArrayList<DeviceSensor>();
		// Each column is looked up by name, so the order of columns in the schema does not matter
		// here.
		Cursor c = db.query("sensors", null, "user=? AND guid=? AND kind=?", new String[] { user, guid, kind }, null,
				null, "idx");
		while (c.moveToNext()) {
			DeviceSensor s = new DeviceSensor();
			s.index = c.getInt(c.getColumnIndexOrThrow("idx"));
			s.name = c.getString(c.getColumnIndexOrThrow("name"));
			s.priv = c.getString(c.getColumnIndexOrThrow("priv"));
			s.RoomID = c.getInt(c.getColumnIndexOrThrow("room"));
			s.type = c.getInt(c.getColumnIndexOrThrow("type"));
			s.subType = c.getInt(c.getColumnIndexOrThrow("subtype"));
			s.timeout = c.getInt(c.getColumnIndexOrThrow("timeout"));
			s.userFlag = c.getInt(c.getColumnIndexOrThrow("flag"));
			s.baudrate = c.getInt(c.getColumnIndexOrThrow("baudrate"));
			s.protocol = c.getInt(c.getColumnIndexOrThrow("protocol"));
			s.reserv = c.getInt(c.getColumnIndexOrThrow("reserv"));
			s.node = c.getInt(c.getColumnIndexOrThrow("node"));
			s.rx = c.getInt(c.getColumnIndexOrThrow("rx"));
			s.tx = c.getInt(c.getColumnIndexOrThrow("tx"));
			list.add(s);
		}
		c.close();
		return list;
	}

	/**
	 * The host's whole list of this kind is rewritten in one transaction, and if any insert
	 * throws, endTransaction runs without success and the old rows stay. Items sharing an index
	 * leave only the last one, because insert deletes first.
	 */
	void reset(List<DeviceSensor> list, String guid) {
		db.beginTransaction();
		try {
			db.delete("sensors", "user=? AND guid=? AND kind=?", new String[] { user, guid, kind });
			for (DeviceSensor s : list)
				insert(s, guid);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Adds the item, or replaces the stored one with the same index. */
	void insert(DeviceSensor s, String guid) {
		// Removing the row with the same index first is what makes this a replace; without it a
		// second insert would leave two rows for one index.
		delete(s, guid);
		ContentValues v = new ContentValues();
		v.put("user", user);
		v.put("guid", guid);
		v.put("kind", kind);
		v.put("idx", s.index);
		v.put("name", s.name);
		v.put("priv", s.priv);
		v.put("room", s.RoomID);
		v.put("type", s.type);
		v.put("subtype", s.subType);
		v.put("timeout", s.timeout);
		v.put("flag", s.userFlag);
		v.put("baudrate", s.baudrate);
		v.put("protocol", s.protocol);
		v.put("reserv", s.reserv);
		v.put("node", s.node);
		v.put("rx", s.rx);
		v.put("tx", s.tx);
		db.insert("sensors", null, v);
	}

	/**
	 * Only s.index and the kind select the row; the other fields of s are ignored.
	 */
	void delete(DeviceSensor s, String guid) {
		db.delete("sensors", "user=? AND guid=? AND kind=? AND idx=?",
				new String[] { user, guid, kind, String.valueOf(s.index) });
	}
}
