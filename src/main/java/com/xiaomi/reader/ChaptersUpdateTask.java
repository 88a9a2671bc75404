/*
 * Fetches new chapters for serialized (LIANZAI) books on a worker thread. params[0] chooses which
 * books to check: all stored LIANZAI books, or those behind the most recent bookmarks. For each
 * book, it asks the server for chapters after the latest stored index, parses the JSON, stores any
 * new chapters and marks the book as updated. The optional listener is called on the UI thread
 * when the task ends.
 */
package com.xiaomi.reader;

import android.content.Context;
import android.os.AsyncTask;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.common.reader.JSONToBookChapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChaptersUpdateTask extends
        AsyncTask<Integer, Void, Void> {

    /**
     * Appends to a base URL that must end with a query key. For example, base B, id 42 and index 7
     * give "B=42&begin=7".
     */
    private static final String URL_WRAP_BEGIN = "%s=%d&begin=%d";

    private final String mBaseUrl;
    private Context mContext;

    /**
     * AUTO and LOCAL_BOOKS take the same path. Any other value makes the task end without any
     * network access.
     */
    public final static int AUTO = 0x0000;
    public final static int RECENT_BOOKS = 0x0001;
    public final static int LOCAL_BOOKS = 0x0002;

    private final ChapterUpdateCompleteListener completeListener;

    public ChaptersUpdateTask(Context context, ChapterUpdateCompleteListener c) {
        mContext = context;
        mBaseUrl = mContext.getString(R.string.url_get_chapters);
		completeListener = c;
    }

    public ChaptersUpdateTask(Context context) {
        this(context, null);
    }

    @Override
    protected Void doInBackground(Integer... params) {
        // Callers must pass at least the flag. An empty argument list throws here.
        int updateFlag = params[0];

        final List<FictionInfo> fictions = new ArrayList<FictionInfo>();
        switch (updateFlag) {
            case AUTO:
            case LOCAL_BOOKS: {
                fictions.addAll(ReaderProviderAdapter.getLianzaiBooks(mContext));
                break;
            }

            case RECENT_BOOKS: {
                // Checks the 15 most recent bookmarks by default. A second parameter overrides
                // that count.
                int NUM = 15;
                if (params.length > 1) {
                    NUM = params[1];
                }
                for (Bookmark mark : ReaderProviderAdapter
                        .getCurrentBookmarks(mContext, NUM)) {
                    // Bookmarks with bookId -1 have no stored book behind them, so they are
                    // skipped.
                    if (mark.bookId != -1) {
                        FictionInfo fiction = ReaderProviderAdapter
                                .getBook(mContext,
                                        mark.bookId);
                        // Avoids getting info of non-lianzai books, which means
                        // chapters of these books are probably impossible to be
                        // updated.
                        if (fiction != null
                                && fiction.resourceType == FictionInfo.FICTION_LIANZAI) {
                            fictions.add(fiction);
                        }
                    }
                }
                break;
            }

            default:
                return null;
        }
        for (final FictionInfo fiction : fictions) {
            final Chapter latestChapter = ReaderProviderAdapter
                    .getLatestChapter(mContext, fiction.id);
            // Asks for chapters from the latest stored index. A book with no stored chapters
            // starts at 0.
            final String url = wrapUrlWithBegin(
                    mBaseUrl,
                    fiction.id,
                    latestChapter == null ? 0
                            : latestChapter.chapterIndex);
            final ArrayList<Chapter> chapters = new ArrayList<Chapter>();
            final JSONToBookChapter result = new JSONToBookChapter(
                    fiction.id);
            // Up to three attempts per book, and any exception counts as a failed attempt. After
            // three failures the book is skipped without an error.
            int tryTimes = 0;
            do {
                try {
                    // Clears the list so chapters parsed during a failed attempt are not stored
                    // twice.
                    chapters.clear();
                    final JSONObject newJson = NetworkHelper
                            .getJSONObjectFromURL(
                                    url,
                                    UNIDManager.instance()
                                            .getUNID());
                    if (newJson != null)
                        result.execute(newJson, chapters,
                                false);
                    // A null response or an empty parse still counts as success. The loop exits
                    // without storing anything or marking the book.
                    if (chapters.size() > 0) {
                        ReaderProviderAdapter.addChapters(
                                mContext,
                                chapters);
                        ReaderUtil.setBookAsUpdated(fiction.id);
                    }
                    break;
                } catch (final Exception e) {
                    tryTimes++;
                }
            } while (tryTimes < 3);
            try {
                // Short pause between books. An interrupt only cuts the pause short and does not
                // stop the loop.
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        return null;
    }

    private static String wrapUrlWithBegin(String url, long bookId,
            int chapterIndex) {
        return String.format(URL_WRAP_BEGIN,
                url, bookId, chapterIndex);
    }
    
    @Override
    protected void onPostExecute(Void result) {
        // The listener is optional; the one-argument constructor passes null.
        if (completeListener != null)
            completeListener.onComplete();
        super.onPostExecute(result);
    }
}
