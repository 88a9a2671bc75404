/*
 * Robolectric tests of how the local book list's bookstore and collection buttons depend on a
 * separately installed companion app, chosen by the companion's version. With no companion, a
 * dialog offers a download, and confirming it saves the APK in the app's private files and starts
 * a package-installer view intent. With version 182 the buttons start the companion's own actions.
 * With 181 a dialog asks for a newer one and nothing starts, so 182 is the lowest accepted version
 * these tests show.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.XShare;

public class CompanionTest extends ReaderTestCase {
    private Activity openLocalBooks() {
        // Stamps the local_last_update key before the list starts, the same setup the other list
        // tests use before opening ListBooks.
        ReaderUtil.setChapterUpdated(app, "local_last_update");
        return start(new Intent("com.xiaomi.reader.ListBooks"));
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void offersToInstallAMissingCompanion() throws Exception {
        startServer();
        Activity local = openLocalBooks();
        local.findViewById(R.id.go_to_online_bookstore).performClick();
        assertEquals("This needs the bookstore app. Download it now?", message());
        // Confirming the dialog is what starts the download; cancelling would start nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The download finishes off the main thread, so the test idles until an activity has been
        // started; peek leaves it queued for the next line to take.
        idleUntil("the installer", () -> shadowOf(local).peekNextStartedActivity() != null);
        Intent install = shadowOf(local).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download lands under the name xshare.apk in the app's files directory, and the
        // installer intent must point at that same path.
        File apk = app.getFileStreamPath("xshare.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        // Byte-for-byte comparison proves the whole file served by the stub server was written,
        // not just a truncated part.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/update/xShare-15.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void handsOverToACompatibleCompanion() {
        XShare.install(app, 182);
        Activity local = openLocalBooks();
        local.findViewById(R.id.go_to_online_bookstore).performClick();
        assertEquals("com.xiaomi.xshare.fiction.online", shadowOf(local).getNextStartedActivity().getAction());
        local.findViewById(R.id.my_collection).performClick();
        assertEquals("com.xiaomi.xshare.FavouriteBooks", shadowOf(local).getNextStartedActivity().getAction());
    }

    @Test
    public void asksForANewerCompanion() {
        XShare.install(app, 181);
        Activity local = openLocalBooks();
        local.findViewById(R.id.go_to_online_bookstore).performClick();
        assertEquals("A newer version of the bookstore app is needed. Download it now?", message());
        // A null next activity means the too-old companion was never launched in place of the
        // dialog.
        assertEquals(null, shadowOf(local).getNextStartedActivity());
    }
}
