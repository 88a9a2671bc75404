/*
 * Tests the work done on the app's first launch. The first test shows that only .txt files of at
 * least ten kilobytes on the card are imported, whatever the size of other file types. The second
 * fills the companion app's fiction and chapter tables and checks which books are copied into the
 * reader's own provider, with their authors, covers and chapters.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;
import java.util.List;

import org.junit.Test;

import stubs.XShare;

public class FirstStartTest extends ReaderTestCase {
    @Test
    public void importsTheTextFilesOfTenKilobytesOrMore() throws Exception {
        // 25 bytes per line times 420 lines is 10,500 bytes, above 10,240, while the short book's
        // 26 times 300 is 7,800 and stays out.
        File big = writeFile("Books/long.txt", "A line of the long book.\n".repeat(420), "UTF-8");
        writeFile("Books/short.txt", "A line of the short book.\n".repeat(300), "UTF-8");
        // At 27 times 420, or 11,340 bytes, the HTML file is large enough, so only its extension
        // keeps it out.
        writeFile("Books/notes.html", "A line that is not a book.\n".repeat(420), "UTF-8");

        launch();
        waitForImport();

        List<FictionInfo> books = ReaderProviderAdapter.getBooks(app);
        assertEquals(1, books.size());
        assertEquals("long", books.get(0).name);
        assertEquals(big.getAbsolutePath(), books.get(0).path);
        assertEquals(1, books.get(0).resourceType);
    }

    /**
     * Builds one row for the companion's fiction table; the path comes from the name and the cover
     * URL from the id, so each book's expected values can be rebuilt in the assertions.
     */
    private static ContentValues fiction(long id, String name, int resourceType, int type) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("nickname", name);
        values.put("original_author", "Author of " + name);
        values.put("path", "/sdcard/xshare/" + name);
        values.put("resource_type", resourceType);
        values.put("book_cover", "http://api.vendor.example/files/covers/" + id + ".png");
        values.put("type", type);
        return values;
    }

    @Test
    public void copiesTheCompanionsBooksAndChapters() {
        // Version 200 is above the 182 that CompanionTest shows is accepted.
        XShare.install(app, 200);
        app.getContentResolver().insert(XShare.FICTION, fiction(501, "Whole", 0, 2));
        app.getContentResolver().insert(XShare.FICTION, fiction(502, "Serial", 3, 2));
        // This is the only book with type 1, and only two books arrive, so rows of this type are
        // not copied.
        app.getContentResolver().insert(XShare.FICTION, fiction(503, "Elsewhere", 0, 1));
        for (int i = 1; i <= 2; i++) {
            ContentValues chapter = new ContentValues();
            chapter.put("book_id", 502);
            chapter.put("chapter_index", i);
            chapter.put("chapter_title", "Part " + i);
            chapter.put("chapter_remote_url", "http://api.vendor.example/files/books/502/" + i + ".txt");
            app.getContentResolver().insert(XShare.CHAPTERS, chapter);
        }

        launch();
        // Chapters are copied asynchronously and may arrive after the books, so the test waits for
        // both before asserting.
        idleUntil("the companion's chapters",
                () -> ReaderProviderAdapter.getChapters(app, 502).size() == 2);
        waitForImport();

        assertEquals(2, ReaderProviderAdapter.getBooks(app).size());
        FictionInfo whole = ReaderProviderAdapter.getBook(app, 501);
        assertEquals("Whole", whole.name);
        assertEquals("Author of Whole", whole.original_author);
        assertEquals(0, whole.resourceType);
        assertEquals("http://api.vendor.example/files/covers/501.png", whole.coverUrl);
        assertEquals(3, ReaderProviderAdapter.getBook(app, 502).resourceType);
        // With chapter indexes 1 and 2 stored, the latest is index 2, so its title and URL must
        // match the second row inserted.
        Chapter second = ReaderProviderAdapter.getLatestChapter(app, 502);
        assertEquals("Part 2", second.title);
        assertEquals("http://api.vendor.example/files/books/502/2.txt", second.remoteUrl);
    }
}
