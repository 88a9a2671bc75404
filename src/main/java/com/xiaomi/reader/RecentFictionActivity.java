/*
 * Shows the recently read books, one row per bookmark that DataManager holds and whose book it can
 * still resolve. Each row has the shared layout of FictionListActivity plus a progress text and a
 * dot bar. onCreate builds the list, the count and the foot tabs, then starts a chapter update
 * when ReaderUtil says one is due; onResume reloads the bookmarks each time the screen shows. A
 * tap clears the book's updated badge and opens the reader at the bookmark's chapter and path.
 */
package com.xiaomi.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.reader.widget.DataManager;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Show the recently read books, the newest first, each with its reading progress.
 */
public class RecentFictionActivity extends FictionListActivity {
    /**
     * Preference key shared by the due check in onCreate and the record written after an update.
     */
    private static final String RECENT_LAST_UPDATE = "recent_last_update";

    /**
     * Created in onCreate and refreshed on each load; loadBooks, getView and the click listener
     * all resolve books through it.
     */
    private DataManager mDataManager;

    /**
     * Backs the adapter directly, so loadBooks clears and refills this same list and then notifies
     * the adapter.
     */
    private final List<Bookmark> mBookmarks = new ArrayList<Bookmark>();

    private TextView recentBooksCount;

    private String recentBooksText;

    public RecentFictionActivity() {
        // Passes this screen's update key and the flag that limits updates to the recent books.
        super(RECENT_LAST_UPDATE, ChaptersUpdateTask.RECENT_BOOKS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDataManager = new DataManager(this, 0);
        ListView bookLists = (ListView) findViewById(R.id.my_fictions_list);
        // mAdapter must be set here, after super.onCreate and before any chapter update can
        // complete.
        mAdapter = new RecentBooksAdapter(this, mBookmarks);
        bookLists.setAdapter(mAdapter);
        bookLists.setOnItemClickListener(new ListItemClickListener());

        ((TextView) findViewById(R.id.my_fictions)).setText(R.string.recent_read_books);
        recentBooksCount = (TextView) findViewById(R.id.my_fictions_count);
        // A format string with one integer argument, which loadBooks fills with the bookmark
        // count.
        recentBooksText = getString(R.string.local_fictions_count);

        iniFictionsActivityFoot((LinearLayout) findViewById(R.id.fictions_activity_foot));

        if (ReaderUtil.chapterUpdateNeeded(this, RECENT_LAST_UPDATE)) {
            updateChaptersOfLianzai();
        }
    }

    @Override
    protected void onResume() {
        // Reading changes the order, so the list is loaded again each time the screen shows.
        loadBooks();
        super.onResume();
    }

    /**
     * Keeps the current bookmarks whose book is still known, newest first.
     */
    private void loadBooks() {
        mDataManager.refresh(this);
        mBookmarks.clear();
        Bookmark bookmark;
        // Reads bookmarks by index until getBookMark returns null; with none stored, the loop
        // never runs and the count shows 0.
        for (int i = 0; (bookmark = mDataManager.getBookMark(i)) != null; i++) {
            // Bookmarks whose book no longer resolves are dropped, so the count and the rows
            // match.
            if (mDataManager.getFictionFromBookMark(bookmark, this) != null) {
                mBookmarks.add(bookmark);
            }
        }
        recentBooksCount.setText(String.format(recentBooksText, mBookmarks.size()));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Set up the tabs at the foot of this activity, with the recent books as the current one.
     */
    void iniFictionsActivityFoot(LinearLayout mFoot) {
        // The recent tab is styled as the current one, with white text and the active icon and
        // background, and it gets no click listener.
        TextView recentRead = (TextView) mFoot.findViewById(R.id.recent_read_books);
        recentRead.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reader_reading_1, 0, 0);
        recentRead.setBackgroundResource(R.drawable.fiction_activity_foot_bg2);
        recentRead.setTextColor(android.graphics.Color.WHITE);
        recentRead.setPadding(0, 7, 0, 0);

        TextView localBooks = (TextView) mFoot.findViewById(R.id.local_books);
        localBooks.setBackgroundResource(R.drawable.reader_activity_foot_selector);
        localBooks.setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.reader_local_books_selector, 0, 0);
        localBooks.setTextColor(android.graphics.Color.GRAY);
        localBooks.setPadding(0, 8, 0, 0);
        localBooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderXShareAdapter.startReaderActivity(RecentFictionActivity.this,
                        "com.xiaomi.reader",
                        "com.xiaomi.reader.ListBooks", false);
            }
        });

        iniCollectionTab(mFoot);
    }

    /**
     * Adapter for the list of recent books.
     */
    class RecentBooksAdapter extends ArrayAdapter<Bookmark> {

        public RecentBooksAdapter(Context context, List<Bookmark> objects) {
            super(context, R.layout.fiction_list_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are read from mBookmarks by position, and the book is resolved again for each
            // row.
            final Bookmark bookmark = mBookmarks.get(position);
            final FictionInfo info = mDataManager.getFictionFromBookMark(bookmark,
                    RecentFictionActivity.this);
            View view = inflateRow(info, convertView, parent,
                    R.layout.fiction_list_item, R.layout.fiction_list_item_2);
            bind(view, position, info);

            double progress = ReaderUtil.getProgress(bookmark);
            ((TextView) view.findViewById(R.id.text_progress)).setText(
                    ParagraphReaderActivity.mFormater.format(progress));
            DotProgressBar dots = (DotProgressBar) view.findViewById(R.id.dot_progress);
            dots.setNums(DotProgressBar.N_POINT_COUNT);
            // The current dot is the progress times the dot count, capped at the last dot: with 10
            // dots, 0.37 gives 3 and 1.0 gives 9 rather than 10.
            dots.setIndexCurrent(Math.min((int) (progress * DotProgressBar.N_POINT_COUNT),
                    DotProgressBar.N_POINT_COUNT - 1));
            return view;
        }
    }

    private class ListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            Bookmark bookmark = mBookmarks.get(position);
            FictionInfo info = mDataManager.getFictionFromBookMark(bookmark,
                    RecentFictionActivity.this);
            // Opening the book clears its updated badge before the reader starts.
            ReaderUtil.removeUpdatedBook(info.id);
            // The reader finds the saved place from the current bookmark of this path.
            Intent intent = new Intent("com.xiaomi.reader.READER");
            intent.putExtra("book_id", info.id);
            intent.putExtra("book_type", info.resourceType);
            // The chapter and the path come from the bookmark, not from the book record.
            intent.putExtra("chapter_index", bookmark.chapterIndex);
            intent.putExtra("book_path", bookmark.path);
            startActivity(intent);
        }
    }
}
