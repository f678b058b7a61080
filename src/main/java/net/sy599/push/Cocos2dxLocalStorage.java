/*
 * Opens the game script's storage database once with init, then answers single-key reads from
 * static state until destory closes it.
 */
package net.sy599.push;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

// Reads the game script's local storage: key/value text rows in one table of a SQLite database
public class Cocos2dxLocalStorage {
	private static SQLiteDatabase mDatabase;
	private static String mTableName;

	/**
	 * Must run before getItem, which otherwise fails on a null database.
	 */
	public static void init(Context context, String dbName, String tableName) {
		mTableName = tableName;
		mDatabase = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
		mDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + "(key TEXT PRIMARY KEY,value TEXT)");
	}

	public static String getItem(String key) {
		Cursor cursor = mDatabase.query(mTableName, new String[] { "value" }, "key=?", new String[] { key }, null, null, null);
		try {
			// A missing key gives null, and the cursor is closed either way.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * A second call does nothing more; after it, getItem needs init again.
	 */
	public static void destory() {
		if (mDatabase != null) mDatabase.close();
		mDatabase = null;
	}
}
