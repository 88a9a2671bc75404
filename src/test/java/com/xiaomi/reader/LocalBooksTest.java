/*
 * Tests the local book list activity. One test covers how each row shows a book's type, author and
 * latest chapter, and deleting a book from the list. Another adds a home-screen shortcut, and
 * another refreshes serial chapters from the stub server. The last loads a cover and later keeps a
 * copy of it on the card. Books are put straight into the provider before the list opens, and rows
 * are read by index from the list's laid-out children, so the asserted books must be visible.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

public class LocalBooksTest extends ReaderTestCase {
    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the context menu item with that title. */
    private static void contextMenu(ListView list, int row, String title) {
        // The long-press shows the context menu as an AlertDialog; its items are matched by their
        // displayed title, so a renamed menu string fails with the error below.
        list.showContextMenuForChild(list.getChildAt(row));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private Activity open() {
        return start(new Intent("com.xiaomi.reader.ListBooks"));
    }

    @Test
    public void listsTheBooksAndDeletesOneFromTheList() throws Exception {
        FictionInfo alpha = new FictionInfo();
        alpha.id = 1;
        alpha.name = "Alpha";
        alpha.original_author = "Ann";
        alpha.resourceType = 1;
        // Alpha gets a real file so the test can check the deletion leaves it on the card.
        alpha.path = writeFile("Books/Alpha.txt", "text\n", "UTF-8").getPath();
        ReaderProviderAdapter.addBook(app, alpha);
        // Beta has no author, so its row falls back to the unknown author text.
        addBook(2, "Beta", 3, null);
        ReaderProviderAdapter.addChapters(app, new ArrayList<Chapter>(Arrays.asList(
                new Chapter(2, 4, "The Fourth", "http://api.vendor.example/files/4.txt"))));
        startServer();

        ListView list = open().findViewById(R.id.my_fictions_list);
        assertEquals("Alpha", text(list, 0, R.id.fiction_name));
        // Resource type 1 is labelled Imported and type 3, as for Beta, Serialized.
        assertEquals("Imported", text(list, 0, R.id.fiction_type));
        assertEquals("Author: Ann", text(list, 0, R.id.fiction_author));
        assertEquals("Serialized", text(list, 1, R.id.fiction_type));
        assertEquals("Author: unknown", text(list, 1, R.id.fiction_author));
        assertEquals("Latest: The Fourth", text(list, 1, R.id.latest_update));

        contextMenu(list, 0, "Delete from list");
        assertEquals(1, list.getAdapter().getCount());
        assertNull(ReaderProviderAdapter.getBook(app, 1));
        // Deleting from the list drops only the provider row; the text file stays.
        assertTrue(new File(alpha.path).exists());
        // The server notice is sent in the background, so the test waits for a /service request;
        // it carries do=delete_download and the deleted book's id.
        idleUntil("the deletion notice", () -> !server.requests("/service").isEmpty());
        StubServer.Request notice = server.requests("/service").get(0);
        assertEquals("delete_download", notice.params.get("do"));
        assertEquals("1", notice.params.get("m_id"));
    }

    @Test
    public void addsAShortcutToTheHomeScreen() {
        addBook(3, "Gamma", 1, "/sdcard/Gamma.txt");
        ListView list = open().findViewById(R.id.my_fictions_list);
        contextMenu(list, 0, "Add shortcut to home screen");
        Intent install = null;
        // Keeps the last shortcut broadcast sent; if none was sent, install stays null and the
        // next line fails with a NullPointerException.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                install = sent;
            }
        }
        assertEquals("Gamma", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.xiaomi.reader.READER", shortcut.getAction());
        // book_id is read as a long extra, so it must have been put as a long for 3 to come back
        // rather than the default 0.
        assertEquals(3, shortcut.getLongExtra("book_id", 0));
        assertEquals("/sdcard/Gamma.txt", shortcut.getStringExtra("book_path"));
    }

    @Test
    public void refreshingChaptersAddsOnlyTheNewOnes() throws Exception {
        addBook(7001, "Harbour", 3, null);
        ReaderProviderAdapter.addChapters(app, new ArrayList<Chapter>(Arrays.asList(
                new Chapter(7001, 1, "Chapter 1 The Harbour", StubServer.FILES + "books/7001/1.txt"),
                new Chapter(7001, 2, "Chapter 2 The Lamp", StubServer.FILES + "books/7001/2.txt"))));
        ReaderUtil.setChapterUpdated(app, "local_last_update");
        startServer();
        Activity local = open();
        ListView list = local.findViewById(R.id.my_fictions_list);
        // The updated marker starts hidden with only the two stored chapters.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.chapter_updated).getVisibility());

        // Each run clicks menu item 0 and waits until run+1 requests have reached /chapters and
        // the progress bar is hidden, so the runs never overlap.
        for (int run = 0; run < 2; run++) {
            final int requests = run + 1;
            shadowOf(local).clickMenuItem(0);
            idleUntil("the chapter update", () -> server.requests("/chapters").size() == requests
                    && local.findViewById(R.id.updating_bar).getVisibility() != View.VISIBLE);
        }
        List<Chapter> chapters = ReaderProviderAdapter.getChapters(app, 7001);
        // Two refreshes leave three chapters, not four: the second added nothing it already had.
        assertEquals(3, chapters.size());
        assertEquals("Chapter 3 The Storm", chapters.get(2).title);
        assertEquals(StubServer.FILES + "books/7001/3.txt", chapters.get(2).remoteUrl);
        // The begin parameter is the index of the newest stored chapter, 2 before the first
        // refresh and 3 after the stub served chapter 3.
        assertEquals("2", server.requests("/chapters").get(0).params.get("begin"));
        assertEquals("3", server.requests("/chapters").get(1).params.get("begin"));
        assertEquals("Latest: Chapter 3 The Storm", text(list, 0, R.id.latest_update));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.chapter_updated).getVisibility());
    }

    @Test
    public void showsADownloadedCoverAndKeepsACopy() throws Exception {
        FictionInfo book = new FictionInfo();
        book.id = 7001;
        book.name = "Harbour";
        book.resourceType = 0;
        book.coverUrl = StubServer.FILES + "covers/7001.png";
        ReaderProviderAdapter.addBook(app, book);
        ReaderUtil.setChapterUpdated(app, "local_last_update");
        startServer();
        ListView list = open().findViewById(R.id.my_fictions_list);
        ImageView cover = list.getChildAt(0).findViewById(R.id.book_cover);
        idleUntil("the cover", () -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 60);
        // While the cover is only shown, no copy exists yet at the book's cover path.
        assertFalse(new File(Helper.getBookCoverUrl(7001)).exists());

        ((android.widget.BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // Rebinding the rows is what writes the copy to the card.
        idleUntil("the copy", () -> new File(Helper.getBookCoverUrl(7001)).exists());
    }
}
