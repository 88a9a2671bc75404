/*
 * Checks that leaving the app backs up the bookmarks to a database in the book storage. It also
 * checks that a fresh launch after the app data is wiped restores both the bookmark and the book
 * path from that backup. The test imports one text file, opens it from the local list, adds a
 * bookmark through the menu, leaves both screens and waits until the backup file holds one
 * bookmark.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.ListView;

import com.xiaomi.reader.provider.ReaderColumns;
import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class BackupTest extends ReaderTestCase {
    /**
     * Counts the rows with mark_type 0 in the backup's bookmarks table; the database is opened
     * read-only and always closed.
     */
    private static long backedUpBookmarks(File backup) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(backup.getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return android.database.DatabaseUtils.queryNumEntries(db, "bookmarks", "mark_type = 0");
        } finally {
            db.close();
        }
    }

    @Test
    public void backsUpTheBookmarksWhenLeavingAndRestoresThemAfterAReinstall() throws Exception {
        writeFile("Books/long.txt", "A line of the long book.\n".repeat(420), "UTF-8");
        launch();
        waitForImport();
        FictionInfo book = ReaderProviderAdapter.getBooks(app).get(0);

        Activity local = start(new Intent("com.xiaomi.reader.ListBooks"));
        ListView list = local.findViewById(R.id.my_fictions_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity reader = startNext();
        draw(reader.findViewById(R.id.text_reader));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        reader.findViewById(R.id.bookmark).performClick();
        reader.findViewById(R.id.shortcut_add_bookmark).performClick();
        // Leaving both screens lets the list activity finish, and a finishing book list starts the
        // exit backup in FictionListActivity.onDestroy.
        leave(reader);
        leave(local);
        File backup = new File(Helper.getBookBackupRoot(), "xreader.db");
        // The backup runs asynchronously, so the check polls until the file exists and holds
        // exactly one bookmark.
        idleUntil("the backup", () -> backup.isFile() && backedUpBookmarks(backup) == 1);

        // A reinstall leaves the app without data, but the storage card keeps the backup.
        app.getContentResolver().delete(ReaderColumns.CONTENT_URI_BOOKMARK, null, null);
        app.getContentResolver().delete(ReaderColumns.CONTENT_URI_BOOK, null, null);
        prefs().edit().clear().commit();
        launch();
        waitForImport();
        List<Bookmark> restored = ReaderProviderAdapter.getBookmarks(app, book.id);
        assertEquals(1, restored.size());
        assertEquals(book.path, restored.get(0).path);
        assertEquals(book.path, ReaderProviderAdapter.getBook(app, book.id).path);
    }
}
