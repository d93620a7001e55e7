/*
 * Keeps page content as key/value rows in pageContentTbl, using the same DatabaseHelper singleton
 * as AppStringRepo. Each method holds the singleton's lock from opening the database until closing
 * it, so database work from different threads is serialized. Single pairs go through insert and
 * update; insertOrReplace writes a whole PageContent map in one transaction.
 */
package com.albelia.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.albelia.data.PageContent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PageContentRepo implements DatabaseHelper.KeyValueRepo  {
	
	public static final String TABLE_NAME = "pageContentTbl";
	private static final String KEY = "pageContentKey";
	private static final String VALUE = "pageContentValue";
	
	/**
	 * One row per key because KEY is the primary key; onCreate uses this statement, onUpgrade the
	 * IF NOT EXISTS variant, which leaves an existing table alone.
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
	public PageContentRepo(Context context) {
		this.mContext = context;
	}
	
	/**
	 * 
	 * @param key page key for table row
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
			// A duplicate key violates the primary key, so no row is written and insert returns
			// -1; existing keys need update or insertOrReplace.
			db.insert(PageContentRepo.TABLE_NAME, null, cValues);
			databaseHelper.closeWritableDatabase();
		}
	}

	/**
	 * 
	 * @param key page key for table 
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
			// Changes only the row whose key matches; if none does, the table stays unchanged.
			db.update(PageContentRepo.TABLE_NAME, cValues,KEY+"= ?",  new String[] { String.valueOf(key)});
			databaseHelper.closeWritableDatabase();
		}
	}
	
	/**
	 * 
	 * @param key for row to be return
	 * @return value for the key from table
	 */
	public String  getDataByPageContentKey(String key) {
		// Stays empty unless a row for the key is found; the lookup hits at most one row.
		String value = "";
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
		synchronized(databaseHelper){
			
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			String selectQuery = "SELECT  "+VALUE+" FROM " + TABLE_NAME + " WHERE "+KEY+"=?";
			Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(key) });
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
	 * @param pageContent from which we will store the content in page content table
	 */
	public void insertOrReplace(PageContent pageContent) {

		if(pageContent == null)
		{
			return;
		}

		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
		synchronized(databaseHelper){

			// The copy lets iter.remove drop entries without altering the map held by pageContent.
			final Map<String,String> pageContentsMap = new HashMap<String,String>(pageContent.getPageContent());
			Iterator<Map.Entry<String, String>> iter = pageContentsMap.entrySet().iterator();
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			db.beginTransaction(); 
			try {

			while (iter.hasNext()) {

				Map.Entry<String, String> pair = iter.next();
				// Values are inlined as SQL literals, so getFixedString doubles each single quote,
				// e.g. don't turns into don''t.
				String query =
						"INSERT OR REPLACE INTO " + PageContentRepo.TABLE_NAME + "("+
								KEY + "," +
								VALUE+")" +
								" VALUES('" +
								DatabaseHelper.getFixedString(pair.getKey().toString())+"','"+
								DatabaseHelper.getFixedString(pair.getValue().toString()) +
								"')";
				db.execSQL(query);

				iter.remove();

			}
			// Marks the loop's writes for commit; if execSQL throws first, endTransaction below
			// discards them all.
			db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				databaseHelper.closeWritableDatabase();
			}

		}
	}

	
}
