/*
 * Checks the recent-books screen. The test stores books with current bookmarks, then expects them
 * listed newest bookmark first with each book's read percentage, and a tap on a row to open the
 * reader at the bookmarked line. It also checks that the footer tabs switch between the recent and
 * local lists, each by finishing the current screen and starting the other.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.Paragraph;

import java.io.File;

import org.junit.Test;

public class RecentBooksTest extends ReaderTestCase {
    /** A book of 100 lines of ten bytes, read up to the given line at the given time. */
    private File read(long id, String name, int line, long time) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            text.append(String.format("%s %03d\n", name.substring(0, 5), i));
        }
        File book = writeFile("Books/" + name + ".txt", text.toString(), "UTF-8");
        addBook(id, name, 1, book.getPath());
        String message = String.format("%s %03d", name.substring(0, 5), line);
        ReaderProviderAdapter.addCurrentBookmark(app, new Bookmark(-1, book.getPath(),
                new Paragraph(line * 10, 10, message), 0, time, id, -1));
        return book;
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheBooksReadNewestFirstAndReopensThemWhereTheyWereLeft() throws Exception {
        launch();
        // The launcher activity moves straight on to the recent list, which is the first activity
        // it asks for.
        Activity recent = startNext();
        assertEquals(RecentFictionActivity.class, recent.getClass());
        assertEquals("0 books", ((TextView) recent.findViewById(R.id.my_fictions_count)).getText());

        read(1, "Alpha book", 25, 1000);
        File beta = read(2, "Betas book", 50, 2000);
        // The books are stored after the screen was created, and the list picks them up only when
        // the screen comes back to the front.
        pauseAndResume(recent);
        ListView list = recent.findViewById(R.id.my_fictions_list);
        assertEquals("2 books", ((TextView) recent.findViewById(R.id.my_fictions_count)).getText());
        // Betas book has the later time, 2000 against 1000, so it is the first row.
        assertEquals("Betas book", text(list, 0, R.id.fiction_name));
        assertEquals("50.00%", text(list, 0, R.id.text_progress));
        assertEquals("Alpha book", text(list, 1, R.id.fiction_name));
        assertEquals("25.00%", text(list, 1, R.id.text_progress));

        // The tap asks for the reader with the book's path; start then opens it from that intent.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent reading = shadowOf(recent).getNextStartedActivity();
        assertEquals(beta.getPath(), reading.getStringExtra("book_path"));
        ReaderView view = start(reading).findViewById(R.id.text_reader);
        view.draw(new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888)));
        assertEquals("Betas 050", view.mark().markedParagrahp.message);
    }

    @Test
    public void theFooterTabsSwitchBetweenRecentAndLocalBooks() {
        Activity recent = start(new Intent("com.xiaomi.reader.RecentBooks"));
        recent.findViewById(R.id.local_books).performClick();
        assertTrue(recent.isFinishing());
        Activity local = startNext();
        assertEquals(LocalFictionActivity.class, local.getClass());
        local.findViewById(R.id.recent_read_books).performClick();
        assertEquals(RecentFictionActivity.class, startNext().getClass());
    }
}
