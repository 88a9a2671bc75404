/*
 * Runs in the background: it first copies every row of the "bookmarks" table from a backup
 * database file into the app's own database. While copying, it records the book id stored for each
 * file path. It then scans external storage for plain-text files of at least MIN_FICTION_SIZE
 * bytes and adds each one as an imported book, reusing the recorded id where one parses. When the
 * background work ends, onPostExecute stores the import flag in the default shared preferences and
 * empties filesFound, the list that both phases share.
 */
package com.xiaomi.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import com.xiaomi.reader.provider.ReaderDatabaseHelper;
import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.filelist.FileInfo;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class FictionAutoImportTask extends AsyncTask<Void, Void, Void> {

    private Context mContext;

    /**
     * Filled by Helper.scanFolder on the background thread and cleared in onPostExecute, so the
     * list is empty again once the task has finished.
     */
    private final ArrayList<File> filesFound = new ArrayList<File>();

    /**
     * 10 * 1024 = 10240 bytes; the scan filter rejects any smaller file.
     */
    private static final int MIN_FICTION_SIZE = 10 * 1024; //10kb

    public FictionAutoImportTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Maps an absolute file path to the book id text from the backup rows. It stays empty when
        // there is no backup file or the copy fails, and then every scanned file gets a generated
        // id.
        HashMap<String, String> bookIdMaps = new HashMap<String, String>();
        SQLiteDatabase srcDb = null;
        SQLiteDatabase dstDb = null;
        try {
            File srcDatabaseFile = new File(Helper.getBookBackupRoot(), "xreader.db");
            if (srcDatabaseFile.isFile()) {
                srcDb = SQLiteDatabase.openDatabase(srcDatabaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                dstDb = new ReaderDatabaseHelper(mContext).getWritableDatabase();
                Cursor cursor = srcDb.query("bookmarks", null, null, null, null, null, null);
                if (cursor != null) {
                    int columns = cursor.getColumnCount();
                    // A single buffer is reused for every row; each column is read as a string and
                    // bound by position, so the backup table's column order must match the
                    // destination table.
                    String[] objects = new String[columns];

                    // All inserts share one transaction: if any insert throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls back, so the
                    // rows are copied all or none.
                    dstDb.beginTransaction();
                    try {
                        while (cursor.moveToNext()) {
                            for (int i = 0; i < objects.length; i++) {
                                objects[i] = cursor.getString(i);
                            }
                            // column 1 holds the file path, column 8 the book id
                            bookIdMaps.put(objects[1], objects[8]);
                            dstDb.execSQL("insert into bookmarks values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", objects);
                        }
                        dstDb.setTransactionSuccessful();
                    } finally {
                        dstDb.endTransaction();
                        cursor.close();
                    }
                } else {
                    // Returning here skips the file scan; the finally block still closes both
                    // databases, and onPostExecute still runs.
                    return null;
                }
            }
        } catch (Exception e) {
        } finally {
            if (srcDb != null) {
                srcDb.close();
            }
            if (dstDb != null) {
                dstDb.close();
            }
        }
        // The scan runs even when the bookmark copy failed, because that failure is caught above.
        try {
            Stack<File> foldersToScan = new Stack<File>();
            foldersToScan.add(Helper.getExternalStorageDirectory());
            Helper.scanFolder(foldersToScan, filesFound, new FileFilter() {

                @Override
                public boolean accept(File file) {
                    if (!file.isHidden() && !file.isDirectory()
                            && file.length() >= MIN_FICTION_SIZE) {
                        if (file.getAbsolutePath().contains(Helper.XSHARE_ROOT)) {
                            return false;
                        } else {
                            FileInfo.FILE_TYPE type = FileInfo.getFileType(file);
                            if (type.ordinal() == FileInfo.FILE_TYPE.TXT.ordinal()) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
            // Multiplying by 10 and adding the loop index gives each file in one run a distinct
            // id; at 1000 ms the base is 10000, so the third file (i = 2) gets 10002.
            long currentTimeMillis = System.currentTimeMillis() * 10;
            for (int i = 0; i < filesFound.size(); i++) {
                File file = filesFound.get(i);
                long currId = currentTimeMillis + i;
                String bookId = bookIdMaps.get(file.getAbsolutePath());
                if (bookId != null) {
                    try {
                        // A backed-up id replaces the generated one only if it parses as a long; a
                        // non-numeric id leaves currId unchanged.
                        currId = Long.parseLong(bookId);
                    } catch (NumberFormatException e) {
                        // do nothing
                    }
                }
                FictionInfo info = new FictionInfo();
                info.path = file.getAbsolutePath();
                info.size = Formatter.formatFileSize(mContext, file.length());
                info.id = currId;
                info.name = Helper.getFileNameWithoutExtension(info.path);
                info.resourceType = FictionInfo.FICTION_IMPORTED;
                // The catch sits outside the loop, so an exception while adding one file ends the
                // loop and the remaining files are not added.
                ReaderProviderAdapter.addBook(mContext, info);
            }

        } catch (Exception ex) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground, including after an early return or a
        // swallowed exception, so the flag is set in every case.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putInt(ReaderBrowserActivity.FICTION_IMPORT, ReaderBrowserActivity.FICTION_IMPORTED);
        editor.commit();
        filesFound.clear();
        super.onPostExecute(result);
    }
}
