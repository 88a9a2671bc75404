/*
 * Checks that leaving the first screen after launch deletes an old cover file in
 * TEMP_DIRECTORY/book_covers while keeping a fresh one. The old file is backdated by four days,
 * which is 345,600,000 ms.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.xiaomi.xshare.common.Helper;

import java.io.File;

import org.junit.Test;

public class CoverCacheTest extends ReaderTestCase {
    @Test
    public void cleansOldUnusedCoversWhenLeaving() throws Exception {
        File covers = new File(Helper.TEMP_DIRECTORY, "book_covers");
        File old = cacheFile(covers, "old-cover");
        File fresh = cacheFile(covers, "fresh-cover");
        // The fresh file keeps its creation time, so only the backdated one is past the age
        // cutoff.
        old.setLastModified(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);

        launch();
        Activity recent = startNext();
        leave(recent);
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    private static File cacheFile(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // createNewFile returns false for a leftover file, so a stale cache from elsewhere fails
        // the setup instead of passing silently.
        assertTrue(file.createNewFile());
        return file;
    }
}
