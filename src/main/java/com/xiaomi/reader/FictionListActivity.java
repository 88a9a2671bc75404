/*
 * Base activity for the book list screens: a subclass passes its preference key and update flag,
 * sets mAdapter, and calls inflateRow and then bind from its adapter's getView. onCreate must run
 * first, since it loads the row labels, the cover provider and the bar animations those calls use.
 * updateChaptersOfLianzai starts a ChaptersUpdateTask over the books picked by the flag and shows
 * the updating bar while it runs. On completion it refreshes the list and the widget and records
 * the update time under the key. onDestroy cancels a running update and, when the activity is
 * finishing, starts the exit backup and cleans the cover cache.
 */
package com.xiaomi.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.reader.util.ReaderBufferedImageProvider;
import com.xiaomi.reader.util.ReaderImageCacheProvider;
import com.xiaomi.reader.widget.WidgetRefresh;
import com.xiaomi.xshare.common.BufferedImageProvider;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.ImageViewHolder;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;

/**
 * What the local and the recent book lists share: the screen with its online-bookstore button,
 * the book rows, the chapter update with its bar, and the backup when the user leaves.
 */
abstract class FictionListActivity extends Activity {
    /**
     * Preference key that records the last chapter update of this list.
     */
    private final String mLastUpdateKey;

    /**
     * The books the chapter update covers, one of the ChaptersUpdateTask flags.
     */
    private final int mUpdateFlag;

    /**
     * Set by the subclass in its onCreate; the update completion calls notifyDataSetChanged on it,
     * so it must exist before an update finishes.
     */
    ArrayAdapter<?> mAdapter;

    /**
     * Loads remote covers into row image views; it is created in onCreate with the "book_covers"
     * cache folder.
     */
    private BufferedImageProvider mBookCoverImageProvider;

    /**
     * Type labels shown in each row, read from resources once in onCreate rather than on every
     * bind.
     */
    private String mImportedBookName;

    private String mDownloadedBookName;

    private String mLianZaiBookName;

    /**
     * The running update, or null when none has started or the last one completed; it is kept so a
     * second request does not start a parallel task.
     */
    private ChaptersUpdateTask chapterUpdateTask;

    /**
     * moveUp plays when the bar hides, moveDown when it shows.
     */
    private Animation moveUp;

    private Animation moveDown;

    /**
     * Package-private, so only subclasses in this package can supply the key and the flag.
     */
    FictionListActivity(String lastUpdateKey, int updateFlag) {
        mLastUpdateKey = lastUpdateKey;
        mUpdateFlag = updateFlag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout must hold the list, the count, the foot tabs and the updating bar, which
        // subclasses and the update code look up by id.
        setContentView(R.layout.local_fiction_lists);

        TextView onlineBooks = (TextView) findViewById(R.id.go_to_online_bookstore);
        onlineBooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "online_local_leaf" extra is passed through as the finish flag.
                boolean finish = getIntent().getBooleanExtra(
                        "online_local_leaf", false);
                ReaderXShareAdapter.startXShareActivity(FictionListActivity.this,
                        "com.xiaomi.xshare",
                        "com.xiaomi.xshare.fiction.online",
                        finish, true);
            }
        });

        mBookCoverImageProvider = new ReaderBufferedImageProvider(this, 0, "book_covers", false);
        mImportedBookName = getString(R.string.book_name_imported);
        mLianZaiBookName = getString(R.string.book_name_lianzai);
        mDownloadedBookName = getString(R.string.book_name_allinone);

        // Loaded once and reused for every show and hide of the update bar.
        moveDown = AnimationUtils.loadAnimation(FictionListActivity.this,
                R.anim.button_enter_y_top_down);
        moveUp = AnimationUtils.loadAnimation(FictionListActivity.this,
                R.anim.button_leave_y_top_up);
    }

    /**
     * Set up the "my collection" tab at the foot of the list.
     */
    void iniCollectionTab(LinearLayout mFoot) {
        // Styled as an inactive tab, with gray text and the selector background, and it opens the
        // favourites screen on click.
        TextView myFavourite = (TextView) mFoot.findViewById(R.id.my_collection);
        myFavourite.setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.reader_favourite_selector, 0, 0);
        myFavourite.setBackgroundResource(R.drawable.reader_activity_foot_selector);
        myFavourite.setTextColor(android.graphics.Color.GRAY);
        myFavourite.setPadding(0, 8, 0, 0);
        myFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderXShareAdapter.startReaderActivity(FictionListActivity.this,
                        "com.xiaomi.xshare",
                        "com.xiaomi.xshare.FavouriteBooks", false);
            }
        });
    }

    /**
     * Returns the row for the book: serialized books use one layout, the others the second.
     */
    View inflateRow(FictionInfo info, View convertView, ViewGroup parent, int serialLayout,
            int otherLayout) {
        View view;
        // ListView recycles rows without knowing about two layouts, so a convertView is reused
        // only when its root id matches the layout this row needs; otherwise a fresh row is
        // inflated.
        if (info.resourceType == FictionInfo.FICTION_LIANZAI) {
            // The root of serialLayout must carry fiction_item_id and the root of otherLayout
            // fiction_item_id2; with any other ids, every row is inflated anew.
            if (convertView == null || convertView.getId() != R.id.fiction_item_id) {
                view = getLayoutInflater().inflate(serialLayout, parent, false);
            } else {
                view = convertView;
            }
        } else if (convertView == null || convertView.getId() != R.id.fiction_item_id2) {
            view = getLayoutInflater().inflate(otherLayout, parent, false);
        } else {
            view = convertView;
        }
        return view;
    }

    /**
     * Fills the row with the book's background, cover, name, type and author, and for a serialized
     * book its latest chapter and updated badge.
     */
    void bind(View view, int position, FictionInfo info) {
        // Alternate the item's background color.
        if ((position & 1) > 0) {
            // Odd positions get bg1 and even ones bg2, so position 3 is bg1 and position 4 is bg2.
            view.setBackgroundResource(R.color.fiction_list_bg1);
        } else {
            view.setBackgroundResource(R.color.fiction_list_bg2);
        }

        setBookCover(view, position, info);

        // Set book name.
        TextView fictionName = (TextView) view.findViewById(R.id.fiction_name);
        fictionName.setText(info.name);

        // Set book type.
        TextView fictionType = (TextView) view.findViewById(R.id.fiction_type);
        if (info.resourceType == FictionInfo.FICTION_IMPORTED) {
            fictionType.setText(mImportedBookName);
        } else if (info.resourceType == FictionInfo.FICTION_XHSARE) {
            fictionType.setText(mDownloadedBookName);
        } else if (info.resourceType == FictionInfo.FICTION_LIANZAI) {
            fictionType.setText(mLianZaiBookName);
        }

        // Set book author.
        TextView originalAuthor = (TextView) view.findViewById(R.id.fiction_author);

        String authorName;
        if (TextUtils.isEmpty(info.original_author)) {
            authorName = getResources().getString(R.string.fiction_no_original_author);
        } else {
            authorName = info.original_author;
        }
        // book_writer is a format string whose argument is either the author or the no-author
        // placeholder.
        String fictionAuthor = getString(R.string.book_writer, authorName);
        originalAuthor.setText(fictionAuthor);

        // Only serialized books show the latest chapter title (empty when none is stored) and
        // the updated badge; INVISIBLE keeps the badge's space in the row.
        if (info.resourceType == FictionInfo.FICTION_LIANZAI) {
            TextView latestUpdate = (TextView) view.findViewById(R.id.latest_update);
            // Queried on every bind, so the latest stored chapter is read each time the row is
            // drawn.
            Chapter chapter = ReaderProviderAdapter.getLatestChapter(
                    FictionListActivity.this, info.id);
            latestUpdate.setText(getString(R.string.latest_update_chapters,
                    (chapter == null) ? "" : chapter.title));

            TextView chapterUpdate = (TextView) view.findViewById(R.id.chapter_updated);
            // The badge shows while the book is in ReaderUtil's updated set; opening the book from
            // the recent list removes it.
            if (ReaderUtil.isBookUpdated(info.id)) {
                chapterUpdate.setVisibility(View.VISIBLE);
            } else {
                chapterUpdate.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Set covers for specified list item.
     * 
     * @param listViewItem {@link ListView} Item.
     * @param pos Position of the list item.
     * @param fictionInfo The corresponding fiction information.
     */
    private void setBookCover(View listViewItem, int pos, FictionInfo fictionInfo) {
        ImageView view = (ImageView) listViewItem.findViewById(R.id.book_cover);
        TextView bookName = (TextView) listViewItem.findViewById(R.id.cover_name);
        // Reset to the default cover first so a recycled row never keeps the previous book's image
        // while loading.
        view.setImageResource(R.drawable.cover);
        try {
            // The path is derived from the book id, so a cover saved by the move below is found on
            // disk in later binds.
            String coverPath = Helper.getBookCoverUrl(fictionInfo.id);
            // A cover already on disk wins over the remote URL; it is scaled to the cover
            // dimensions and the full-size bitmap is recycled once a scaled copy exists.
            if (new File(coverPath).exists()) {
                // If the file cannot be decoded, decodeFile gives null and createScaledBitmap
                // throws; the catch below then leaves the default cover with the name shown.
                Bitmap bitmap = BitmapFactory.decodeFile(coverPath);
                Bitmap smallBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        getResources().getDimensionPixelSize(R.dimen.reader_cover_width),
                        getResources().getDimensionPixelSize(R.dimen.reader_cover_height), true);
                // createScaledBitmap can return the same bitmap when the sizes already match, so
                // it is recycled only when a separate copy was made.
                if (smallBitmap != bitmap) {
                    bitmap.recycle();
                }
                view.setImageBitmap(smallBitmap);
                bookName.setVisibility(View.GONE);
                return;
            }
            if (!TextUtils.isEmpty(fictionInfo.coverUrl)) {
                // The remote cover is loaded through the image provider, then moved into the cover
                // root as id plus ".jpg".
                mBookCoverImageProvider.setImage(view,
                        new ImageViewHolder(pos, fictionInfo.name, fictionInfo.coverUrl), null);

                // The moved file is named after the book id, the same id Helper.getBookCoverUrl
                // takes above.
                ReaderImageCacheProvider.instance().moveFictionCover(fictionInfo.coverUrl,
                        Helper.getBookCoverRoot(), fictionInfo.id + ".jpg");
                bookName.setVisibility(View.GONE);
                return;
            }
        } catch (Exception e) { 
            // Use the default image.
        }
        // Any failure, such as an unreadable file, and the case with no cover URL both end here:
        // the default cover stays and the book name is drawn over it.
        bookName.setVisibility(View.VISIBLE);
        bookName.setText(fictionInfo.name);
    }

    /**
     * Starts the chapter update or shows its bar again; the task gets mUpdateFlag, which chooses
     * the books it refreshes.
     */
    void updateChaptersOfLianzai() {
        // Only one chapter update runs at a time; while one is running, the bar is shown again
        // instead of starting another. While syncing, nothing starts and no bar appears.
        if (chapterUpdateTask == null || chapterUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (!ReaderUtil.isSyncing()) {
                showUpdateBar();
                chapterUpdateTask = new ChaptersUpdateTask(this, new ChapterUpdateCompleteListener() {
                    @Override
                    public void onComplete() {
                        // The list, the bar and the widget are refreshed only while the activity
                        // is not finishing.
                        if (!isFinishing()) {
                            mAdapter.notifyDataSetChanged();
                            hideUpdatebar();
                            WidgetRefresh.refreshWidget(FictionListActivity.this);
                        }
                        // The update time is recorded even when the activity is finishing, so the
                        // next onCreate check sees it.
                        ReaderUtil.setChapterUpdated(FictionListActivity.this, mLastUpdateKey);
                        // Clearing the field lets the next call start a new task at once, without
                        // checking the old task's status.
                        chapterUpdateTask = null;
                    }
                });
                chapterUpdateTask.execute(mUpdateFlag);
            }
        } else {
            showUpdateBar();
        }
    }

    private void showUpdateBar() {
        View updateBar = findViewById(R.id.updating_bar);

        View close = updateBar.findViewById(R.id.close);
        // The close listener is set again on each show; it only hides the bar and does not cancel
        // the task.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideUpdatebar();
            }
        });

        // Made visible before the enter animation starts so the animation is drawn.
        updateBar.setVisibility(View.VISIBLE);
        updateBar.startAnimation(moveDown);
    }

    private void hideUpdatebar() {
        // Looked up by id on each call, so the bar must be in the layout set in onCreate.
        View updateBar = findViewById(R.id.updating_bar);
        // INVISIBLE rather than GONE keeps the bar's space, and the parent still draws the leave
        // animation, because a child with a running animation is drawn even while invisible.
        updateBar.setVisibility(View.INVISIBLE);
        updateBar.startAnimation(moveUp);
    }

    @Override
    protected void onDestroy() {
        // cancel(false) does not interrupt a background step already in progress.
        if (chapterUpdateTask != null && chapterUpdateTask.getStatus() != AsyncTask.Status.FINISHED) {
            chapterUpdateTask.cancel(false);
        }
        // Leaving the app from a book list backs up the bookmarks and cleans the cover cache.
        if (isFinishing()) {
            // Given the application context, which outlives this destroyed activity while the
            // backup task runs.
            new ExitCallBacks(getApplicationContext()).execute();
            ReaderImageCacheProvider.instance().destroy(getApplicationContext());
        }
        super.onDestroy();
    }
}
