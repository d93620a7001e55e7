/*
 * Stores API reply text in a SQLite table keyed by the hash of its request URL, with the time each
 * was saved, so call in APIMethod can reuse a reply until it is older than an allowed age. Each
 * public method is synchronized and opens the database, does one query or write, and closes it
 * again, so calls on one instance never overlap on the shared mDB field. Failures are logged and
 * turned into the default return value rather than thrown.
 */
package com.albelia.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.albelia.Logger;

public class DocCache {
	
	private static final String DATABASE_NAME = "com.pops.docs";
	private static final String TABLE_DOCS = "docs";
	private static final int DATABASE_VERSION = 2;

	private static final String KEY_DOC = "doc";
	// hash of the URL of the downloaded document
	private static final String KEY_URL = "id";
	private static final String KEY_TIME = "time";
	/**
	 * 24 hours in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
	 */
	public static final long DEFAULT_MAX_CACHE_AGE = 1000 * 60 * 60 * 24;
	
	private DatabaseHelper mDBHelper;
	private SQLiteDatabase mDB;

	public DocCache(Context ctx) {
		mDBHelper = new DatabaseHelper(ctx);
	}

	public synchronized long insertDoc(String url, String doc) {
		long retVal = -1;

		try {
			open();
			try {
				// Rows are found by url.hashCode(), so two URLs with the same hash share one row;
				// this lookup decides between insert and update.
				int key = url.hashCode();
				boolean isNewDoc = false;
				Cursor c = mDB.query(TABLE_DOCS, null, KEY_URL + "="	+ key, null, null, null, null);
				if (c.getCount() == 0)
					isNewDoc = true;
				
				c.close();

				ContentValues cv = new ContentValues();
				cv.put(KEY_DOC, doc);
				cv.put(KEY_TIME, System.currentTimeMillis());

				if (isNewDoc) {
					try {
						cv.put(KEY_URL, key);
						// Returns the new row id, or -1 when insert fails; the update branch
						// instead returns the count of rows changed.
						retVal = mDB.insert(TABLE_DOCS, null, cv);
					} catch(Exception e) {
						Logger.l(e);
					}
				} else {
					try{
						retVal = mDB.update(TABLE_DOCS, cv, KEY_URL + "=" + key, null);
					} catch(Exception e){
						Logger.l(e);
					}
				}

				

			} catch(Exception e) {
				Logger.l(e);
			}
			
			close();
			
		} catch(Exception e) {
			Logger.l(e);
		}

		return retVal;
	}

	public synchronized String getDoc(String url) {
		return getDoc(url, DEFAULT_MAX_CACHE_AGE);
	}
	
	public synchronized String getDoc(String url, long maxCacheAge) {
		String retVal = "";

		try {
			open();
			
			try {
				int key = url.hashCode();
				Cursor c = mDB.query( TABLE_DOCS, null, KEY_URL+"="+key, null, null, null, null );
				if( c.moveToFirst() ) {
					// Column 1 is doc and column 2 is time, following the order in the create
					// statement; a missing row or one older than maxCacheAge leaves the empty
					// string.
					long time = c.getLong( 2 );
					if( ( System.currentTimeMillis() - time ) < maxCacheAge ) {
						retVal = c.getString( 1 );
					}
				}
				
				c.close();
				
			} catch (Exception e) {
				Logger.l(e);
			}
			
			close();
			
		} catch (Exception e) {
			Logger.l(e);
		}
		
		return retVal;
	}
	
	public synchronized void clearCache() {
		
		try {
			open();
			try {
				long retVal = mDB.delete(TABLE_DOCS, null, null);
				Logger.l("delete result "+retVal);
			} catch(Exception e) {
				Logger.l(e);
			}
			
			close();
			
		} catch(Exception e) {
			Logger.l(e);
		}
	}
	
	/**
	 * Open the document cache database, creating it if needed.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	private DocCache open() throws SQLException {
		mDB = mDBHelper.getWritableDatabase();
		return this;
	}

	private void close() {
		mDBHelper.close();
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Finishes the statement begun in onCreate, closing parenthesis included, with id, doc and
		 * time at indexes 0, 1 and 2.
		 */
		private static final String TABLE_DOCS_CREATE_PARAMS = "id integer primary key, doc text not null,time integer);";

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				db.execSQL("create table " + TABLE_DOCS
						+ " (" + TABLE_DOCS_CREATE_PARAMS);
			} catch(Exception e) {
				Logger.l(e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Logger.l("Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			// Any version change drops every cached document and recreates the empty table.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOCS);
			onCreate(db);
		}
	}  

}
