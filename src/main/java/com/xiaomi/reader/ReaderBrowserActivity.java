/*
 * Acts as a launcher screen that prepares app-wide services and then hands off at once to the
 * recent-books screen, finishing itself without showing any UI. On creation it sets up the image
 * cache, the version record and the UNID, and registers a crash handler on non-default channels.
 * It schedules an update check, runs one-time work for a fresh install, and starts a one-time
 * import of books from the SD card. On a fresh install with the companion package present,
 * BookAsyncTask copies its full and serialized books and their chapters in the background,
 * flagging ReaderUtil as syncing while it runs.
 */
package com.xiaomi.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.xiaomi.common.BasicRefreshScheduler;
import com.xiaomi.common.ExceptionHandler;
import com.xiaomi.reader.upgrade.ReaderRefreshScheduler;
import com.xiaomi.reader.upgrade.VersionManager;
import com.xiaomi.reader.util.ReaderImageCacheProvider;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.util.ArrayList;

/**
 * This class is entry of mi-reader components.
 */
public class ReaderBrowserActivity extends Activity {
    /**
     * Preference key for the SD-card import. importFictionFromSDCard writes FICTION_IMPORTING
     * under it; no code in this file ever writes FICTION_IMPORTED.
     */
    public static final String FICTION_IMPORT = "imported";
    public static final int FICTION_IMPORTING = 1;
    public static final int FICTION_IMPORTED = 2;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Initialisation must finish before the hand-off below, because this activity calls
        // finish() right after starting the next screen and never runs again in this launch.
        initApplication();

        Intent intent = new Intent("com.xiaomi.reader.RecentBooks");
        startActivity(intent);
        finish();
    }

    private void initApplication() {
        ReaderImageCacheProvider.instance().initialize();
        VersionManager.instance().initilize(this);
        if (VersionManager.instance().isFirstStartAfterUpdate(this)) {
            // Clear UNID Deliberately, will force to acquire UNID again.
            UNIDManager.instance().clearUNID(this);
        }

        // When initilize returns false the UNID is not available locally, so a broadcast asks for
        // one. After the clear above on an updated start, this path is expected to be taken.
        boolean localInit = UNIDManager.instance().initilize(this);
        if (!localInit) {
            Helper.sendUNIDRequestBroadcast(this);
        }

        // The crash handler is registered only outside the default channel, tagged with the UNID
        // as read right after initilize and with the release channel name.
        if (!BuildSettings.IsDefaultChannel) {
            ExceptionHandler.registerExceptionHandler(this,
                    String.valueOf(UNIDManager.instance().getUNID()),
                    BuildSettings.ReleaseChannel);
        }

        // isDebugBuild is also true for the default channel, so such builds poll the debug update
        // URL.
        new ReaderRefreshScheduler(this, ReaderUtil.isDebugBuild() ? NetworkHelper.URL_READER_UPDATE_DEBUG
                : NetworkHelper.URL_READER_UPDATE).refresh(
                BasicRefreshScheduler.AUTO, BasicRefreshScheduler.SCHEDULE_ALWAYS);

        // Install and upgrade are exclusive branches, and updateVersion runs only after the
        // matching hook, so each hook sees the version state from before this launch.
        if (VersionManager.instance().isNewInstallation(this)) {
            onInstallation();
            VersionManager.instance().updateVersion(this);
        } else if (VersionManager.instance().isFirstStartAfterUpdate(this)) {
            onUpgrade();
            VersionManager.instance().updateVersion(this);
        }

        // Called on every launch, but importFictionFromSDCard starts a task only while its
        // preference key is absent.
        importFictionFromSDCard();
        Helper.deleteApkFile(this);
    }

    private void onInstallation() {
        if (Helper.isApplicationInstalled(this, "com.xiaomi.xshare")) {
            // Copy the books already known to xshare
            new BookAsyncTask(this).execute();
        }
    }

    private void onUpgrade() {
    }

    /**
     * Writes the key with FICTION_IMPORTING before starting the task, so a later launch will not
     * start a second import even if the first one is still running or never completes.
     */
    private void importFictionFromSDCard() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sp.contains(FICTION_IMPORT)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(FICTION_IMPORT, FICTION_IMPORTING);
            editor.commit();

            new FictionAutoImportTask(getApplicationContext()).execute();
        }
    }

    /**
     * Copies book and chapter rows from the companion provider into this app's provider off the UI
     * thread. It keeps the Activity because the ReaderXShareAdapter calls need one.
     */
    class BookAsyncTask extends AsyncTask<Void, String, Void> {
        private final Activity context;

        public BookAsyncTask(Activity context) {
            Helper.checkNull(context, "context");
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Raised on the UI thread before work starts and lowered in onPostExecute, so
            // ReaderUtil.isSyncing reports true for the whole copy.
            ReaderUtil.setSyncing(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            publishProgress(context.getString(R.string.sync_quanben));
            ReaderXShareAdapter.syncXShareBookData(context, FictionInfo.FICTION_XHSARE);
            publishProgress(context.getString(R.string.sync_lianzai));
            // Only the ids returned for serialized books are passed on, so chapter rows are copied
            // just for those books and never for full books.
            ArrayList<Long> ids = ReaderXShareAdapter.syncXShareBookData(context, FictionInfo.FICTION_LIANZAI);
            publishProgress(context.getString(R.string.sync_chapter));
            ReaderXShareAdapter.syncLianzaiBookChapter(context, ids);
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Void ret) {
            ReaderUtil.setSyncing(false);
        }
    }
}
