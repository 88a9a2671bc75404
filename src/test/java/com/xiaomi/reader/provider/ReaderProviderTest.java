/*
 * Checks the data that ReaderProviderAdapter keeps in the provider: books, chapters, current
 * bookmarks and plain bookmarks. The latest chapter is the one with the highest index, and the
 * current bookmark is the one with the latest time. Deleting a book also removes its chapters and
 * bookmarks. A single bookmark can be read and deleted by id, and a path then resumes at the
 * newest bookmark that is left.
 */
package com.xiaomi.reader.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.xiaomi.reader.ReaderTestCase;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.common.reader.Paragraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ReaderProviderTest extends ReaderTestCase {
    /**
     * The path holds the chapter number, so bookmarks for the same chapter share a path.
     */
    private Bookmark mark(long bookId, int chapter, long time) {
        return new Bookmark(-1, "/sdcard/b/" + chapter, new Paragraph(0, 10, "some text"), 1, time,
                bookId, chapter);
    }

    @Test
    public void booksChaptersAndBookmarksGoThroughTheProvider() {
        addBook(2, "Beta", 3, null);
        addBook(1, "Alpha", 1, "/sdcard/alpha.txt");
        ReaderProviderAdapter.addChapters(app, new ArrayList<Chapter>(Arrays.asList(
                new Chapter(2, 1, "one", "http://h/1"), new Chapter(2, 5, "five", "http://h/5"),
                new Chapter(2, 3, "three", "http://h/3"))));
        ReaderProviderAdapter.addCurrentBookmark(app, mark(2, 3, 1000));
        ReaderProviderAdapter.addCurrentBookmark(app, mark(2, 5, 2000));
        // Two current bookmarks and one plain bookmark for book 2.
        ReaderProviderAdapter.addBookmark(app, mark(2, 1, 3000));

        List<FictionInfo> books = ReaderProviderAdapter.getBooks(app);
        // Alpha comes first although it was added second.
        assertEquals("Alpha", books.get(0).name);
        assertEquals("Beta", books.get(1).name);
        // Chapter 5 is the latest although chapter 3 was added after it: the index decides, not
        // the order of adding.
        assertEquals(5, ReaderProviderAdapter.getLatestChapter(app, 2).chapterIndex);
        assertEquals("five", ReaderProviderAdapter.getLatestChapter(app, 2).title);
        Bookmark current = ReaderProviderAdapter.getCurrentBookmark(app, 2);
        // Of the two current bookmarks, the one with the later time wins, here chapter 5 at 2000.
        assertEquals(5, current.chapterIndex);
        // Only addBookmark adds to this list; the current bookmarks are not in it.
        assertEquals(1, ReaderProviderAdapter.getBookmarks(app, 2).size());

        // Everything kept for book 2 goes with it, while book 1 stays.
        ReaderProviderAdapter.deleteBook(app, 2);
        assertNull(ReaderProviderAdapter.getBook(app, 2));
        assertNull(ReaderProviderAdapter.getCurrentBookmark(app, 2));
        assertTrue(ReaderProviderAdapter.getBookmarks(app, 2).isEmpty());
        assertTrue(ReaderProviderAdapter.getChapters(app, 2).isEmpty());
        assertEquals(1, ReaderProviderAdapter.getBooks(app).size());
    }

    @Test
    public void aBookmarkIsReachedByItsIdAndAPathResumesAtItsLatestPosition() {
        Bookmark first = mark(2, 3, 1000);
        ReaderProviderAdapter.addCurrentBookmark(app, first);
        Bookmark latest = mark(2, 3, 2000);
        ReaderProviderAdapter.addCurrentBookmark(app, latest);
        // Both bookmarks share the path /sdcard/b/3, and the one at time 2000 is returned.
        assertEquals(2000, ReaderProviderAdapter.getCurrentBookmark(app, "/sdcard/b/3").getTime());

        // The bookmark's id used on the chapter URI must not reach the bookmark; the provider may
        // refuse that URI by throwing, which is ignored here.
        try {
            app.getContentResolver().delete(
                    ContentUris.withAppendedId(ReaderColumns.CONTENT_URI_CHAPTER, latest.id), null, null);
        } catch (IllegalArgumentException unknownUri) {
        }
        Uri one = ContentUris.withAppendedId(ReaderColumns.CONTENT_URI_BOOKMARK, latest.id);
        try (Cursor c = app.getContentResolver().query(one, null, null, null, null)) {
            // The bookmark is still there after the delete on the chapter URI.
            assertEquals(1, c.getCount());
        }
        // With the newer bookmark deleted, the path falls back to the one left at time 1000.
        app.getContentResolver().delete(one, null, null);
        assertEquals(1000, ReaderProviderAdapter.getCurrentBookmark(app, "/sdcard/b/3").getTime());
    }
}
