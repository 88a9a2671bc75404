/*
 * Checks how the reader of a serialized book gets chapter files from the server. Opening a chapter
 * whose file is missing finishes the reader at once and downloads the file in the background. Once
 * a chapter is open, the reader fetches the chapter after it and the chapter before it. Paging
 * past a chapter with the volume key finishes the reader, shows which chapter is next and asks for
 * a reader on that chapter's file.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

public class SerialChaptersTest extends ReaderTestCase {
    /** A serialized book of three chapters on the stand-in server, none of them on disk. */
    private FictionInfo serialBook() throws Exception {
        FictionInfo book = addBook(7001, "Harbour", 3, null);
        ArrayList<Chapter> chapters = new ArrayList<Chapter>();
        for (int i = 1; i <= 3; i++) {
            chapters.add(new Chapter(7001, i, "Chapter " + i, StubServer.FILES + "books/7001/" + i + ".txt"));
        }
        ReaderProviderAdapter.addChapters(app, chapters);
        startServer();
        return book;
    }

    /**
     * book_path is where Helper keeps the chapter's file, whether or not it has been downloaded
     * yet.
     */
    private static Intent chapter(FictionInfo book, int index) {
        return new Intent("com.xiaomi.reader.READER").putExtra("book_id", book.id)
                .putExtra("book_type", 3).putExtra("chapter_index", index)
                .putExtra("book_path", Helper.getBookChapterFilePath(book, index));
    }

    @Test
    public void downloadsAMissingChapterAndMovesOnToTheNext() throws Exception {
        FictionInfo book = serialBook();
        File chapter1 = new File(Helper.getBookChapterFilePath(book, 1));
        Intent first = chapter(book, 1);

        // With no file for chapter 1 the reader finishes during onCreate, so start destroys it;
        // the download runs on and is awaited by the file's length.
        assertTrue(start(first).isFinishing());
        idleUntil("the first chapter", () -> chapter1.length() > 0);

        // The same intent now finds the file and opens the chapter.
        Activity reader = start(first);
        assertEquals("Chapter 1 The Harbour", draw(reader.findViewById(R.id.text_reader)).get(0));
        File chapter2 = new File(Helper.getBookChapterFilePath(book, 2));
        // Opening chapter 1 starts a download of chapter 2 before the user pages on.
        idleUntil("the next chapter", () -> chapter2.length() > 0);

        // Volume down turns the page; here it goes past chapter 1, so the reader finishes and asks
        // for chapter 2.
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(reader.isFinishing());
        assertEquals("Now reading: Chapter 2", ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(chapter2.getPath(), next.getStringExtra("book_path"));
        assertEquals("Chapter 2 The Lamp", draw(start(next).findViewById(R.id.text_reader)).get(0));
    }

    @Test
    public void prefetchesThePreviousChapter() throws Exception {
        FictionInfo book = serialBook();
        File chapter2 = new File(Helper.getBookChapterFilePath(book, 2));
        chapter2.getParentFile().mkdirs();
        // Chapter 2 is copied from the server's data, so the reader opens it without a download
        // and the only file left to fetch is chapter 1.
        Files.copy(new File("stubs/data/files/books/7001/2.txt").toPath(), chapter2.toPath());

        start(chapter(book, 2));
        File chapter1 = new File(Helper.getBookChapterFilePath(book, 1));
        idleUntil("the previous chapter", () -> chapter1.length() > 0);
    }
}
