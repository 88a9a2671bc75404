/*
 * Copies every row of the app's bookmarks table into a fresh SQLite file in the backup folder on a
 * worker thread. doInBackground turns any failure or exception into a false result. The copy
 * creates a new backup database with a fixed ten-column bookmarks table, then reads the live table
 * and inserts each row inside one transaction. Both databases are closed on every exit path.
 */
package com.xiaomi.reader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.xiaomi.reader.provider.ReaderDatabaseHelper;
import com.xiaomi.xshare.common.Helper;

import java.io.File;

public class ExitCallBacks extends AsyncTask<Void, Void, Boolean> {

    private Context mContext;
    private static final String TAG = ExitCallBacks.class.getSimpleName();

    public ExitCallBacks(Context context) {
        this.mContext = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try{
            if (!backupBookmarks()) {
                return false;
            }
        }
        catch(Exception e){
            Log.e(TAG, "failed to back up the bookmarks:" + e.getMessage());
            return false;
        }
        return true;
    }
    
    private boolean backupBookmarks() throws Exception {
        SQLiteDatabase backup = null;
        SQLiteDatabase current = null;
        try {
            // Gives up at once while the SD card is busy, leaving any earlier backup untouched.
            if (Helper.isSDCardBusy())
                return false;
            File dir = new File(Helper.getBookBackupRoot());
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }           
            File dbBackup = new File(dir, "xreader.db");
            // Removes the old backup so the CREATE TABLE below runs on an empty file and does not
            // fail on an existing table.
            if (dbBackup.isFile()) {
                dbBackup.delete();
            }
            backup = SQLiteDatabase.openDatabase(dbBackup.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READWRITE
                            |  SQLiteDatabase.CREATE_IF_NECESSARY);
            
            // The ten columns must match the live table's column count and order, because rows are
            // copied by position.
            String sql = "CREATE TABLE bookmarks(_id INTEGER  PRIMARY KEY,path TEXT,"
                    + "visiable_char INTEGER,time INTEGER, start_bytes INTEGER,"
                    + "bytes_count INTEGER,paragraph TEXT,mark_type INTEGER, book_id INTEGER DEFAULT -1,chapter_index INTEGER DEFAULT -1)";

            backup.execSQL(sql);
            
            // Now move bookmarks
            ReaderDatabaseHelper helper = new ReaderDatabaseHelper(mContext);
            current = helper.getReadableDatabase();
            Cursor includedCursor = current.query("bookmarks", null, null, null, null, null, null);
            if (includedCursor == null) {
                return false;
            }
            // Every value is read as a string. SQLite's type affinity converts numeric text back
            // to integers on insert.
            String[] valueArray = new String[includedCursor.getColumnCount()];
            // All inserts commit together. If any insert throws, the transaction ends without
            // being marked successful, so none of the rows are kept.
            backup.beginTransaction();
            try {
                while (includedCursor.moveToNext()) {
                    for (int j = 0; j < valueArray.length; ++j)
                        valueArray[j] = includedCursor.getString(j);
                    backup.execSQL("insert into bookmarks values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", valueArray);
                }
                backup.setTransactionSuccessful();
            } finally {
                backup.endTransaction();
                includedCursor.close();
            }
        } finally {
            if (backup != null) {
                backup.close();
            }
            if (current != null) {
                current.close();
            }
        }

        // Reached only after every row was copied and committed.
        return true;       
    }
}
