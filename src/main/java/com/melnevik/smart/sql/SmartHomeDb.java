package com.melnevik.smart.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local copy of what each host holds, per user and host (GUID): zones, devices and
 * fingerprint locks (table sensors, told apart by kind), scenes and rules (their wire records as
 * JSON text), the CRCs last synced (features) and the hosts' SMS numbers and passwords (hosts).
 */
class SmartHomeDb extends SQLiteOpenHelper {
	private static SmartHomeDb instance = null;
	private final Context app;

	/** The database of the running application (one helper per application object). */
	static synchronized SQLiteDatabase get(Context context) {
		if (instance == null || instance.app != context.getApplicationContext())
			instance = new SmartHomeDb(context.getApplicationContext());
		return instance.getWritableDatabase();
	}

	private SmartHomeDb(Context context) {
		super(context, "smarthome.db", null, 1);
		app = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE sensors (user TEXT, guid TEXT, kind TEXT, idx INTEGER, name TEXT, priv TEXT,"
				+ " room INTEGER, type INTEGER, subtype INTEGER, timeout INTEGER, flag INTEGER, baudrate INTEGER,"
				+ " protocol INTEGER, reserv INTEGER, node INTEGER, rx INTEGER, tx INTEGER)");
		db.execSQL("CREATE TABLE scenes (user TEXT, guid TEXT, idx INTEGER, record TEXT)");
		db.execSQL("CREATE TABLE rules (user TEXT, guid TEXT, idx INTEGER, record TEXT)");
		db.execSQL("CREATE TABLE features (user TEXT, guid TEXT, key TEXT, value TEXT)");
		db.execSQL("CREATE TABLE hosts (guid TEXT PRIMARY KEY, name TEXT, number TEXT, password TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
