/*
 * Stores each scene or rule as one text row keyed by user, host GUID and index. SqlScene and
 * SqlIfthen turn objects into JSON text and back, while these methods only read, replace or delete
 * rows, so a row's index is whatever the caller passes.
 */
package com.melnevik.smart.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** Records (scenes or rules) of a user's hosts, each kept as its wire JSON, in index order. */
class RecordTable {
	private final SQLiteDatabase db;
	private final String table;
	private final String user;

	RecordTable(Context context, String table, String user) {
		this.db = SmartHomeDb.get(context);
		this.table = table;
		this.user = user;
	}

	/**
	 * Rows come back sorted by idx, so the list follows index order rather than insertion order;
	 * the list is empty when the host has none.
	 */
	List<String> get(String guid) {
		List<String> list = new ArrayList<String>();
		Cursor c = db.query(table, new String[] { "record" }, "user=? AND guid=?", new String[] { user, guid }, null,
				null, "idx");
		while (c.moveToNext())
			list.add(c.getString(0));
		c.close();
		return list;
	}

	/**
	 * records and indexes are parallel lists of equal length. Inside one transaction every row of
	 * this user and host is deleted and rewritten, so an exception part way leaves the old rows in
	 * place.
	 */
	void reset(List<String> records, List<Integer> indexes, String guid) {
		db.beginTransaction();
		try {
			db.delete(table, "user=? AND guid=?", new String[] { user, guid });
			for (int i = 0; i < records.size(); i++)
				insert(indexes.get(i), records.get(i), guid);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Adds the record, or replaces the stored one with the same index. */
	void insert(int index, String record, String guid) {
		// Deleting first keeps at most one row per user, host and index, because the table has no
		// key that an insert could replace on.
		delete(index, guid);
		ContentValues v = new ContentValues();
		v.put("user", user);
		v.put("guid", guid);
		v.put("idx", index);
		v.put("record", record);
		db.insert(table, null, v);
	}

	void delete(int index, String guid) {
		db.delete(table, "user=? AND guid=? AND idx=?", new String[] { user, guid, String.valueOf(index) });
	}
}
