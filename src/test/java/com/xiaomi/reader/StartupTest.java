/*
 * Checks the work the app does on launch and its error logging. With the server up, launching asks
 * /service for an id, sends the uuid kept in preferences, stores the returned id and fetches the
 * version file once. A Logger registered by the test collects each entry as level, message and
 * throwable. The uncaught-exception handler installed on launch logs a crash, and the reader logs
 * a paragraph too long to lay out, naming the book's path.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.xiaomi.common.BasicVersionChecker;
import com.xiaomi.common.Logger;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import stubs.StubServer;

public class StartupTest extends ReaderTestCase {
    @Test
    public void asksForTheUnidAndChecksTheVersion() throws Exception {
        startServer();
        launch();

        // The request goes out on a background thread; the stored id stays 0 until the server's
        // answer arrives.
        idleUntil("the UNID", () -> prefs().getInt("reader-unid", 0) != 0);
        StubServer.Request request = server.requests("/service").get(0);
        assertEquals("get_unid", request.params.get("do"));
        assertEquals("reader", request.params.get("product"));
        assertEquals(prefs().getString("reader-uuid", null), request.params.get("uuid"));
        // UNIDManager hands out the same id that was stored in preferences.
        assertEquals(prefs().getInt("reader-unid", 0), UNIDManager.instance().getUNID());

        // The server's default data offers version 1, and REMOTE_VERSION records the version it
        // got; /reader/android.xml must be fetched exactly once.
        idleUntil("the version check", () -> prefs().getInt(BasicVersionChecker.REMOTE_VERSION, 0) == 1);
        assertEquals(1, server.requests("/reader/android.xml").size());
    }

    @Test
    public void logsUncaughtExceptionsAndTheErrorsTheReaderReports() throws Exception {
        // A copy-on-write list because app threads log into it while the test thread reads it.
        final List<String> logged = new CopyOnWriteArrayList<String>();
        // All three Log overloads pass through the four-argument one, so every entry has the form
        // "level message throwable", with an empty message or "null" for parts not given.
        Logger.registerLogger(new Logger.ILog() {
            public int Log(Logger.LogLevel level, String tag, String msg, Throwable tr) {
                logged.add(level + " " + msg + " " + tr);
                return 0;
            }

            public int Log(Logger.LogLevel level, String tag, Throwable tr) {
                return Log(level, tag, "", tr);
            }

            public int Log(Logger.LogLevel level, String tag, String msg) {
                return Log(level, tag, msg, null);
            }
        });
        launch();
        // Calls the handler that the app installed when it launched, without throwing on the test
        // thread; its entry must be the first one logged.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("crash"));
        assertTrue(logged.toString(), logged.get(0).contains("channel 15")
                && logged.get(0).endsWith("java.lang.IllegalStateException: crash"));

        // A line longer than the reader takes is reported while the page is laid out.
        File book = writeFile("Books/wide.txt", "x".repeat(12000) + "\n", "UTF-8");
        ReaderView view = start(new Intent("com.xiaomi.reader.READER")
                .putExtra("book_path", book.getPath())).findViewById(R.id.text_reader);
        // The too-long paragraph is found while the page is laid out, which draw triggers.
        view.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
        // The error is logged off the main thread, so the test waits for a second entry to arrive.
        idleUntil("the reader's error", () -> logged.size() == 2);
        assertTrue(logged.get(1), logged.get(1).contains(book.getPath())
                && logged.get(1).contains("UnSupportedParagraphLengthException"));
    }
}
