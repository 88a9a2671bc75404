/*
 * Shows the release note for a pending upgrade and, once the user confirms, downloads the new APK
 * into app-private storage and hands it to the package installer. onCreate reads the server URL,
 * remote version and note that ReaderVersionChecker placed in the launching intent. The OK button
 * calls startDownload, which streams the file through Network.beginDownloadFile and acts in its
 * completion callback. The installer is launched only when the download succeeded and
 * isSignedAsInstalledPackage accepts the archive; otherwise a failure toast is shown.
 */
package com.xiaomi.reader.upgrade;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.common.Network;
import com.xiaomi.reader.BuildSettings;
import com.xiaomi.reader.R;
import com.xiaomi.reader.UNIDManager;
import com.xiaomi.xshare.common.NetworkHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

public class UpgradeActivity extends Activity {
    private static final String TAG = UpgradeActivity.class.getName();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upgrade);

        Intent intent = getIntent();
        final String serverUrl = intent
                .getStringExtra(ReaderVersionChecker.KEY_SERVER_URL);
        // A missing extra yields -1, and any negative version is treated as an invalid launch
        // below.
        final int remoteVersion = intent.getIntExtra(
                ReaderVersionChecker.KEY_VERSION, -1);
        String upgradeMessage = intent
                .getStringExtra(ReaderVersionChecker.KEY_UPGRADE_MSG);

        TextView tv = (TextView) findViewById(R.id.upgrade_log);
        // A blank server URL or a negative version is logged as an invalid upgrade call and the
        // activity is asked to finish.
        if (TextUtils.isEmpty(serverUrl) || remoteVersion < 0) {
            Log.w(TAG, "invalid upgrade call: " + serverUrl + " "
                    + remoteVersion);
            finish();
        }
        tv.setText(upgradeMessage);
        View btn = findViewById(R.id.OK);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startDownload(UpgradeActivity.this, serverUrl, remoteVersion);
            }
        });

        btn = findViewById(R.id.cancel);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected void startDownload(final Activity context, String serverUrl,
            int remoteVersion) {
        // The indeterminate dialog stays up until the download callback dismisses it.
        final ProgressDialog progressDialog = ProgressDialog.show(context,
                "", getString(R.string.upgrade_downloading), true);
        // The file is named after the package, so package p.q gives p.q.apk in the app's files
        // directory; opening it without append mode overwrites any earlier download.
        final String localFileName = context.getPackageName() + ".apk";

        FileOutputStream echo = null;
        try {
            // world-readable so the package installer can open the file
            echo = context.openFileOutput(localFileName, MODE_WORLD_READABLE);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        // A download starts only when the output file could be opened.
        if (echo != null) {
            String downloadUrl = getRemoteApkFileUrl(serverUrl, remoteVersion);
            Network.beginDownloadFile(downloadUrl, echo,
                    new Network.PostDownloadHandler() {

                        @Override
                        public void OnPostDownload(boolean sucess) {
                            // Nothing is done if the activity is already finishing, so no dialog,
                            // toast or installer is started from a screen that is going away.
                            if (!context.isFinishing()) {
                                progressDialog.dismiss();
                                File apkFile = context
                                        .getFileStreamPath(localFileName);
                                // Both the download result and the signature check must pass; an
                                // archive that fails either one is never handed to the installer.
                                if (sucess
                                        && isSignedAsInstalledPackage(context,
                                                apkFile)) {
                                    Intent intent = new Intent(
                                            Intent.ACTION_VIEW);
                                    // The file URI together with the APK MIME type is what routes
                                    // this VIEW intent to the package installer.
                                    intent.setDataAndType(
                                            Uri.fromFile(apkFile),
                                            "application/vnd.android.package-archive");
                                    context.startActivity(intent);
                                } else {
                                    Toast.makeText(context,
                                            R.string.upgrade_failed,
                                            Toast.LENGTH_LONG).show();
                                }
                                // The activity finishes in both outcomes, so the upgrade screen
                                // closes once a download callback has been handled.
                                UpgradeActivity.this.finish();
                            }
                        }
                    });
        }
    }

    /**
     * Reads signatures from the downloaded archive and from the installed package and compares
     * them; an unparsable archive, one with no signatures, or one with a different package name
     * fails before the installed package is queried.
     */
    private static boolean isSignedAsInstalledPackage(Context context,
            File apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(
                apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same number of signatures in the same order, so an extra or
            // reordered certificate fails the check.
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    /**
     * Builds the APK URL from the READER_TEMPLATE format with the server URL and release channel
     * as its arguments, then wraps it with the UNID.
     */
    public String getRemoteApkFileUrl(String serverUrl, int remoteVersion) {
        String url = String.format(NetworkHelper.READER_TEMPLATE, serverUrl,
                BuildSettings.ReleaseChannel);
        return NetworkHelper.wrapUrl(url,
                UNIDManager.instance().getUNID());
    }
}
