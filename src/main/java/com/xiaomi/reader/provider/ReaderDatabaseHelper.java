/*
 * Opens the reader's SQLite database and, when the database is first created, builds three tables:
 * books, chapters and bookmarks. Chapters and bookmarks point back to a book through their book_id
 * column, and every table keys its rows by an integer _id. TABLE_SCHEMA_BOOKMARK spells out the
 * same bookmarks definition that onCreate executes.
 */
package com.xiaomi.reader.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReaderDatabaseHelper  extends SQLiteOpenHelper {
	
	public static final String DATABASE_NAME = "xreader.db";
	private static int DATABASE_VERSION = 1;
	
	// table schemas

	public static final String TABLE_SCHEMA_BOOKMARK = "CREATE TABLE " 
	    + ReaderColumns.TABLE_BOOKMARK + "(_id INTEGER " + " PRIMARY KEY,"
		+ ReaderColumns.PATH + " TEXT,"
		+ ReaderColumns.VISIABLE_CHAR + " INTEGER,"
		+ ReaderColumns.MARK_TIME + " INTEGER, "
		+ ReaderColumns.START_BYTE + " INTEGER,"
		+ ReaderColumns.BYTE_COUNT + " INTEGER,"
		+ ReaderColumns.MESSAGE + " TEXT,"
		+ ReaderColumns.MARK_TYPE + " INTEGER, "
        + ReaderColumns.BOOK_ID + " INTEGER DEFAULT -1,"
        + ReaderColumns.CHAPTER_INDEX + " INTEGER DEFAULT -1)";
	
	/**
	 * The database file is not opened here; that happens on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	public ReaderDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
      // A book's _id is the value that chapters and bookmarks store in book_id.
      db.execSQL("CREATE TABLE " + ReaderColumns.TABLE_BOOK + " ("
              + ReaderColumns._ID + " INTEGER PRIMARY KEY ,"
              + ReaderColumns.BOOKNAME + " TEXT,"
              + ReaderColumns.URL + " TEXT,"
              + ReaderColumns.ABSTRACT + " TEXT,"
              + ReaderColumns.AUTHOR + " TEXT,"
              + ReaderColumns.CATEGORY + " TEXT, "
              + ReaderColumns.PATH + " TEXT,"
              + ReaderColumns.RESOURCE_TYPE + " INTEGER, "
              + ReaderColumns.COVER + " TEXT, "
              + ReaderColumns.ENCODING + " TEXT)");

      db.execSQL("CREATE TABLE " + ReaderColumns.TABLE_CHAPTER + "("
              + ReaderColumns._ID + " INTEGER " + " PRIMARY KEY ,"
              + ReaderColumns.BOOK_ID + " INTEGER,"
              + ReaderColumns.CHAPTER_INDEX + " INTEGER,"
              + ReaderColumns.CHAPTER_TITLE + " TEXT, "
              + ReaderColumns.CHAPTER_REMOTE_URL + " TEXT)");

      // Keep this in step with TABLE_SCHEMA_BOOKMARK. The -1 defaults mean a bookmark inserted
      // without a book or chapter stores -1 in those columns.
      db.execSQL("CREATE TABLE " + ReaderColumns.TABLE_BOOKMARK + "("
              + ReaderColumns._ID + " INTEGER " + " PRIMARY KEY ,"
              + ReaderColumns.PATH + " TEXT,"
              + ReaderColumns.VISIABLE_CHAR + " INTEGER,"
              + ReaderColumns.MARK_TIME + " INTEGER, "
              + ReaderColumns.START_BYTE + " INTEGER,"
              + ReaderColumns.BYTE_COUNT + " INTEGER,"
              + ReaderColumns.MESSAGE + " TEXT,"
              + ReaderColumns.MARK_TYPE + " INTEGER, "
              + ReaderColumns.BOOK_ID + " INTEGER DEFAULT -1,"
              + ReaderColumns.CHAPTER_INDEX + " INTEGER DEFAULT -1)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
