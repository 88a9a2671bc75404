/*
 * Tests the text-file selector started from the local book list, plus one file-tree case. The
 * import test writes three .txt files and one .html file, opens the selector from the list's menu
 * and waits for the background scan. It enters the Books folder and ticks two rows, then imports
 * and waits for the provider to hold them. Last, it checks the rows are marked as uploaded and
 * that the list reloads when resumed. The helpers find rows by their file_name label among the
 * views laid out at the moment, so they see only visible rows.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.filelist.FileInfo;
import com.xiaomi.xshare.common.filelist.HierarchyFileInfo;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class FileImportTest extends ReaderTestCase {
    /** The row showing the name, after the list has been laid out again. */
    private static View row(ListView list, String name) {
        // Idling first lets a pending relayout replace stale child views before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.file_name);
            if (label != null && name.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        // A row scrolled out of view is not a child, so it also ends here.
        throw new AssertionError("no row " + name);
    }

    private static void click(ListView list, String name) {
        View row = row(list, name);
        int position = list.getPositionForView(row);
        // Passing the adapter position and item id makes the list's item-click listener see the
        // same arguments as a real tap.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void importsTheSelectedTextFiles() throws Exception {
        writeFile("Books/first.txt", "first\n", "UTF-8");
        writeFile("Books/second.txt", "second\n", "UTF-8");
        writeFile("Books/third.txt", "third\n", "UTF-8");
        writeFile("Books/notes.html", "notes\n", "UTF-8");

        ReaderUtil.setChapterUpdated(app, "local_last_update");
        Activity local = start(new Intent("com.xiaomi.reader.ListBooks"));
        ListView localList = local.findViewById(R.id.my_fictions_list);
        assertEquals(0, localList.getAdapter().getCount());
        shadowOf(local).clickMenuItem(1);
        // Pausing the list lets comeBack resume it at the end, which is when it reloads its books.
        pause(local);
        Activity selector = startNext();
        ListView list = selector.findViewById(R.id.file_path_list);
        Button importButton = selector.findViewById(R.id.commit_to_import);
        idleUntil("the scan", () -> list.getAdapter().getCount() == 3);
        // Pressing import with nothing ticked must add no books, as the next assertion shows.
        importButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ReaderProviderAdapter.getBooks(app).isEmpty());

        click(list, "Books");
        assertEquals(View.VISIBLE, selector.findViewById(R.id.select_all).getVisibility());
        // The header, the way up, three books and the footer.
        assertEquals(6, list.getAdapter().getCount());
        click(list, "first");
        click(list, "third");
        assertEquals(View.VISIBLE, selector.findViewById(R.id.import_container).getVisibility());
        // The button label counts the ticked rows, two here.
        assertEquals("Import 2 books", importButton.getText().toString());

        importButton.performClick();
        idleUntil("the import", () -> ReaderProviderAdapter.getImportedFictions(app).size() == 2);
        List<FictionInfo> books = ReaderProviderAdapter.getBooks(app);
        assertEquals("first", books.get(0).name);
        // Resource type 1 is what a text file imported from the card gets; FirstStartTest asserts
        // the same.
        assertEquals(1, books.get(0).resourceType);
        assertEquals("third", books.get(1).name);
        idleUntil("the marks", () -> row(list, "first").findViewById(R.id.file_uploaded)
                .getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, row(list, "third").findViewById(R.id.file_uploaded).getVisibility());
        // The untouched file keeps its checkbox and gets no uploaded mark, so only the imported
        // rows change.
        assertEquals(View.VISIBLE, row(list, "second").findViewById(R.id.select_check_box).getVisibility());
        assertEquals(View.GONE, row(list, "second").findViewById(R.id.file_uploaded).getVisibility());

        leave(selector);
        comeBack(local);
        idleUntil("the reloaded list", () -> localList.getAdapter().getCount() == 2);
        assertEquals("2 books", ((TextView) local.findViewById(R.id.my_fictions_count)).getText().toString());
    }

    @Test
    public void offersNoSelectAllWhileTheCardIsBusy() {
        // With the card unmounted the selector shows the sdcard_busy dialog instead of scanning.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Activity selector = start(new Intent(FileSelectorActivity.ACTION));
        String busy = app.getString(R.string.sdcard_busy);
        idleUntil("the busy message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && busy.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(View.GONE, selector.findViewById(R.id.select_all).getVisibility());
        // Restoring the mounted state runs only when the assertions pass, so a failure leaves the
        // card unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void listsNothingInAFolderRemovedSinceItWasOpened() throws Exception {
        File folder = writeFile("Gone/a.txt", "a\n", "UTF-8").getParentFile();
        HierarchyFileInfo info = new HierarchyFileInfo(folder.getPath(), FileInfo.FILE_TYPE.TXT);
        // The count is taken while the folder still holds a.txt.
        assertEquals(1, info.getCount());
        delete(folder);
        // After the folder is deleted, the child list comes back empty rather than throwing.
        assertTrue(info.getSubFileInfos().isEmpty());
    }
}
