package com.albelia.utils.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shared helper for MyCheck.db. The repos synchronize on this single instance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private AppStringRepo mAppStringRepo;
	private PageContentRepo mPageContentRepo;
	private static volatile DatabaseHelper mDatabaseHelper = null;
	private static final String DATABASE_NAME = "MyCheck.db";
	private static final int DATABASE_VERSION = 1;


	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// The repos get the application context passed in by getInstance.
		initAllTables(context);
	}

	/**
	 * 
	 * @param context in which the database helper is performing
	 * @return database helper instance (which manages all the tables)
	 */
	public static DatabaseHelper getInstance(Context context) {
		// Stores the application context, so an Activity passed in is not kept alive by the
		// singleton.
		if (mDatabaseHelper == null) {
			synchronized (DatabaseHelper.class) {
				if (mDatabaseHelper == null) {
					mDatabaseHelper = new DatabaseHelper(
							context.getApplicationContext());
				}
			}
		}
		return mDatabaseHelper;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when MyCheck.db does not exist yet.
		createTable(db, AppStringRepo.CREATE_TABLE);
		createTable(db, PageContentRepo.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade only adds missing tables. Existing tables and rows are kept unchanged.
		createTableIfNotExist(db, AppStringRepo.CREATE_TABLE_IF_NOT_EXIST);
		createTableIfNotExist(db, PageContentRepo.CREATE_TABLE_IF_NOT_EXIST);
	}


	@Override
	public SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}
	
	public AppStringRepo getAppStringRepo() {
		return mAppStringRepo;
	}

	public PageContentRepo getPageContentRepo() {
		return mPageContentRepo;
	}

	/**
	 * Replace ' with '' make a valid string for saving in database
	 * 
	 * @param string - string to replace in SQLite database format
	 * @return - String with replaced special char
	 */
	public static String getFixedString(String string) {
		// Doubles single quotes for use inside a SQL string literal, so it's becomes it''s. A null
		// argument throws.
		return string.replace("'", "''");
	}



	protected synchronized void closeWritableDatabase(){

		// If the database is already closed, getWritableDatabase opens it again before it is
		// closed.
		if(getWritableDatabase().isOpen())
		{
			getWritableDatabase().close();
		}
	}

	protected synchronized void closeReadableDatabase(){

		// getReadableDatabase normally returns the same connection as getWritableDatabase, so this
		// also closes it for writers.
		if(getReadableDatabase().isOpen())
		{
			getReadableDatabase().close();
		}
	}



	/**
	 * Init all helper classes to operate on db tables 
	 */
	private void initAllTables(Context context) {

		mAppStringRepo = new AppStringRepo(context);
		mPageContentRepo = new PageContentRepo(context);

	}

	private void createTable(SQLiteDatabase db, String createTableQuery) {
		db.execSQL(createTableQuery);
	}
	
	private void createTableIfNotExist(SQLiteDatabase db, String createTableIfNotExistQuery) {
		db.execSQL(createTableIfNotExistQuery);
	}
	

	/**
	 * Key-Value repository interface contains operations which are shared among Key-value tables for performing query on DB
	 * 
	 */
	public interface KeyValueRepo {

		/* Insert key-value pair into key-value table */
		void insert(String key, String value);

		/* Updating single value row by it's key of key-value table */
		void update(String key, String value);

	}

	/**
	 * Object repository interface contains operations which are shared among object tables for performing query on DB
	 * 
	 */
	public interface ObjectRepo {

		/* Insert json object into json table */
		void insert(Object json);

		/* Updating json object row by it's row id of json table */
		void update(Object json);
	}

}
