/*
 * Stores app strings as key/value rows in appStringTbl through the DatabaseHelper singleton. Every
 * method locks on that singleton, opens the database, works and closes it before unlocking, so
 * calls from several threads run one at a time. insertOrReplace loads a whole AppStrings map in
 * one transaction, overwriting existing keys.
 */
package com.albelia.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.albelia.data.AppStrings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppStringRepo implements DatabaseHelper.KeyValueRepo
{
	public static final String TABLE_NAME = "appStringTbl";
	private static final String KEY = "appStringKey";
	private static final String VALUE = "appStringValue";

	/**
	 * KEY is the primary key, so a key occurs at most once; DatabaseHelper runs this in onCreate
	 * and the IF NOT EXISTS form in onUpgrade.
	 */
	public static final String CREATE_TABLE =
		"CREATE TABLE "+
		TABLE_NAME+"(" + 
		KEY+" TEXT PRIMARY KEY, "+VALUE+ " TEXT " +
		")";
	
	public static final String CREATE_TABLE_IF_NOT_EXIST =
			"CREATE TABLE IF NOT EXISTS  "+
			TABLE_NAME+"(" + 
			KEY+" TEXT PRIMARY KEY, "+VALUE+ " TEXT " +
			")";
	
	private Context mContext;
	public AppStringRepo(Context context) {
		this.mContext = context;
	}
	

	/**
	 * 
	 * @param key app string key for table row
	 * @param value for the key set
	 */
	@Override
	public void insert(String key, String value) {
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
		synchronized(databaseHelper){

			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			ContentValues cValues = new ContentValues();
			cValues.put(KEY, key);
			cValues.put(VALUE,value);
			// If the key already exists the primary key blocks this row and SQLiteDatabase.insert
			// returns -1 instead of overwriting; use update or insertOrReplace then.
			db.insert(AppStringRepo.TABLE_NAME, null, cValues);
			databaseHelper.closeWritableDatabase();
		}
	}

	/**
	 * 
	 * @param key app string key for table 
	 * @param value to be updated with a key
	 */
	@Override
	public void update(String key, String value) {

		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
		synchronized(databaseHelper){

			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			ContentValues cValues = new ContentValues();
			cValues.put(KEY, key);
			cValues.put(VALUE,value);
			// Only the row with this key changes; an absent key writes nothing and adds no row.
			db.update(AppStringRepo.TABLE_NAME, cValues,KEY+"= ?", new String[] { String.valueOf(key)});
			databaseHelper.closeWritableDatabase();
		}
	}

	/**
	 * 
	 * @param key for row to be return
	 * @return value for the key from table
	 */
	public String  getDataByAppStringKey(String key) {
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
		synchronized(databaseHelper)
		{
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			String selectQuery = "SELECT  "+VALUE+" FROM " + TABLE_NAME + " WHERE "+KEY+"=?";
			Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(key) });
			String value = "";
			// The primary key allows at most one match; with none, the empty string set above is
			// returned.
			if (cursor.moveToFirst()) {
				do {
					value = cursor.getString(cursor.getColumnIndex(VALUE));

				} while (cursor.moveToNext());
			}
			cursor.close();
			databaseHelper.closeReadableDatabase();
			return  value;
		}

	}

	/**
	 * 
	 * @param appStrings Insert Or Replace String in DataBase
	 */
	public void insertOrReplace(AppStrings appStrings) {
		
		if(appStrings == null)
		{
			return;
		}

		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
		synchronized(databaseHelper){

			// Works on a copy so iter.remove below empties only the copy, not the map inside
			// appStrings.
			final Map<String,String> appStringsMap = new HashMap<String,String>(appStrings.getAppStrings());
			Iterator<Map.Entry<String, String>> iter = appStringsMap.entrySet().iterator();
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			db.beginTransaction(); 

			try {
			while (iter.hasNext()) {

				Map.Entry<String, String> pair = iter.next();
				// getFixedString doubles single quotes, e.g. it's becomes it''s, so each value
				// stays within its quotes.
				String query =
						"INSERT OR REPLACE INTO " + AppStringRepo.TABLE_NAME + "("+
								KEY + "," +
								VALUE+")" +
								" VALUES('" +
								DatabaseHelper.getFixedString(pair.getKey().toString())+"','"+
								DatabaseHelper.getFixedString(pair.getValue().toString()) +
								"')";
				db.execSQL(query);

				iter.remove();

			}

			// Without this mark, endTransaction in finally rolls back every row, which is what
			// happens when execSQL throws midway.
			db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				databaseHelper.closeWritableDatabase();
			}
		}
	}
}
