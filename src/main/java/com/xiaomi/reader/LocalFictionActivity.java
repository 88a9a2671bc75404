/*
 * Lists the books held in the local reader provider, keeps that list in step with provider
 * changes, and lets the user open, delete or make shortcuts for them. onCreate loads mBooks and
 * hands the same list to LocalBooksAdapter, so later reloads change that list in place and call
 * notifyDataSetChanged rather than building a new adapter. onResume starts a background reload and
 * registers a content observer whose changes start the same reload; onPause unregisters it. A tap
 * works out a readable file path and starts the reader. The context menu drops the book from the
 * provider and optionally from disk, notifies the server, and updates the count label, widget and
 * shortcut.
 */
package com.xiaomi.reader;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.reader.provider.ReaderColumns;
import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.reader.widget.WidgetRefresh;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Show the local fictions: downloaded, imported and serialized fictions.
 */
public class LocalFictionActivity extends FictionListActivity {
    /**
     * Key shared by the superclass constructor and the chapterUpdateNeeded check in onCreate, so
     * both refer to the same last-update entry for this list.
     */
    private static final String LOCAL_LAST_UPDATE = "local_last_update";

    /**
     * Same list object the adapter was built with. Positions from clicks and context menus index
     * straight into it, so it is only ever cleared, filled or trimmed in place and never
     * reassigned after onCreate.
     */
    private List<FictionInfo> mBooks;

    /**
     * Count label next to the title. It is rewritten after each delete and each reload.
     */
    private TextView localBooksCount;

    /**
     * Format string with one integer placeholder, filled with mBooks.size().
     */
    private String localBooksText;

    private LinearLayout mActivityFoot;

    /**
     * Context menu item ids. Only DELETE_FROM_DISK also removes files; CREATE_SHORT_CUT returns
     * before any deletion. They reuse the values 0 to 2 of the options menu ids, which is harmless
     * because the two menus are dispatched to separate callbacks.
     */
    public static final int DELETE_FROM_LIST = 0;

    public static final int DELETE_FROM_DISK = 1;

    public static final int CREATE_SHORT_CUT = 2;

    public LocalFictionActivity() {
        super(LOCAL_LAST_UPDATE, ChaptersUpdateTask.LOCAL_BOOKS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView bookLists = (ListView) findViewById(R.id.my_fictions_list);
        // The first load runs on the UI thread. Later reloads go through RefreshAsyncTask.
        mBooks = ReaderProviderAdapter.getBooks(this);
        mAdapter = new LocalBooksAdapter(this, R.layout.local_fiction_list_item, mBooks);
        bookLists.setAdapter(mAdapter);
        bookLists.setOnItemClickListener(new ListItemClickListener());

        bookLists.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo adapterInfo;
                try {
                    // If the menu info is not adapter info, the menu gets no items.
                    adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                } catch (ClassCastException e) {
                    return;
                }

                menu.add(Menu.NONE, LocalFictionActivity.DELETE_FROM_LIST, Menu.NONE,
                        R.string.delete_files_from_list);
                menu.add(Menu.NONE, LocalFictionActivity.CREATE_SHORT_CUT, Menu.NONE,
                        R.string.add_book_shortcut);

                // A row position equals an index into mBooks because the adapter is backed by that
                // list.
                final int position = adapterInfo.position;
                FictionInfo info = mBooks.get(position);
                // Only downloaded and serialized books have files that can be deleted.
                if (info.resourceType == FictionInfo.FICTION_XHSARE
                        || info.resourceType == FictionInfo.FICTION_LIANZAI) {
                    menu.add(Menu.NONE, LocalFictionActivity.DELETE_FROM_DISK, Menu.NONE,
                            R.string.delete_files_from_disk);
                }
            }
        });

        ((TextView) findViewById(R.id.my_fictions)).setText(R.string.local_books);

        localBooksCount = (TextView) findViewById(R.id.my_fictions_count);
        localBooksText = getString(R.string.local_fictions_count);
        localBooksCount.setText(String.format(localBooksText, mBooks.size()));

        mActivityFoot = (LinearLayout) findViewById(R.id.fictions_activity_foot);
        // Initialize the foot of this activity.
        iniFictionsActivityFoot(mActivityFoot);

        // Pulls new chapters for serialized books when ReaderUtil reports that an update is due
        // for this list's key.
        if (ReaderUtil.chapterUpdateNeeded(this, LOCAL_LAST_UPDATE)) {
            updateChaptersOfLianzai();
        }
    }

    /**
     * Options menu ids. They are separate from the context menu constants above.
     */
    private final int MENU_ID_REFRESH = 0;
    private final int MENU_ID_IMPORT = 1;
    private final int MENU_ID_UPGRADE = 2;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ID_REFRESH, Menu.NONE, R.string.refresh_chapters);
        menu.add(Menu.NONE, MENU_ID_IMPORT, Menu.NONE, R.string.import_local_books);
        menu.add(Menu.NONE, MENU_ID_UPGRADE, Menu.NONE, R.string.check_for_upgrade);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();

        if (menuId == MENU_ID_REFRESH) {
            // Refresh does not return here; after starting the update it falls through to the
            // superclass handler.
            updateChaptersOfLianzai();
        } else if (menuId == MENU_ID_IMPORT) {
            Intent intent = new Intent("com.xiaomi.reader.FileSelector");
            startActivity(intent);
            return true;
        } else if (menuId == MENU_ID_UPGRADE) {
            // Debug builds check the debug update URL; other builds check the release one.
            new VersionCheckTask(this,
                    (ReaderUtil.isDebugBuild()) ? NetworkHelper.URL_READER_UPDATE_DEBUG
                            : NetworkHelper.URL_READER_UPDATE).execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo adapterInfo;

        try {
            adapterInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        // Read before any removal, because the position is used again below to drop the row.
        final FictionInfo info = mBooks.get(adapterInfo.position);

        // Built before the branch because both shortcut creation and the final deleteShortCut call
        // need the same intent.
        Intent intent = Helper.getFictionShortCutIntent(info);
        if (item.getItemId() == CREATE_SHORT_CUT) {
            String coverPath = Helper.getBookCoverUrl(info.id);
            // Uses the cached cover as the shortcut icon when it exists on disk; otherwise it
            // falls back to the app logo.
            if (new File(coverPath).exists()) {

                Bitmap bm = BitmapFactory.decodeFile(coverPath);
                Helper.createShortCut(this, info.name, bm, intent);
            } else {
                Helper.createShortCut(this, info.name, R.drawable.logo, intent);
            }
            return true;
        }

        // Runs for both delete items, since the shortcut item has already returned. Bookmarks are
        // removed by file path, not by book id.
        ReaderProviderAdapter.deleteBookmarks(this, info.path);

        if (item.getItemId() == DELETE_FROM_LIST
                || item.getItemId() == DELETE_FROM_DISK) {
            // The second argument is true for every resource type except the imported one.
            ReaderProviderAdapter.deleteBook(this, info.id,
                    info.resourceType != FictionInfo.FICTION_IMPORTED);
        }
        
        if (item.getItemId() == DELETE_FROM_DISK) {
            // Delete the file from the sdcard.
            if (!TextUtils.isEmpty(info.path)) {
                // Serialized books are handed to BookDeleteTask with the path; other
                // types are removed as a single file.
                if (info.resourceType == FictionInfo.FICTION_LIANZAI) {
                    // A serialized book's files are removed by BookDeleteTask in the background.
                    new BookDeleteTask(this, -1L, info.path).execute();
                } else {
                    File file = new File(info.path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }
        // The server is told about the deletion for both delete items, using the book id.
        ServerNotifyInfo notifyInfo = new ServerNotifyInfo("delete_download", info.id);
        NetworkHelper.notifyServer(notifyInfo, getString(R.string.url_domain),
                "reader", UNIDManager.instance().getUNID());
        // Trims the shared list by position so the adapter and later positions stay aligned, then
        // redraws the list and the count.
        mBooks.remove(adapterInfo.position);
        mAdapter.notifyDataSetChanged();
        localBooksCount = (TextView) findViewById(R.id.my_fictions_count);
        localBooksText = getString(R.string.local_fictions_count);
        localBooksCount.setText(String.format(localBooksText, mBooks.size()));
        // The home widget is refreshed because it may show this book.
        WidgetRefresh.refreshWidget(this);

        // Removes any home-screen shortcut with this name and intent, the same pair that
        // CREATE_SHORT_CUT installs.
        Helper.deleteShortCut(this, info.name, intent);
        return super.onContextItemSelected(item);
    }

    /**
     * Set up the tabs at the foot of this activity.
     */
    void iniFictionsActivityFoot(LinearLayout mFoot) {
        // The recent-read tab gets the unselected look: gray text and a selector background.
        // Tapping it opens RecentBooks.
        TextView recentRead = (TextView) mFoot.findViewById(R.id.recent_read_books);
        recentRead.setBackgroundResource(R.drawable.reader_activity_foot_selector);
        recentRead.setCompoundDrawablesWithIntrinsicBounds(0,
                R.drawable.reader_reading_selector, 0, 0);
        recentRead.setTextColor(android.graphics.Color.GRAY);
        recentRead.setPadding(0, 7, 0, 0);
        recentRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReaderXShareAdapter.startReaderActivity( LocalFictionActivity.this,
                        "com.xiaomi.reader",
                        "com.xiaomi.reader.RecentBooks", false);
            }
        });

        // The local-books tab is the current one, so it gets the highlighted icon, background and
        // white text and no click handler.
        TextView LocalBooks = (TextView) mFoot.findViewById(R.id.local_books);
        LocalBooks
                .setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reader_local_books_1, 0, 0);
        LocalBooks.setBackgroundResource(R.drawable.fiction_activity_foot_bg2);
        LocalBooks.setTextColor(android.graphics.Color.WHITE);
        LocalBooks.setPadding(0, 8, 0, 0);

        // The collection tab is set up by the superclass helper.
        iniCollectionTab(mFoot);
    }

    @Override
    protected void onResume() {
        // Reloads the list so books added or changed while paused (e.g. by an import) show.
        new RefreshAsyncTask().execute();

        // Registered only while resumed and unregistered in onPause; the reload above covers
        // provider changes made while paused.
        getContentResolver().registerContentObserver(
                ReaderColumns.CONTENT_URI_BOOK, true, mObserver);

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so no reloads fire while the activity is
        // paused.
        getContentResolver().unregisterContentObserver(mObserver);
        super.onPause();
    }

    /**
     * Each provider change starts a fresh reload. Overlapping reloads each replace the whole list,
     * so the one that finishes last decides what is shown.
     */
    class FictionObserver extends ContentObserver {
        public FictionObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            new RefreshAsyncTask().execute();
        }
    }

    /**
     * The Handler is created during construction and bound to that thread's looper, so onChange is
     * delivered there.
     */
    private FictionObserver mObserver = new FictionObserver(new Handler());

    /**
     * Adapter for the list of local books.
     */
    class LocalBooksAdapter extends ArrayAdapter<FictionInfo> {

        public LocalBooksAdapter(Context context, int textViewResourceId, List<FictionInfo> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads mBooks directly rather than calling getItem; both name the same list.
            final FictionInfo info = mBooks.get(position);
            if (info == null) {
                throw new IllegalStateException("the FictionInfo list " +
                        "contains null instances.");
            }
            // The superclass picks one of the two row layouts for this book and may reuse
            // convertView.
            View view = inflateRow(info, convertView, parent,
                    R.layout.local_fiction_list_item, R.layout.local_fiction_list_item_2);
            bind(view, position, info);
            return view;
        }
    }

    private class ListItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            FictionInfo fictionInfo = mBooks.get(position);
            String filePath = null;
            int currentChapterIndex = -1;
            // A serialized book has no single file. It opens at its current bookmark or, if there
            // is none, at the first readable chapter.
            if (fictionInfo.resourceType == FictionInfo.FICTION_LIANZAI) {
                Bookmark currentBookmark = ReaderProviderAdapter.getCurrentBookmark(
                        LocalFictionActivity.this, fictionInfo.id);
                if (currentBookmark == null) {
                    // No bookmark yet: open the first readable chapter.
                    ArrayList<Integer> chapterIds = ReaderProviderAdapter.getChapterIds(
                            LocalFictionActivity.this, fictionInfo.id);
                    int chapterCount = chapterIds.size();
                    // Chapters are tried in the order the provider returns them. For example, with
                    // ids [3, 4, 5], where chapter 3 cannot be read and chapter 4 can, filePath
                    // becomes chapter 4's path and the index becomes 4. The index is the chapter
                    // id, not the loop counter.
                    for (int i = 0; i < chapterCount; i++) {
                        Integer chapterId = chapterIds.get(i);
                        String chapterPath = Helper.getBookChapterFilePath(fictionInfo, chapterId);
                        if (NetworkHelper.canRead(chapterPath)) {
                            filePath = chapterPath;
                            currentChapterIndex = chapterId;
                            break;
                        }
                    }
                    // Reached when no chapter could be read, so the index is still -1. A toast is
                    // shown and nothing opens.
                    if (currentChapterIndex == -1
                            || (filePath == null && fictionInfo.resourceType != FictionInfo.FICTION_LIANZAI)) {
                        Toast.makeText(LocalFictionActivity.this,
                                R.string.failed_to_read_file, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    // The bookmark supplies both the chapter to open and its file.
                    currentChapterIndex = currentBookmark.chapterIndex;
                    filePath = currentBookmark.path;
                }
            } else {
                // Other books open their stored path, which may be null.
                filePath = fictionInfo.path;
            }

            if (filePath != null) {
                // Clears the book's updated mark before opening it.
                ReaderUtil.removeUpdatedBook(fictionInfo.id);
                File file = new File(filePath);
                // Missing and empty files are reported only for non-serialized books. Serialized
                // chapter paths go to the reader without these checks.
                if (!file.exists()
                        && fictionInfo.resourceType != FictionInfo.FICTION_LIANZAI) {
                    Toast.makeText(LocalFictionActivity.this,
                            getString(R.string.file_download_corrupt),
                            Toast.LENGTH_SHORT).show();
                } else if (file.length() == 0
                        && fictionInfo.resourceType != FictionInfo.FICTION_LIANZAI) {
                    Toast.makeText(LocalFictionActivity.this,
                            getString(R.string.empty_books),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The reader receives the book id, type, chapter index (-1 for non-serialized
                    // books) and path as extras.
                    Intent lIntent = new Intent("com.xiaomi.reader.READER");
                    lIntent.putExtra("book_id", fictionInfo.id);
                    lIntent.putExtra("book_type", fictionInfo.resourceType);
                    lIntent.putExtra("chapter_index", currentChapterIndex);
                    lIntent.putExtra("book_path", filePath);
                    startActivity(lIntent);
                }
            } else {
                // With no path to open, a broadcast reports the missing path for this book id.
                if (fictionInfo != null) {
                    ReaderXShareAdapter.sendBookPathMissingBroadcast(
                            LocalFictionActivity.this, fictionInfo.id);
                }
            }
        }
    }

    private class RefreshAsyncTask extends AsyncTask<Void, Void, Void> {
        private List<FictionInfo> newBooks;

        RefreshAsyncTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
                // Queries the provider off the UI thread into a private list. mBooks is not
                // touched here.
                newBooks = ReaderProviderAdapter.getBooks(LocalFictionActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skipped while finishing so the views are not updated during teardown.
            if (!isFinishing()) {
                localBooksCount.setText(String.format(localBooksText, newBooks.size()));
                    // Clear plus addAll keeps the same list object that the adapter, clicks and
                    // context menus index into.
                    mBooks.clear();
                mBooks.addAll(newBooks);
                mAdapter.notifyDataSetChanged();
            }
        }

    }
}
