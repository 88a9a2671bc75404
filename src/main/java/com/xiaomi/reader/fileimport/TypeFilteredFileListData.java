/*
 * Lists scanned files of one file type from a SQLite table that a background rescan of external
 * storage refills. Each instance takes the shared read lock, opens the table and queries the rows
 * whose FILE_TYPE matches its type. reload starts an AsyncTask whose background step walks storage
 * and then, under the write lock and in one transaction, replaces every row. The static lock keeps
 * a constructor's query from running while a rescan rewrites the table, and the rescan stores only
 * files classified as TXT.
 */
package com.xiaomi.reader.fileimport;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.filelist.FileInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TypeFilteredFileListData extends FileListDataWithCursor {
    FileInfo.FILE_TYPE mFileType;
    SQLiteDatabase mDatabase = null;
    /**
     * Shared by every instance and every rescan: constructors hold the read lock while querying,
     * and rescanStorage holds the write lock while rewriting.
     */
    public static final ReentrantReadWriteLock mRWLock = new ReentrantReadWriteLock();

    public TypeFilteredFileListData(FileInfo.FILE_TYPE fileType, Context context) {
        super(context);
        
        mFileType = fileType;
        mNameColumnName = TypeFilteredFileListDataBase.COLUMN_NAME;
        mSizeColumnName = TypeFilteredFileListDataBase.COLUMN_SIZE;
        mPathColumnName = TypeFilteredFileListDataBase.COLUMN_PATH;
        
        String tableName = TypeFilteredFileListDataBase.TABLE_NAME_SCANNED_FILES;
        
        mRWLock.readLock().lock();
        try {
            TypeFilteredFileListDataBase dbHelper = new TypeFilteredFileListDataBase(context);
            mDatabase = dbHelper.getWritableDatabase();
            String selection = TypeFilteredFileListDataBase.COLUMN_FILE_TYPE + " = ?";
            // The type is matched by its ordinal written as a string, the same form that
            // rescanStorage stores. Reordering the FILE_TYPE constants therefore changes which
            // stored rows match until the next rescan.
            mCursor = mDatabase.query(tableName, null, selection, 
                    new String[] {String.valueOf(fileType.ordinal())}, null, null, null);
        } finally {
            mRWLock.readLock().unlock();
        }
    }

    @Override
    public int getCount() {
        return mCursor.getCount();
    }
    
    @Override
    public void reload(OnReloadCompleteListener onComplete) {
        // Delegates to the static rescan, passing the context this instance was built with.
        rescanStorageAsync(onComplete, mContext);
    }
    
    private static OnReloadCompleteListener mOnReloadCompleteListener = null;
    public static void rescanStorageAsync(OnReloadCompleteListener onComplete, Context context) {
        // There is a single static slot, so only the listener from the latest call is notified,
        // once, by the first task that finishes after that call; the slot is then cleared.
        mOnReloadCompleteListener = onComplete;
        ReloadAsyncTask reloadAsycnTask = new ReloadAsyncTask(context);
        reloadAsycnTask.execute();
    }
    
    private static class ReloadAsyncTask extends AsyncTask<Void, Void, Void> {
        Context mContext = null;

        ReloadAsyncTask(Context context) {
            mContext = context;
        }

        /**
         * Runs off the UI thread, so the file walk and the database rewrite do not block it.
         */
        protected Void doInBackground(Void... ignore) {
            rescanStorage(mContext);
            return null;
        }
        
        /**
         * Runs on the UI thread once doInBackground has returned, so the listener can update
         * views.
         */
        protected void onPostExecute(Void ignore) {
            if (mOnReloadCompleteListener != null) {
                mOnReloadCompleteListener.OnComplete();
                mOnReloadCompleteListener = null;
            }
        }
    }
    
    private static void rescanStorage(Context context) {
        // The file walk happens before the write lock is taken, so readers are held back only
        // during the database rewrite.
        ArrayList<File> filesFound = scanFiles();
        
        mRWLock.writeLock().lock();
        SQLiteDatabase db = null;
        try {
            String tableName = TypeFilteredFileListDataBase.TABLE_NAME_SCANNED_FILES;     
            db = new TypeFilteredFileListDataBase(context).getWritableDatabase();    
            // The delete and all inserts share one transaction. If any step throws, endTransaction
            // runs without setTransactionSuccessful and the old rows stay.
            db.beginTransaction();
            try {
                // An empty scan result, as when the SD card is busy, leaves the table empty after
                // commit.
                db.delete(tableName, null, null);
                for (File f : filesFound) {
                    ContentValues cv = new ContentValues();
                    cv.put(TypeFilteredFileListDataBase.COLUMN_NAME, f.getName());
                    cv.put(TypeFilteredFileListDataBase.COLUMN_PATH, f.getPath());
                    cv.put(TypeFilteredFileListDataBase.COLUMN_SIZE, f.length());
                    cv.put(TypeFilteredFileListDataBase.COLUMN_FILE_TYPE, String.valueOf(FileInfo.getFileType(f).ordinal()));
                    // COLUMN_PATH is the null-column hack, which matters only for empty values;
                    // here every row carries four values.
                    db.insert(tableName, TypeFilteredFileListDataBase.COLUMN_PATH, cv);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            // The database is closed and the write lock released even when the rewrite throws.
            if (db != null) {
                db.close();
            }
            mRWLock.writeLock().unlock();
        }
    }

    private static ArrayList<File> scanFiles() {
        ArrayList<File> filesFound = new ArrayList<File>();
        // When storage is busy nothing is scanned and an empty list is returned.
        if (Helper.isSDCardBusy() == false) {
            File f = Helper.getExternalStorageDirectory();
            Stack<File> stack = new Stack<File>();
            stack.push(f);  
            Helper.scanFolder(stack, filesFound, new FileFilter() {
                @Override
                public boolean accept(File f) {
                    // Accepts a file only if it is neither hidden nor a directory, its absolute
                    // path does not contain Helper.XSHARE_ROOT, and FileInfo classifies it as TXT.
                    if (!f.isHidden() && !f.isDirectory()) {
                        if (f.getAbsolutePath().contains(Helper.XSHARE_ROOT)) {
                            return false;
                        } else {
                            return FileInfo.getFileType(f) == FileInfo.FILE_TYPE.TXT;
                        }
                    } 
                    return false;
                }});
        }
        return filesFound;
    }
    
    @Override
    public void close() {
        // Closes the database opened by the constructor; the superclass then closes the cursor.
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
        super.close();
    }
    @Override
    public void finalize() throws Throwable {
        try {
            close();
        }
        finally {
            super.finalize();
        }
    }
}
