/* Stand-in for xUtils 2 DbUtils (outside code, not served): opens (creating if needed) the app's
 * SQLite database "xUtils.db"; one instance per database. */
package com.lidroid.xutils;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DbUtils {

	private static final String DB_NAME = "xUtils.db";
	private static final Map<String, DbUtils> instances = new HashMap<String, DbUtils>();

	private final SQLiteDatabase database;

	private DbUtils(Context context) {
		database = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	public static synchronized DbUtils create(Context context) {
		DbUtils db = instances.get(DB_NAME);
		if (db == null || !db.database.isOpen()) {
			db = new DbUtils(context.getApplicationContext() != null ? context.getApplicationContext() : context);
			instances.put(DB_NAME, db);
		}
		return db;
	}
}
