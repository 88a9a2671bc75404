/*
 * Puts the sample book on the card, starts the server and opens the app from its launcher entry.
 * After the first-start import it starts each activity the app asks for in turn, and when none is
 * left it prints the last screen's class and the text of every visible view in its window.
 */
package com.xiaomi.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The start command (see README): launches the app from its launcher entry with the stand-in server
 * up and the sample book of stubs/ on the storage card, follows every activity it starts, and
 * prints the screen it ends on.
 */
public class StartApp extends ReaderTestCase {
    @Test
    public void start() throws Exception {
        File book = new File(sdcard, "Books/sample.txt");
        book.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/sample.txt").toPath(), book.toPath());
        startServer();

        Activity screen = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        waitForImport();
        Intent next;
        // Each activity started here may ask for another; the loop ends when the queue is empty,
        // and screen is then the last one started.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            screen = start(next);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());

    }

    /**
     * An invisible view is skipped along with all of its children. Text views with text are
     * printed in tree order, parents before children, with an indent of two spaces.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
