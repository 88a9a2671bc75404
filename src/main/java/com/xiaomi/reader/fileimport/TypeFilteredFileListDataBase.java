/*
 * Creates the SQLite table of scanned files. Its CREATE TABLE statement is assembled from a list
 * of column-name and type pairs, after an integer _id primary key.
 */
package com.xiaomi.reader.fileimport;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TypeFilteredFileListDataBase extends SQLiteOpenHelper {
    // table
    private static final String DATABASE_NAME = "TypeFilteredFileList.db";
    private static int DATABASE_VERSION = 2;
    public static final String TABLE_NAME_SCANNED_FILES = "scanned_files";

    //column
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_PATH = "PATH";
    public static final String COLUMN_SIZE = "SIZE";
    public static final String COLUMN_FILE_TYPE = "FILE_TYPE";
    
    /**
     * Even entries are column names and odd entries their SQL types, so the array must keep an
     * even length.
     */
    private static final String[] columns = new String[] {
        COLUMN_PATH, "TEXT",
        COLUMN_NAME, "TEXT",       
        COLUMN_SIZE, "INTEGER",
        COLUMN_FILE_TYPE, "INTEGER",
    };

    public TypeFilteredFileListDataBase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        String CREATE_SQL = "CREATE TABLE " + TABLE_NAME_SCANNED_FILES +
                "(_id INTEGER " + " PRIMARY KEY ,";
        // The loop steps by two and stops before the last index so that columns[i + 1] stays in
        // range. The result is "CREATE TABLE scanned_files(_id INTEGER  PRIMARY KEY ,PATH
        // TEXT,NAME TEXT,SIZE INTEGER,FILE_TYPE INTEGER);".
        for (int i = 0; i < columns.length - 1; i += 2) {
            if (i != 0) {
                CREATE_SQL = CREATE_SQL + ",";
            }
            CREATE_SQL += (columns[i] + " " + columns[i + 1]);
        }
        CREATE_SQL += (");");
        database.execSQL(CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
}
