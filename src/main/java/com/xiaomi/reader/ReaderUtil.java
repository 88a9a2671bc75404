/*
 * Holds static helpers for the reader that share no state with each other beyond a few
 * process-wide fields. detectEncode feeds a file's bytes to UniversalDetector and maps the result
 * to a charset this runtime supports, falling back to GBK. getProgress turns a bookmark into a
 * byte-based fraction of the file, and wrapEnglishWord moves a line break back to a word boundary.
 * Other helpers keep an in-memory set of updated book ids, time-stamp chapter refreshes in default
 * shared preferences, check the companion package's version and hold the sync flag that
 * BookAsyncTask sets.
 */
package com.xiaomi.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.Paragraph;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mozilla.universalchardet.UniversalDetector;

public class ReaderUtil {

    public static final String DEBUG_BUILD = "DEBUG";

    private static final int MAX_WORD = 15;
    /**
     * Lives only in memory for the life of the process. Ids added through setBookAsUpdated are
     * lost on restart.
     */
    private static HashSet<Long> mUpdatedBook = new HashSet<Long>();
    /**
     * Lowest version code of the companion package that isCompatible accepts.
     */
    private static int MIN_COMPATIBLE_XSHARE_VERSION_CODE = 182;
    /**
     * 15 * 60 * 1000 = 900000 ms; chapterUpdateNeeded compares elapsed time against this.
     */
    private static final int CHAPTER_UPDATE_THRESHOLD = 15 * 60 * 1000; // 15 minutes
    private static boolean syncDataWithXShare = false;

    private static final Map<String, String> ENCODE_MAPPING = new HashMap<String, String>();
    /**
     * Names of every charset this runtime supports, read once when the class loads.
     */
    private static final Set<String> SUPPORTED_ENCODING = Charset.availableCharsets().keySet();

    static {
        // Consulted only when the detected name is not already in SUPPORTED_ENCODING.
        ENCODE_MAPPING.put("GB18030", "GBK");
    }

    private ReaderUtil() {
    }

    /**
     * Feeds the file to the detector in 1024-byte chunks and returns a charset name that is never
     * null. The stream is closed even when reading throws.
     */
    public static String detectEncode(String filePath) throws IOException {
        UniversalDetector detector = new UniversalDetector(null);
        byte[] buf = new byte[1024];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            int nread;
            // Stops at end of file or as soon as the detector reports it is done, so large files
            // are usually only partly read.
            while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }
            detector.dataEnd();
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        String encoding = detector.getDetectedCharset();
        return postProcess(encoding);
    }

    /**
     * Resolution order: no detection gives GBK; a supported name is returned as is; a mapped name
     * gives its mapping; anything else gives GBK. For example, GB18030 becomes GBK only when the
     * runtime does not list GB18030.
     */
    private static String postProcess(String encode) {
        return encode == null ? "GBK" : SUPPORTED_ENCODING.contains(encode) ?
                encode : ENCODE_MAPPING.containsKey(encode) ? ENCODE_MAPPING.get(encode) : "GBK";
    }

    /**
     * Estimates progress as (bytes before the paragraph + fraction of the paragraph shown ×
     * paragraph bytes) / file length. Example: startBytes 1000, visiableChar 50, message length
     * 200, bytesCount 400, file 10000 bytes gives (1000 + 0.25 × 400) / 10000 = 0.11.
     */
    public static double getProgress(Bookmark bookmark) {
        Helper.checkNull(bookmark, "bookmark");
        Paragraph paragraph = bookmark.markedParagrahp;
        String path = bookmark.path;
        long len = new File(path).length();

        double current = 0;
        // File.length() is 0 for a missing file as well as an empty one, so both give 0.0.
        if (len == 0) {
            current = 0.0;
        } else {
            int paraLength = paragraph.message.length();
            if (paraLength == 0) {
                // avoid dividing by zero for an empty paragraph
                paraLength++;
            }
            current = ((paragraph.startBytes
                    + (bookmark.visiableChar * 1.0 / paraLength) * paragraph.bytesCount) / len);
        }
        return current;
    }

    /**
     * Returns how many characters of the line from start to keep so that an ASCII word is not
     * split. If the line would end inside a word, it backs up to just after the last
     * non-alphanumeric character. Example: "hello world", start 0, lineLength 8: position 8 is
     * 'r', the forward scan counts "rld" (3), the backward scan passes 'o' and 'w' (count 5) and
     * finds the space at 5, returning 6, so "hello " is kept.
     */
    public static int wrapEnglishWord(String message, int start, int end, int lineLength) {
        int pos = start + lineLength;
        int max_word = MAX_WORD;
        // If the proposed break is at or beyond end, the line fits and lineLength is returned
        // unchanged.
        if (pos < end) {
            int count = 0;
            while (pos < end && isLetterOrDigit(message.charAt(pos))) {
                pos++;
                // A word running more than MAX_WORD characters past the break is split where it
                // falls rather than wrapped.
                if (++count > max_word) {
                    return lineLength;
                }
            }

            // Zero means the character at the break is already a separator, so no adjustment is
            // needed.
            if (count == 0) {
                return lineLength;
            }

            // search backwards for a break, sharing the word length budget with the forward scan
            pos = start + lineLength - 1;
            while (pos >= start) {
                if (!isLetterOrDigit(message.charAt(pos))) {
                    // The +1 keeps the separator on the current line.
                    return pos - start + 1;
                }
                pos--;

                if (++count >= max_word) {
                    break;
                }
            }
        }
        return lineLength;
    }

    public static boolean isLetterOrDigit(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9');
    }

    public static void setBookAsUpdated(long id) {
        mUpdatedBook.add(id);
    }

    public static boolean isBookUpdated(long id) {
        return mUpdatedBook.contains(id);
    }

    public static boolean removeUpdatedBook(long id) {
        return mUpdatedBook.remove(id);
    }

    /**
     * A key that was never stored reads as 0, so the first check for any key always returns true.
     */
    public static boolean chapterUpdateNeeded(Context context, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long originTime = sp.getLong(key, 0);
        return System.currentTimeMillis() - originTime > CHAPTER_UPDATE_THRESHOLD;
    }

    public static void setChapterUpdated(Context context, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong(key, System.currentTimeMillis());
        edit.commit();
    }

    public static boolean isDebugBuild() {
        // True for the default channel or for a release channel named exactly "DEBUG".
        return BuildSettings.IsDefaultChannel || DEBUG_BUILD.equals(BuildSettings.ReleaseChannel);
    }

    /**
     * A null package info means not compatible. Only the companion package is version-checked;
     * every other package counts as compatible.
     */
    public static boolean isCompatible(PackageInfo pkgInfo) {
        if (pkgInfo == null) {
            return false;
        }

        if ("com.xiaomi.xshare".equals(pkgInfo.packageName)) {
            return pkgInfo.versionCode >= MIN_COMPATIBLE_XSHARE_VERSION_CODE;
        }
        return true;
    }

    /**
     * A plain static flag. In this code, only BookAsyncTask writes it.
     */
    public static void setSyncing(boolean syncStatus) {
        syncDataWithXShare = syncStatus;
    }

    public static boolean isSyncing() {
        return syncDataWithXShare;
    }
}
