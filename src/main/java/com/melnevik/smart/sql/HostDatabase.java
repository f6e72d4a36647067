package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnevik.smart.data.HostInfo;

/** What arming by SMS needs of a host: its name, SIM number and SMS password. */
public class HostDatabase {

	/** The host's record, or null when none is stored. */
	public HostInfo getHostRecord(Context context, String guid) {
		Cursor c = SmartHomeDb.get(context).query("hosts", new String[] { "name", "number", "password" }, "guid=?",
				new String[] { guid }, null, null, null);
		HostInfo host = c.moveToFirst() ? new HostInfo(c.getString(0), c.getString(1), c.getString(2)) : null;
		c.close();
		return host;
	}

	public void saveHostRecord(Context context, String guid, HostInfo host) {
		ContentValues v = new ContentValues();
		v.put("guid", guid);
		v.put("name", host.getName());
		v.put("number", host.getNumber());
		v.put("password", host.getPassword());
		SmartHomeDb.get(context).insertWithOnConflict("hosts", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
