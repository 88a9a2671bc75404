/*
 * Checks the report screen, which the reader of a serialized book opens from its settings panel.
 * The test writes the book's one chapter to disk first, so the reader opens without downloading
 * it. A report is refused with a toast until a reason is picked from the dialog. Sending finishes
 * the screen at once and posts the book id, the reason code, the typed text and the chapter's URL
 * to /report on the server. Without an active network the screen shows a toast and stays open.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

public class ReportTest extends ReaderTestCase {
    /**
     * The chapter's address on the server; the report sends it back as ex_info.
     */
    private static final String CHAPTER_URL = StubServer.FILES + "books/7001/1.txt";

    /** Opens the report screen from the settings panel of a serialized book's reader. */
    private Activity openReport() throws Exception {
        // Resource type 3 with no path: the book's chapters come from the provider and are read
        // from the chapter files.
        FictionInfo book = addBook(7001, "Harbour", 3, null);
        ReaderProviderAdapter.addChapters(app, new ArrayList<Chapter>(Arrays.asList(
                new Chapter(7001, 1, "Chapter 1", CHAPTER_URL))));
        // The chapter file is written where Helper puts it, so the reader finds the chapter on
        // disk and opens it straight away.
        File chapter = new File(Helper.getBookChapterFilePath(book, 1));
        try (FileOutputStream out = new FileOutputStream(chapter)) {
            out.write("Chapter 1 The Harbour\n".getBytes("UTF-8"));
        }
        Activity reader = start(new Intent("com.xiaomi.reader.READER").putExtra("book_id", 7001L)
                .putExtra("book_type", 3).putExtra("chapter_index", 1)
                .putExtra("book_path", chapter.getPath()));
        // Draws once so the page is laid out before the menu key is pressed.
        draw(reader.findViewById(R.id.text_reader));
        // The menu key opens the reader's panel; setting_mode then shows the settings that hold
        // the report button.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        reader.findViewById(R.id.setting_mode).performClick();
        reader.findViewById(R.id.book_report).performClick();
        Activity report = startNext();
        assertEquals("Harbour", ((TextView) report.findViewById(R.id.report_name)).getText());
        return report;
    }

    @Test
    public void wantsAReasonAndShowsTheOneChosen() throws Exception {
        Activity report = openReport();
        // No reason has been picked yet, so sending only shows a toast and the screen stays open.
        report.findViewById(R.id.report_do).performClick();
        assertEquals("Choose a reason first", ShadowToast.getTextOfLatestToast());
        assertFalse(report.isFinishing());

        report.findViewById(R.id.report_reason_select).performClick();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking an item closes the dialog and puts that reason's text on the select button; item
        // 1 is "Garbled characters".
        shadowOf(reasons).clickOnItem(1);
        assertFalse(reasons.isShowing());
        assertEquals("Garbled characters",
                ((TextView) report.findViewById(R.id.report_reason_select)).getText().toString());
    }

    @Test
    public void postsTheReasonAndTextWithTheBook() throws Exception {
        startServer();
        Activity report = openReport();
        report.findViewById(R.id.report_reason_select).performClick();
        // Item index 2 is posted as cr_error_id "3", as the assertions below show.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ((EditText) report.findViewById(R.id.report_detail)).setText("第三段重复了");
        report.findViewById(R.id.report_do).performClick();
        assertEquals("Thank you for the report", ShadowToast.getTextOfLatestToast());
        // The screen finishes before the post reaches the server, so the request is awaited with
        // idleUntil below.
        assertTrue(report.isFinishing());

        idleUntil("the report", () -> !server.requests("/report").isEmpty());
        Map<String, String> posted = server.requests("/report").get(0).params;
        assertEquals("7001", posted.get("m_id"));
        assertEquals("3", posted.get("cr_error_id"));
        assertEquals("第三段重复了", posted.get("cr_content"));
        assertEquals(CHAPTER_URL, posted.get("ex_info"));
    }

    @Test
    public void saysSoWithoutANetwork() throws Exception {
        Activity report = openReport();
        // With no active network the app finds itself offline when the report is sent.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        report.findViewById(R.id.report_reason_select).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        report.findViewById(R.id.report_do).performClick();
        // Runs the posted work that shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertFalse(report.isFinishing());
    }
}
