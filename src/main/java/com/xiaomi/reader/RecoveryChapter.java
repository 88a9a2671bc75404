/*
 * Works out, for one book chapter, whether its file is usable and which nearby chapters are on
 * disk. The constructor resolves the chapter path from the provider when none is given, records
 * whether that file exists, is non-empty and passes NetworkHelper.canRead, and keeps its parent
 * directory as the book directory. getRecentChapter runs scanChapter, which matches the provider's
 * chapter list against the directory listing to find the previous and next chapters present, and
 * returns the previous one when both exist. getPrevChapter, getNextChapter and
 * getRecentChapterPath report nothing until getRecentChapter has run.
 */
package com.xiaomi.reader;

import android.content.Context;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;
import java.util.ArrayList;

public class RecoveryChapter {
    private final Context mContext;
    private long mBookId;
    private int mCurrentChapterIndex;
    private boolean mIsCurrentChapterExist;
    private int mPrevChapterIndex;
    private int mNextChapterIndex;
    private String mPrevChapterPath;
    private String mNextChapterPath;
    private File mBookDirectory;

    public RecoveryChapter(Context context, long bookId, int chapterIndex, String path) {
        mContext = context;
        mBookId = bookId;
        mCurrentChapterIndex = chapterIndex;

        // -1 means no neighbour has been found; the getters return null while an index stays
        // negative.
        mNextChapterIndex = -1;
        mPrevChapterIndex = -1;

        // With no path given, the path comes from the book record and the chapter index through
        // Helper.getBookChapterFilePath.
        if (path == null) {
            path = getChapterPathFromId(bookId, chapterIndex);
        }

        mIsCurrentChapterExist = checkChapter(path);
        // The book directory is the parent of the current chapter's path, whether or not that
        // chapter file exists.
        mBookDirectory = getBookDirectory(path);
    }

    /**
     * The lookup always uses mBookId; the id argument is not read.
     */
    private String getChapterPathFromId(long id, int chapterIndex) {
        FictionInfo fictionInfo = ReaderProviderAdapter.getBook(mContext, mBookId);
        return Helper.getBookChapterFilePath(fictionInfo, chapterIndex);
    }

    private File getBookDirectory(String path) {
        if (path == null) {
            return null;
        } else {
            File newFile = new File(path);
            return new File(newFile.getParent());
        }
    }

    private boolean checkChapter(String path) {
        if (path == null) {
            return false;
        } else {
            File newFile = new File(path);
            // All three must hold: the file exists, it has at least one byte and
            // NetworkHelper.canRead accepts the path.
            return (newFile.exists()) && (newFile.length() != 0)
                    && (NetworkHelper.canRead(path));
        }
    }

    /**
     * Matches by exact string equality against each listed file's absolute path, so the path must
     * be in the same absolute form.
     */
    private boolean checkChapter(String path, File[] chaptersPath) {
        if (path != null) {
            for (File empty : chaptersPath) {
                if (path.equals(empty.getAbsolutePath())) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public boolean isCurrentChapterExist() {
        return mIsCurrentChapterExist;
    }

    public int getCurrentChapterIndex() {
        return mCurrentChapterIndex;
    }

    public boolean isBookExistInDisk() {
        return (mBookDirectory != null) && (mBookDirectory.isDirectory());
    }

    /**
     * True only when the book directory exists and lists at least one entry of any kind.
     */
    public boolean isBookHasChapterInDisk() {
        if (isBookExistInDisk()) {
            File[] chapterFiles = mBookDirectory.listFiles();
            if (chapterFiles.length > 0) {
                return true;
            }
        }
        return false;
    }

    public Chapter getPrevChapter() {
        return mPrevChapterIndex >= 0 ? new Chapter(mBookId, mPrevChapterIndex, null, null) : null;
    }

    public Chapter getNextChapter() {
        return mNextChapterIndex >= 0 ? new Chapter(mBookId, mNextChapterIndex, null, null) : null;
    }

    public String getRecentChapterPath() {
        return mPrevChapterPath != null ? mPrevChapterPath : mNextChapterPath;
    }

    /**
     * Walks the provider's chapters in list order. It keeps overwriting the previous match while
     * indices are below the current one and stops at the first match above it, so with ascending
     * indices it finds the nearest chapter on each side that is present on disk.
     */
    private void scanChapter() {
        if (isBookHasChapterInDisk()) {
            ArrayList<Chapter> chapters = ReaderProviderAdapter.getChapters(mContext, mBookId);
            if ((chapters != null) && (chapters.size() != 0)) {
                File[] chaptersPath = mBookDirectory.listFiles();
                for (Chapter chapter : chapters) {
                    String chapterPath = getChapterPathFromId(mBookId, chapter.chapterIndex);
                    if (checkChapter(chapterPath, chaptersPath)) {
                        if (chapter.chapterIndex < mCurrentChapterIndex) {
                            mPrevChapterIndex = chapter.chapterIndex;
                            mPrevChapterPath = chapterPath;
                        } else if (chapter.chapterIndex > mCurrentChapterIndex) {
                            mNextChapterIndex = chapter.chapterIndex;
                            mNextChapterPath = chapterPath;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The previous chapter is preferred. The next one is returned only when no earlier chapter is
     * on disk, and null when neither is.
     */
    public Chapter getRecentChapter() {
        scanChapter();

        Chapter chapter = getPrevChapter();
        if (chapter == null) {
            chapter = getNextChapter();
            if (chapter != null) {
                return chapter;
            } else {
                return null;
            }
        }
        return chapter;
    }
}
