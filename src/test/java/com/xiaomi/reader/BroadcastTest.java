/*
 * Sends broadcasts to the app and then checks the provider and the preferences. The first test
 * sends book-modified broadcasts with commands 1, 11 and 2, which here add a book with its
 * chapters, set its path and delete it. The second test checks that a request for the UNID is
 * answered with the saved UNID, this package and the stored uuid, and that a UNID broadcast from
 * another package is adopted.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class BroadcastTest extends ReaderTestCase {
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the receivers before the assertions read the provider.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent bookModified(int command) {
        // The command travels as a byte extra.
        return new Intent("com.xiaomi.xshare.bookModified").putExtra("command", (byte) command);
    }

    @Test
    public void addsMovesAndDeletesTheCompanionsBooks() {
        FictionInfo info = new FictionInfo();
        info.id = 900;
        info.name = "Serial";
        info.resourceType = 3;
        info.coverUrl = "http://api.vendor.example/files/covers/900.png";
        info.chapters = new ArrayList<Chapter>(Arrays.asList(
                new Chapter(900, 1, "One", "http://api.vendor.example/files/books/900/1.txt"),
                new Chapter(900, 2, "Two", "http://api.vendor.example/files/books/900/2.txt")));
        send(bookModified(1).putExtra("book_info", info));
        assertEquals("Serial", ReaderProviderAdapter.getBook(app, 900).name);
        assertEquals(info.coverUrl, ReaderProviderAdapter.getBook(app, 900).coverUrl);
        assertEquals("Two", ReaderProviderAdapter.getLatestChapter(app, 900).title);

        // The book id is sent as a long extra.
        send(bookModified(11).putExtra("book_id", 900L).putExtra("book_path", "/sdcard/serial"));
        assertEquals("/sdcard/serial", ReaderProviderAdapter.getBook(app, 900).path);

        send(bookModified(2).putExtra("book_id", 900L));
        assertNull(ReaderProviderAdapter.getBook(app, 900));
        assertNull(ReaderProviderAdapter.getLatestChapter(app, 900));
    }

    @Test
    public void answersForItsUnidAndAdoptsAnotherAppsOne() {
        UNIDManager.instance().saveXShareUNID(app, 77);
        send(new Intent("com.xiaomi.common.REQUEST_UNID"));
        Intent answer = null;
        // The last UNID broadcast sent is taken, so one sent earlier does not mask the answer.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.xiaomi.common.UNID".equals(sent.getAction())) {
                answer = sent;
            }
        }
        assertEquals(77, answer.getIntExtra("unid", 0));
        assertEquals("com.xiaomi.reader", answer.getStringExtra("unid_source"));
        assertEquals(prefs().getString("reader-uuid", null), answer.getStringExtra("uuid"));

        send(new Intent("com.xiaomi.common.UNID").putExtra("unid", 88).putExtra("uuid", "u-88")
                .putExtra("unid_source", "com.xiaomi.xshare"));
        // Both the live value and the stored preferences take the other package's UNID and uuid.
        assertEquals(88, UNIDManager.instance().getUNID());
        assertEquals(88, prefs().getInt("reader-unid", 0));
        assertEquals("u-88", prefs().getString("reader-uuid", null));
    }
}
