/*
 * Supplies the reader-specific parts of the shared version check: localized dialog texts, the URL
 * of the remote version file, and what happens once an upgrade is accepted. startUpgrade runs
 * UpgradeTask off the main thread to fetch a per-language release note through getUpgradeMessage.
 * On the main thread it then launches UpgradeActivity with the server URL, the remote version and
 * the note as extras under the KEY_ constants, which that activity reads back. mRemoteAppVersion
 * is inherited from the base class and is read as is.
 */
package com.xiaomi.reader.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.common.BasicVersionChecker;
import com.xiaomi.common.Network;
import com.xiaomi.reader.BuildSettings;
import com.xiaomi.reader.R;
import com.xiaomi.reader.UNIDManager;
import com.xiaomi.xshare.common.NetworkHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class ReaderVersionChecker extends BasicVersionChecker {
    /**
     * Intent extra names shared with UpgradeActivity, which reads them back under these exact
     * keys.
     */
    public static final String KEY_VERSION = "remote_version";
    public static final String KEY_UPGRADE_MSG = "upgrade_msg";
    public static final String KEY_SERVER_URL = "remote_server_url";

    private static final String TAG = ReaderVersionChecker.class.getName();

    private String mServerUrl;
    private Context mContext;

    public ReaderVersionChecker(Context context, String serverUrl) {
        mContext = context;
        mServerUrl = serverUrl;
    }

    @Override
    public CharSequence getLocalizedText(int textId) {
        // Ids without a matching case fall through to an empty string rather than null.
        CharSequence ret = "";
        switch (textId) {
            case TextKey_UpgradePromptDialog_Title:
                ret = mContext.getText(R.string.upgrade_title);
                break;
            case TextKey_UpgradePromptDialog_Detail:
                ret = mContext.getText(R.string.upgrade_detail);
                break;
            case TextKey_UpgradePromptDialog_YesButton:
                ret = mContext.getText(R.string.upgrade_yes);
                break;
            case TextKey_UpgradePromptDialog_NoButton:
                ret = mContext.getText(R.string.upgrade_no);
                break;
            case TextKey_ProgressDialog_Downloading:
                ret = mContext.getText(R.string.upgrade_downloading);
                break;
            case TextKey_Result_FailedToUpgrade:
                ret = mContext.getText(R.string.upgrade_failed);
                break;
        }
        return ret;
    }

    @Override
    public String getRemoteApkFileUrl(int _version) {
        return null;
    }

    /**
     * Fills format with serverUrl and the release channel as its first two arguments, then passes
     * the result and the device UNID through NetworkHelper.wrapUrl.
     */
    public static String getRemoteApkFileUrl(String serverUrl, String format) {
        String url = String.format(format, serverUrl, BuildSettings.ReleaseChannel);
        return NetworkHelper.wrapUrl(url, UNIDManager.instance().getUNID());
    }

    @Override
    public String getVersionableFileUrl() {
        // The version description is android.xml directly under the server URL, wrapped with the
        // UNID like the other requests.
        return NetworkHelper.wrapUrl(mServerUrl + "/android.xml", UNIDManager
                .instance().getUNID());
    }

    @Override
    public void startUpgrade(Activity context) {
        // Fetching the note is network I/O, so it runs in UpgradeTask and not on the calling
        // thread; the context argument is not used.
        new UpgradeTask().execute();
    }

    class UpgradeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Windows line endings become plain newlines so the note's TextView shows no stray
            // carriage returns; getUpgradeMessage itself returns an empty string when it fails.
            String msg = getUpgradeMessage(mContext, mRemoteAppVersion);
            return msg.replace("\r\n", "\n");
        }

        @Override
        protected void onPostExecute(String msg) {
            // onPostExecute runs on the main thread after doInBackground, so the activity is
            // started from there.
            Intent intent = new Intent(mContext, UpgradeActivity.class);
            intent.putExtra(KEY_SERVER_URL, mServerUrl);
            intent.putExtra(KEY_VERSION, mRemoteAppVersion);
            intent.putExtra(KEY_UPGRADE_MSG, msg);
            mContext.startActivity(intent);
            super.onPostExecute(msg);
        }
    }

    public String getUpgradeMessage(Context context, int version) {
        // Only the language part of the current locale is used; for example, version 42 with an
        // English locale and server S gives S/Reader-v42-en.txt before wrapping.
        String lan = mContext.getResources().getConfiguration().locale
                .getLanguage();
        String fileUrlFormat = "%s/Reader-v%d-%s.txt";
        String fileUrl = String.format(fileUrlFormat, mServerUrl, version, lan);
        fileUrl = NetworkHelper
                .wrapUrl(fileUrl, UNIDManager.instance().getUNID());
        // Bad URLs and download errors are logged and fall through to the empty-string return, so
        // the upgrade screen still opens, just without a note.
        if (!TextUtils.isEmpty(fileUrl))
            try {
                return Network.downloadXml(context, new URL(fileUrl));
            } catch (MalformedURLException e) {
                Log.e(TAG, "error in url...", e);
            } catch (IOException e) {
                Log.e(TAG, "error in downloading...", e);
            }
        return "";
    }
}
