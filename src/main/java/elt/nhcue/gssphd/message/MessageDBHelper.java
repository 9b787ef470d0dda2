/*
 * Opens or creates the message.db SQLite database at schema version 1. On first creation it makes
 * one message_log table holding an integer mid and text columns for uid, content and owner. On an
 * upgrade it only logs and leaves the schema unchanged.
 */
package elt.nhcue.gssphd.message;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MessageDBHelper extends SQLiteOpenHelper {
 
	private static final String DB_FILE = "message.db";
	public static final String TABLE_NAME = "message_log";
	private static final int DB_VERSION = 1;
	private final static String TAG = "MessageDBHelper";

	public MessageDBHelper(Context context) {
		super(context, DB_FILE, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// There is no primary key or constraint, so the table accepts duplicate mid values and
		// nulls.
		String sqlCmd = "CREATE TABLE " + TABLE_NAME
					+ " ("
					+ "mid INTEGER, "
					+ " uid text, "
					+ " content text, "
					+ " owner text "
					+ ")";					
		
		db.execSQL(sqlCmd);
		Log.d(TAG, "onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade");
	}
}
