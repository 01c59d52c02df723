/*
 * Wraps one SQLite database file holding a single table with an integer key, nine text columns and
 * no blob columns; the nested helper creates that table the first time the file is opened. A
 * caller constructs it with a Context and calls open() before anything else. The insert, fetch,
 * update and delete methods then all use the one writable database held in a field, and close() is
 * called at the end. Data values map by position onto the data1, data2… column names, so callers
 * must keep that order.
 */
package com.obrivia.carinjt.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TodoDB {
	public static final String DB_T2 = "tb_trackcollect";
	/**
	 * Sets how many text columns are created, so the table has data1 to data9 even though KEY_DATA
	 * names ten.
	 */
	private static final int T2_PARAM = 9;
	public static final String KEY_ID = "_id";
	public static final String[] KEY_DATA = { "data1", "data2","data3","data4","data5","data6","data7","data8","data9","data10" };
	public static final String[] KEY_BLOB = {"blob1", "blob2", "blob3","blob4"};
	private static final String DB_NAME = "HW.db";
	private static final int DB_VERSION = 1;
	private Context mContext = null;
	/**
	 * Runs createSQL the first time the database file is opened; a change to DB_VERSION is what
	 * triggers onUpgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(createSQL(DB_T2,0, T2_PARAM));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS notes");
			onCreate(db);
		}

	}
	/**
	 * With "tb_trackcollect", blob 0 and param 9, this yields "_id INTEGER PRIMARY KEY" followed
	 * by data1 TEXT through data9 TEXT; param above 10 or blob above 4 would index past the name
	 * arrays.
	 */
	private static final  String createSQL(String tname, int blob,int param){
		StringBuffer sql = new StringBuffer("CREATE TABLE " + tname
				+ " (" + KEY_ID + " INTEGER PRIMARY KEY");
		for (int i = 0; i < param; i++) {
			sql.append("," + KEY_DATA[i]+ " TEXT");
		}
		for(int i =0;i<blob;i++){
			sql.append("," + KEY_BLOB[i]+ " BLOB");
		}
		return ""+sql.append(")");
	}
	private SQLiteDatabase mSQLiteDatabase = null;

	private DatabaseHelper mDatabaseHelper = null;

	 public TodoDB(Context context) {
	        mContext = context;
	  }


	/**
	 * Must run before any other method, because those all use mSQLiteDatabase, which stays null
	 * until this sets it.
	 */
	public void open() throws SQLException {
		mDatabaseHelper = new DatabaseHelper(mContext);
		mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	/**
	 * Strings fill data1, data2 and so on in order and stop at the first null, so ("a", null, "c")
	 * stores only data1. A null blob is skipped but still uses up its slot. Passing KEY_ID as the
	 * null-column hack lets an empty row insert, and the result is the new row ID, or -1 on error.
	 */
	public long insertData(String DB_TABLE,byte[][] bt,String... data) {
		ContentValues initialValues = new ContentValues();
		for(int i = 0; i< data.length; i++){
			if(data[i] == null) break;
			initialValues.put(TodoDB.KEY_DATA[i], data[i]);
		}
		if(bt!=null){
			for(int i=0;i<bt.length;i++){
				if(bt[i]!=null)initialValues.put(TodoDB.KEY_BLOB[i], bt[i]);
			}
		}
		return mSQLiteDatabase.insert(DB_TABLE, KEY_ID, initialValues);
	}

	public boolean deleteData(String DB_TABLE, long rowId) {
		return mSQLiteDatabase.delete(DB_TABLE, KEY_ID + "=" + rowId, null) > 0;
	}

	public Cursor fetchAllData(String DB_TABLE) {
		return mSQLiteDatabase.query(DB_TABLE, null, null, null, null,
				null, null);
	}

	public Cursor fetchData(String DB_TABLE, long rowId) throws SQLException {
		Cursor mCursor =
				mSQLiteDatabase.query(true, DB_TABLE,null,
				KEY_ID + "=" + rowId, null,
				null, null, null, null);
		// Moves to the first row so callers can read columns straight away; when no row matches,
		// the cursor stays empty.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}
	public Cursor fetchDataByCar(String DB_TABLE, String carid) throws SQLException {

		// Compares data1 with carid through a bound argument rather than by concatenating the
		// value.
		return mSQLiteDatabase.query(true, DB_TABLE,null,TodoDB.KEY_DATA[0] +"=?",
				new String[] { carid },null, null, null, null);
	}



	/**
	 * Overwrites only data1 and returns true when at least one row changed.
	 */
	public boolean updateData(String DB_TABLE,long rowId, String data) {
		ContentValues args = new ContentValues();
		args.put(KEY_DATA[0], data);
		return mSQLiteDatabase.update(DB_TABLE,args, KEY_ID + "=" + rowId,
				null) > 0;
	}
}
