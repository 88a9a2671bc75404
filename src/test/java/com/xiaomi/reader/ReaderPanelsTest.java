/*
 * Tests the reader's bottom-bar panels on a 200-line book whose lines are each 22 bytes, 4,400
 * bytes in all. Before each test the book is written and registered as id 5. The tests change text
 * size, brightness and night mode, add, list and delete bookmarks, jump to a percentage, and
 * switch between page flipping and scrolling, checking that settings and deletions outlast
 * reopening the reader. draw lays out the reader view and returns its visible lines, so open calls
 * it before any page content is asserted.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.reader.provider.ReaderProviderAdapter;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReaderPanelsTest extends ReaderTestCase {
    private File book;

    @Before
    public void writeBook() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            text.append(String.format("Line %03d of the book.\n", i));
        }
        book = writeFile("Books/long.txt", text.toString(), "UTF-8");
        // Type 1 with a real path matches the extras open passes, so the reader opens this file.
        addBook(5, "long", 1, book.getPath());
    }

    private Activity open() {
        Activity reader = start(new Intent("com.xiaomi.reader.READER").putExtra("book_id", 5L)
                .putExtra("book_type", 1).putExtra("book_path", book.getPath()));
        draw(reader.findViewById(R.id.text_reader));
        return reader;
    }

    /** Opens the bottom bar with the menu key and clicks one of its buttons. */
    private static void panel(Activity reader, int button) {
        if (!reader.findViewById(R.id.bottom_buttons).isShown()) {
            reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        }
        reader.findViewById(button).performClick();
        // Idling lets the panel's posted changes finish before the caller looks up the panel's own
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int switchImage(Activity reader, int id) {
        // The resource the drawable was created from is the easiest way to tell the on and off
        // switch images apart.
        return shadowOf(((ImageView) reader.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void changesTextSizeBrightnessAndNightMode() {
        Activity reader = open();
        ReaderView view = reader.findViewById(R.id.text_reader);
        float size = view.getTextSize();
        panel(reader, R.id.change_text_size);
        reader.findViewById(R.id.text_size_plus).performClick();
        assertTrue(view.getTextSize() > size);

        panel(reader, R.id.screen_brightness);
        float brightness = reader.getWindow().getAttributes().screenBrightness;
        reader.findViewById(R.id.brightness_plus).performClick();
        assertTrue(reader.getWindow().getAttributes().screenBrightness > brightness);
        reader.findViewById(R.id.night_mode_switch).performClick();
        // Night mode paints the text view with the night scenario's background color.
        assertEquals(Scenario.night.textBackground, ((ColorDrawable) view.getBackground()).getColor());
        assertEquals(R.drawable.reader_switch_on, switchImage(reader, R.id.night_mode_switch));
    }

    @Test
    public void addsAndListsABookmark() {
        Activity reader = open();
        panel(reader, R.id.bookmark);
        reader.findViewById(R.id.my_bookmarks).performClick();
        // With no bookmarks the list is not shown; only this toast appears.
        assertEquals("No bookmarks yet", ShadowToast.getTextOfLatestToast());
        panel(reader, R.id.bookmark);
        reader.findViewById(R.id.shortcut_add_bookmark).performClick();
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());

        panel(reader, R.id.bookmark);
        reader.findViewById(R.id.my_bookmarks).performClick();
        ListView marks = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.book_list_view);
        shadowOf(Looper.getMainLooper()).idle();
        TextView sample = marks.getChildAt(0).findViewById(R.id.mark_text);
        assertEquals("Line 000 of the book.", sample.getText().toString());
        // The bookmark is at the very start of the book, so its sample is the first line.
        assertEquals("[0.02%]", ((TextView) marks.getChildAt(0).findViewById(R.id.mark_percent))
                .getText().toString());
    }

    @Test
    public void aBookmarkDeletedInTheReaderStaysDeleted() {
        Activity reader = open();
        panel(reader, R.id.bookmark);
        reader.findViewById(R.id.shortcut_add_bookmark).performClick();
        panel(reader, R.id.bookmark);
        reader.findViewById(R.id.my_bookmarks).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView marks = dialog.findViewById(R.id.book_list_view);
        shadowOf(Looper.getMainLooper()).idle();
        marks.getChildAt(0).findViewById(R.id.mark_delete).performClick();
        // Deleting a bookmark from the list closes the dialog.
        assertFalse(dialog.isShowing());
        leave(reader);

        reader = open();
        panel(reader, R.id.bookmark);
        reader.findViewById(R.id.my_bookmarks).performClick();
        assertEquals("No bookmarks yet", ShadowToast.getTextOfLatestToast());
        // Bookmarks are looked up by the book's path, and none remain in the provider after the
        // reader reopened.
        assertTrue(ReaderProviderAdapter.getBookmarks(app, book.getPath()).isEmpty());
    }

    @Test
    public void jumpsToAPercentageAndRefusesAnInvalidOne() {
        Activity reader = open();
        panel(reader, R.id.jump_to);
        EditText percent = reader.findViewById(R.id.percent_num);
        percent.setText("150");
        reader.findViewById(R.id.reader_jump_confirm).performClick();
        // 150 is outside 0 to 100, so no jump happens and the toast explains the range.
        assertEquals("Enter a percentage from 0 to 100", ShadowToast.getTextOfLatestToast());

        panel(reader, R.id.jump_to);
        percent = reader.findViewById(R.id.percent_num);
        percent.setText("50");
        reader.findViewById(R.id.reader_jump_confirm).performClick();
        assertEquals("Line 100 of the book.", draw(reader.findViewById(R.id.text_reader)).get(0));
    }

    @Test
    public void switchesBetweenPagesAndScrolling() {
        Activity reader = open();
        panel(reader, R.id.setting_mode);
        // Page flipping starts switched on.
        assertEquals(R.drawable.reader_switch_on, switchImage(reader, R.id.change_fliping_setting));
        reader.findViewById(R.id.change_fliping_setting).performClick();
        assertEquals(R.drawable.reader_switch_off, switchImage(reader, R.id.change_fliping_setting));
        // Switching to scrolling keeps the reader at the same first line.
        assertEquals("Line 000 of the book.", draw(reader.findViewById(R.id.text_reader)).get(0));
        leave(reader);

        reader = open();
        panel(reader, R.id.setting_mode);
        // The mode outlives the activity, so it is stored rather than held in the view.
        assertEquals(R.drawable.reader_switch_off, switchImage(reader, R.id.change_fliping_setting));
    }
}
