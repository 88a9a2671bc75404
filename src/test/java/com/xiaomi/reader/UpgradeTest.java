/*
 * Checks the upgrade check in the local books menu against three servers: one offering a newer
 * version, one offering the current version and none at all. A newer version opens the upgrade
 * screen with its notes. Confirming there downloads the package byte for byte, then shows a
 * failure toast and starts no other activity. The current version gets a dialog, and an
 * unreachable server gets a toast with no dialog showing.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.xiaomi.reader.upgrade.UpgradeActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpgradeTest extends ReaderTestCase {
    /** The server's data with another version on offer. */
    private File dataWithVersion(int version) throws Exception {
        Path source = new File("stubs/data").toPath();
        Path copy = new File("target/stub-data").toPath();
        delete(copy.toFile());
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, copy.resolve(source.relativize(file)));
            }
        }
        Files.write(copy.resolve("reader/version"), String.valueOf(version).getBytes());
        return copy.toFile();
    }

    /** Picks "check for upgrade" in the local books menu. */
    private Activity checkForUpgrade() {
        ReaderUtil.setChapterUpdated(app, "local_last_update");
        Activity local = start(new Intent("com.xiaomi.reader.ListBooks"));
        // Menu item 2 of the local books list starts the upgrade check.
        shadowOf(local).clickMenuItem(2);
        return local;
    }

    @Test
    public void showsTheNotesOfANewerVersionAndRefusesAnUnsignedDownload() throws Exception {
        File data = dataWithVersion(2);
        startServer(data);
        Activity local = checkForUpgrade();
        // peekNextStartedActivity leaves the intent queued, so startNext below still takes it.
        idleUntil("the upgrade screen", () -> shadowOf(local).peekNextStartedActivity() != null);
        Activity upgrade = startNext();
        assertEquals(UpgradeActivity.class, upgrade.getClass());
        assertEquals("Reader 2\n- Bookmarks keep their place after an upgrade.\n- Chapters download faster.\n",
                ((TextView) upgrade.findViewById(R.id.upgrade_log)).getText().toString());

        upgrade.findViewById(R.id.OK).performClick();
        // The download runs in the background, and the screen finishes once it has ended.
        idleUntil("the download", upgrade::isFinishing);
        assertEquals("The upgrade failed", ShadowToast.getTextOfLatestToast());
        // The downloaded file matches the server's package byte for byte, yet the toast reports
        // failure and no further activity is started.
        assertArrayEquals(Files.readAllBytes(new File(data, "reader/Reader-15.apk").toPath()),
                Files.readAllBytes(app.getFileStreamPath("com.xiaomi.reader.apk").toPath()));
        assertEquals(null, shadowOf(upgrade).getNextStartedActivity());
    }

    @Test
    public void saysWhenTheVersionIsCurrent() throws Exception {
        startServer();
        checkForUpgrade();
        idleUntil("the answer", () -> "You have the latest version.".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void saysWhenTheServerCannotBeReached() {
        // No server is started here, so the check cannot connect.
        checkForUpgrade();
        idleUntil("the answer", () -> "Network disconnected".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
