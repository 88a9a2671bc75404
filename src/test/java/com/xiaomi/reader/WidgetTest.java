/*
 * Checks the two home-screen widget sizes. Two books with current bookmarks at different times are
 * stored, an update broadcast fills the widgets, and their first cover slots show the book with
 * the later bookmark, then the earlier one. Tapping a cover opens the reader, which draws the
 * start of that book.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.reader.widget.Widget_2x4;
import com.xiaomi.reader.widget.Widget_4x4;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.Paragraph;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends ReaderTestCase {
    /**
     * A one-line book with its current bookmark at the start; time is what orders the books in the
     * widgets.
     */
    private void read(long id, String name, long time) throws Exception {
        File book = writeFile("Books/" + name + ".txt", name + " begins here.\n", "UTF-8");
        addBook(id, name, 1, book.getPath());
        ReaderProviderAdapter.addCurrentBookmark(app, new Bookmark(-1, book.getPath(),
                new Paragraph(0, 20, name + " begins here."), 0, time, id, -1));
    }

    private static String name(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheRecentBooksAndOpensOneWhenTapped() throws Exception {
        read(1, "Older", 1000);
        read(2, "Newer", 2000);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int small = widgets.createWidget(Widget_2x4.class, R.layout.widget_2x4);
        int large = widgets.createWidget(Widget_4x4.class, R.layout.widget_4x4);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        // The update is handled on the main looper, so the views are filled only after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        View view = widgets.getViewFor(small);
        // Newer has the later bookmark, 2000 against 1000, so it takes slot 0_0 and Older takes
        // 0_1.
        assertEquals("Newer", name(view, R.id.cover_name_0_0));
        assertEquals("Older", name(view, R.id.cover_name_0_1));
        assertEquals("Newer", name(widgets.getViewFor(large), R.id.cover_name_0_0));

        // The tap reaches the app through the main looper, which the idle below runs before the
        // reader intent is read.
        view.findViewById(R.id.book_default_cover_0_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity reader = startNext();
        assertEquals("Older begins here.", draw(reader.findViewById(R.id.text_reader)).get(0));
    }
}
