package com.xiaomi.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.reader.util.ReaderImageCacheProvider;
import com.xiaomi.reader.widget.DataManager;
import com.xiaomi.reader.widget.WidgetRefresh;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Show the recently read books, the newest first, each with its reading progress.
 */
public class RecentFictionActivity extends Activity {
    /**
     * Preference key shared by the due check in onCreate and the record written after an update.
     */
    private static final String RECENT_LAST_UPDATE = "recent_last_update";

    private DataManager mDataManager;

    private final List<Bookmark> mBookmarks = new ArrayList<Bookmark>();

    private ArrayAdapter<Bookmark> mAdapter;

    private FictionRows mRows;

    private TextView recentBooksCount;

    private String recentBooksText;

    private ChaptersUpdateTask chapterUpdateTask;

    private Animation moveUp;

    private Animation moveDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_fiction_lists);

        TextView onlineBooks = (TextView) findViewById(R.id.go_to_online_bookstore);
        onlineBooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean finish = getIntent().getBooleanExtra(
                        "online_local_leaf", false);
                ReaderXShareAdapter.startXShareActivity(RecentFictionActivity.this,
                        "com.xiaomi.xshare",
                        "com.xiaomi.xshare.fiction.online",
                        finish, true);
            }
        });

        mRows = new FictionRows(this);
        mDataManager = new DataManager(this, 0);

        ListView bookLists = (ListView) findViewById(R.id.my_fictions_list);
        mAdapter = new RecentBooksAdapter(this, mBookmarks);
        bookLists.setAdapter(mAdapter);
        bookLists.setOnItemClickListener(new ListItemClickListener());

        ((TextView) findViewById(R.id.my_fictions)).setText(R.string.recent_read_books);
        recentBooksCount = (TextView) findViewById(R.id.my_fictions_count);
        recentBooksText = getString(R.string.local_fictions_count);

        iniFictionsActivityFoot((LinearLayout) findViewById(R.id.fictions_activity_foot));

        moveDown = AnimationUtils.loadAnimation(this, R.anim.button_enter_y_top_down);
        moveUp = AnimationUtils.loadAnimation(this, R.anim.button_leave_y_top_up);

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
        for (int i = 0; (bookmark = mDataManager.getBookMark(i)) != null; i++) {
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

        TextView myFavourite = (TextView) mFoot.findViewById(R.id.my_collection);
        myFavourite.setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.reader_favourite_selector, 0, 0);
        myFavourite.setBackgroundResource(R.drawable.reader_activity_foot_selector);
        myFavourite.setTextColor(android.graphics.Color.GRAY);
        myFavourite.setPadding(0, 8, 0, 0);
        myFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderXShareAdapter.startReaderActivity(RecentFictionActivity.this,
                        "com.xiaomi.xshare",
                        "com.xiaomi.xshare.FavouriteBooks", false);
            }
        });
    }

    /**
     * Adapter for the list of recent books.
     */
    class RecentBooksAdapter extends ArrayAdapter<Bookmark> {

        final private LayoutInflater mInflater;

        public RecentBooksAdapter(Context context, List<Bookmark> objects) {
            super(context, R.layout.fiction_list_item, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Bookmark bookmark = mBookmarks.get(position);
            final FictionInfo info = mDataManager.getFictionFromBookMark(bookmark,
                    RecentFictionActivity.this);
            View view;
            // As in the local list, a convertView is reused only when its root id matches the
            // layout this row needs.
            if (info.resourceType == 3) {
                if (convertView == null || convertView.getId() != R.id.fiction_item_id) {
                    view = mInflater.inflate(R.layout.fiction_list_item, parent, false);
                } else {
                    view = convertView;
                }
            } else if (convertView == null || convertView.getId() != R.id.fiction_item_id2) {
                view = mInflater.inflate(R.layout.fiction_list_item_2, parent, false);
            } else {
                view = convertView;
            }
            mRows.bind(view, position, info);

            double progress = ReaderUtil.getProgress(bookmark);
            ((TextView) view.findViewById(R.id.text_progress)).setText(
                    ParagraphReaderActivity.mFormater.format(progress));
            DotProgressBar dots = (DotProgressBar) view.findViewById(R.id.dot_progress);
            dots.setNums(DotProgressBar.N_POINT_COUNT);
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
            ReaderUtil.removeUpdatedBook(info.id);
            // The reader finds the saved place from the current bookmark of this path.
            Intent intent = new Intent("com.xiaomi.reader.READER");
            intent.putExtra("book_id", info.id);
            intent.putExtra("book_type", info.resourceType);
            intent.putExtra("chapter_index", bookmark.chapterIndex);
            intent.putExtra("book_path", bookmark.path);
            startActivity(intent);
        }
    }

    private void updateChaptersOfLianzai() {
        if (chapterUpdateTask == null || chapterUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (!ReaderUtil.isSyncing()) {
                showUpdateBar();
                chapterUpdateTask = new ChaptersUpdateTask(this, new ChapterUpdateCompleteListener() {
                    @Override
                    public void onComplete() {
                        if (!isFinishing()) {
                            mAdapter.notifyDataSetChanged();
                            hideUpdatebar();
                            WidgetRefresh.refreshWidget(RecentFictionActivity.this);
                        }
                        ReaderUtil.setChapterUpdated(RecentFictionActivity.this, RECENT_LAST_UPDATE);
                        chapterUpdateTask = null;
                    }
                });
                chapterUpdateTask.execute(ChaptersUpdateTask.RECENT_BOOKS);
            }
        } else {
            showUpdateBar();
        }
    }

    private void showUpdateBar() {
        View updateBar = findViewById(R.id.updating_bar);
        updateBar.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideUpdatebar();
            }
        });
        updateBar.setVisibility(View.VISIBLE);
        updateBar.startAnimation(moveDown);
    }

    private void hideUpdatebar() {
        View updateBar = findViewById(R.id.updating_bar);
        updateBar.setVisibility(View.INVISIBLE);
        updateBar.startAnimation(moveUp);
    }

    @Override
    protected void onDestroy() {
        if (chapterUpdateTask != null && chapterUpdateTask.getStatus() != AsyncTask.Status.FINISHED) {
            chapterUpdateTask.cancel(false);
        }
        // Leaving the app from a book list backs up the bookmarks and cleans the cover cache.
        if (isFinishing()) {
            new ExitCallBacks(getApplicationContext()).execute();
            ReaderImageCacheProvider.instance().destroy(getApplicationContext());
        }
        super.onDestroy();
    }
}
