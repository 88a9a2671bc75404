/*
 * Reads a remote XML version file and drives the app upgrade: a prompt dialog, an APK download
 * into internal storage, and an install intent. checkNewVersion fills the remote version, the
 * forced-upgrade version, the deadline and the release notes. hasNewAppVersion compares these with
 * the installed versionCode and sets mMustUpgrade, and startUpgrade then shows the dialog, so
 * these calls must run in that order on one instance. Once a forced upgrade's deadline has passed,
 * declining or a failed download finishes the activity and kills the process. Subclasses supply
 * the URLs and the localized texts keyed by the TextKey constants.
 */
package com.xiaomi.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BasicVersionChecker {
	private static final String LOG_TAG = "common/BasicVersionChecker";

	public static final String REMOTE_VERSION = "remote_version";
	
	public static final int TextKey_UpgradePromptDialog_Title = 0x01;
	public static final int TextKey_UpgradePromptDialog_Detail = 0x02;
	public static final int TextKey_UpgradePromptDialog_YesButton = 0x03;
	public static final int TextKey_UpgradePromptDialog_NoButton = 0x04;
	public static final int TextKey_UpgradePromptDialog_MustUpgradeMsg = 0x05;
	public static final int TextKey_UpgradePromptDialog_MustUpgradeNowMsg = 0x06;
	
	public static final int TextKey_ProgressDialog_Downloading = 0x0b;
	
	public static final int TextKey_Result_FailedToUpgrade = 0x0c;
	
	private static final String PERF_KEY_FILENAME = "versionpref";
	private static final String PERF_KEY_VERSION = "prefVersion";
	private static final String PERF_KEY_VERSION_FIRSTUSAGE = "prefVersionFirstUsage";

	/**
	 * Records when the current versionCode was first launched. The timestamp is rewritten only
	 * when the stored version differs, so later launches of the same build keep the first time,
	 * which getCurrentVersionUsageInHour measures from.
	 */
	public static void logCurrentVersionFirstUsage(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PERF_KEY_FILENAME, Context.MODE_PRIVATE);
		int lastUsedVersion = settings.getInt(PERF_KEY_VERSION, 0);
		
		int thisVersion = getCurrentVersion(context);
		
		if (lastUsedVersion != thisVersion) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(PERF_KEY_VERSION_FIRSTUSAGE, DateTimeHelper.getCurrentTiemstamp());
			editor.putInt(PERF_KEY_VERSION, thisVersion);
			editor.commit();
		}
	}
	
	public abstract CharSequence getLocalizedText(int textKey);

	public abstract String getVersionableFileUrl();
	public abstract String getRemoteApkFileUrl(int newAppVersion);

	/**
	 * These defaults hold until checkNewVersion parses a file. With mRemoteAppVersion at -1,
	 * hasNewAppVersion reports no update for a positive installed versionCode.
	 */
	protected int mRemoteAppVersion = -1;
	protected int mMustUpgradeAppVersion = -1;
	protected long mMustUpgradeDeadline = -1;
	protected boolean mMustUpgrade = false;
	protected String mUpgradeMessage = "";

	public static void cleanupTemporaryFile(Context context) {
		try {
			File filesDir = context.getFilesDir();

			if (filesDir == null || !filesDir.exists())
				return;

			// Accepts names longer than four characters that end in ".apk" in any letter case, so
			// a file named just ".apk" is kept. This matches the package-name .apk file written by
			// startDownload.
			File[] tmpFiles = filesDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					// Remove *.apk
					if (TextUtils.isEmpty(filename))
						return false;
					if (filename.length() <= 4)
						return false;
					return filename.substring(filename.length() - 4).equalsIgnoreCase(
							".apk");
				}
			});

			for (File f : tmpFiles) {
				if (f.exists() && f.isFile()) {
					f.delete();
				}
			}
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "error in cleaning up tmp apk file...", e);
		}
	}

	protected static int getCurrentVersion(Context context) {
		int thisVersion = -1;
		PackageInfo packageInfo = getPackageInfo(context);

		if (packageInfo != null)
			thisVersion = packageInfo.versionCode;
		return thisVersion;
	}

	/**
	 * Whole hours since first use, truncated: 90 minutes gives 1. If no first-usage time was
	 * stored, the start time reads as 0, so the result counts hours since the epoch.
	 */
	protected static int getCurrentVersionUsageInHour(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PERF_KEY_FILENAME, Context.MODE_PRIVATE);
		long lastUsedTimestamp = settings.getLong(PERF_KEY_VERSION_FIRSTUSAGE, 0);
		long currentTimestamp = DateTimeHelper.getCurrentTiemstamp();

		long hourSpan = (currentTimestamp - lastUsedTimestamp) / (1000 * 60 * 60);
		return (int) hourSpan;
	}

	/**
	 * Performs a blocking network download, so it must run off the UI thread; BasicRefreshTask
	 * calls it from doInBackground. It returns false only when the download throws IOException. An
	 * empty body leaves all fields unchanged and still returns true. The remote version is also
	 * cached under REMOTE_VERSION in the default preferences, where canUpgrade reads it.
	 */
	public boolean checkNewVersion(Context context) {
		try {
			String versionFileUrl = getVersionableFileUrl();
			String versionContent = Network.downloadXml(context, new URL(
					versionFileUrl));

			if (!TextUtils.isEmpty(versionContent)) {
				RemoteVersionParser parser = new RemoteVersionParser();
				parser.parseXML(versionContent);

				mRemoteAppVersion = parser.getAppVersion();
				mMustUpgradeAppVersion = parser.getMustUpgradeVer();
				mMustUpgradeDeadline = parser.getMustUpgradeDeadline();
				// This must come after mRemoteAppVersion is set, because getUpgradeMessage passes
				// that value to getUpgradeMessageFile.
				mUpgradeMessage = getUpgradeMessage(context);

				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(context).edit();
				editor.putInt(REMOTE_VERSION, mRemoteAppVersion);
				editor.commit();
			}
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "error in url...", e);
		} catch (IOException e) {
			Log.e(LOG_TAG, "error in downloading...", e);
			return false;
		}

		return true;
	}

	/**
	 * An upgrade is forced when the installed version is at or below the must-upgrade version. For
	 * example, with installed 5, remote 7 and mustUpgradeVer 5, the upgrade is forced; with
	 * installed 6 it is optional. mMustUpgrade is assigned only when a newer version exists and is
	 * never reset here.
	 */
	public boolean hasNewAppVersion(Context context) {
		boolean hasNewVersion = false;
		PackageInfo packageInfo = getPackageInfo(context);

		if (packageInfo == null) {
			return false;
		}

		if (packageInfo.versionCode < this.mRemoteAppVersion) {
			hasNewVersion = true;
			mMustUpgrade = packageInfo.versionCode <= mMustUpgradeAppVersion;
		}

		return hasNewVersion;
	}

	/**
	 * Skips the prompt when the activity is finishing, since a dialog cannot be shown on it.
	 */
	public void startUpgrade(final Activity context) {
		if (!context.isFinishing()) {
			AlertDialog.Builder bld = new AlertDialog.Builder(context);
			
			bld.setView(getInfoView(context))
					.setTitle(getLocalizedText(TextKey_UpgradePromptDialog_Title))
					.setMessage(getLocalizedText(TextKey_UpgradePromptDialog_Detail))
					.setPositiveButton(
							getLocalizedText(TextKey_UpgradePromptDialog_YesButton),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									startDownload(context);
								}
							})
					.setNegativeButton(
							getLocalizedText(TextKey_UpgradePromptDialog_NoButton),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Prevent start updating mechanism forever...
									mRemoteAppVersion = 0;

									// A forced upgrade past its deadline leaves no way to keep
									// running the old build, so declining closes the activity and
									// the process.
									if (mMustUpgrade &&
											mMustUpgradeDeadline <= DateTimeHelper
													.getCurrentTiemstamp()) {
										context.finish();
										android.os.Process.killProcess(android.os.Process
												.myPid());
									}

									onUpdateCanceled();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							onUpdateCanceled();
						}
					});
			
			// Past a forced deadline, back and outside taps cannot dismiss the dialog, so the user
			// must press a button. The No button then exits the app.
			if (mMustUpgrade &&
					mMustUpgradeDeadline <= DateTimeHelper.getCurrentTiemstamp()) {
				bld.setCancelable(false);
			} else {
				bld.setCancelable(true);
			}

			bld.create().show();
		} else {
			// The activity has no focus...ignore the prompt
			Log.d(LOG_TAG, "the activity has been closed.");
		}
	}
	
	/**
	 * Formats the deadline as yyyy-MM-dd in sBeijingTimeZone and inserts it with String.format
	 * into the MustUpgradeMsg text. That text therefore needs a format specifier for the date
	 * string.
	 */
	protected String getUpgradeDeadlineInterval() {
		GregorianCalendar cal = new GregorianCalendar();

		cal.setTimeInMillis(mMustUpgradeDeadline);
		cal.setTimeZone(DateTimeHelper.sBeijingTimeZone);

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setTimeZone(cal.getTimeZone());

		return String.format(getLocalizedText(
				BasicVersionChecker.TextKey_UpgradePromptDialog_MustUpgradeMsg)
				.toString(), format.format(cal.getTime()));
	}

	public void onUpdateCanceled() {
	}

	public void startUpgradeDirectly(Activity context) {
		startDownload(context);
	}

	private View getInfoView(Context context) {
		TextView lInfoView = new TextView(context);
					
		lInfoView.setTextSize(15);
		lInfoView.setBackgroundColor(Color.TRANSPARENT);
		lInfoView.setMovementMethod(ScrollingMovementMethod.getInstance());
		lInfoView.setMaxHeight(200);
		lInfoView.setPadding(20, 0, 10, 0);
		lInfoView.setTextColor(Color.WHITE);

		// Converts CRLF line endings in the downloaded notes to single newlines for the TextView.
		String detail = mUpgradeMessage.replace("\r\n", "\n");
		if (this.mMustUpgrade) {
			StringBuilder sb = new StringBuilder();
			
			// Deadline expired?
			if (mMustUpgradeDeadline <= DateTimeHelper.getCurrentTiemstamp()) {
				sb.append(getLocalizedText(
					BasicVersionChecker.TextKey_UpgradePromptDialog_MustUpgradeNowMsg));
			} else {
				sb.append(getUpgradeDeadlineInterval());
			}
			sb.append("\n\n");
			sb.append(detail);

			lInfoView.setText(sb.toString());
		} else {
			lInfoView.setText(detail);
		}

		return lInfoView;
	}

	/**
	 * Downloads the release-notes text from the URL that getUpgradeMessageFile gives for
	 * mRemoteAppVersion. The base getUpgradeMessageFile returns null, so nothing is fetched unless
	 * a subclass overrides it. The method returns "" when there is no URL and on any URL or
	 * download error.
	 */
	public String getUpgradeMessage(Context context) {
		String lFileUrl = getUpgradeMessageFile(mRemoteAppVersion);
		
		if (!TextUtils.isEmpty(lFileUrl)) {
			try {
				return Network.downloadXml(context, new URL(lFileUrl));
			} catch (MalformedURLException e) {
				Log.e(LOG_TAG, "error in url...", e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "error in downloading...", e);
			}
		}

		return "";
	}

	public String getUpgradeMessageFile(int remoteVersion) {
		return null;
	}

	/**
	 * Saves the APK as the package name plus ".apk" in the app's files directory. The file is
	 * opened world-readable so that the package installer, which runs in another process, can read
	 * it.
	 */
	private void startDownload(final Activity context) {
		final ProgressDialog progressDialog = ProgressDialog.show(
				context, "", 
				getLocalizedText(TextKey_ProgressDialog_Downloading), true);
		FileOutputStream output = null;
		final String localFileName = context.getPackageName() + ".apk";

		try {
			// If the file cannot be opened, the progress dialog is closed and no download starts.
			output = context.openFileOutput(localFileName, Context.MODE_WORLD_READABLE);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			progressDialog.dismiss();
		}

		if (output != null) {
			final CharSequence failedText = getLocalizedText(TextKey_Result_FailedToUpgrade); 

			String downloadUrl = getRemoteApkFileUrl(mRemoteAppVersion);

			Network.beginDownloadFile(downloadUrl, output, new Network.PostDownloadHandler() {
				@Override
				public void OnPostDownload(boolean sucess) {
					// If the activity is finishing, nothing is done, not even closing the progress
					// dialog. On success, the package installer is launched with a file URI to the
					// saved APK.
					if (!context.isFinishing()) {
						progressDialog.dismiss();
						if (sucess) {
							Intent install = new Intent(Intent.ACTION_VIEW);
							install.setDataAndType(
									Uri.fromFile(context.getFileStreamPath(localFileName)),
									"application/vnd.android.package-archive");
							context.startActivity(install);
						} else {
							Toast toast = Toast.makeText(context, failedText, Toast.LENGTH_LONG);
							toast.show();
							// A failed download past a forced deadline exits the same way as
							// declining the prompt.
							if (mMustUpgrade &&
									mMustUpgradeDeadline <= DateTimeHelper.getCurrentTiemstamp()) {
								context.finish();
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}
					}
				}
			});
		}
	}

	public static PackageInfo getPackageInfo(Context context) {
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, e.getMessage());
		}

		return pInfo;
	}

	/**
	 * Relies on the version cached by an earlier checkNewVersion, so no network call is needed. It
	 * returns false if no version was ever cached, since -1 is read. When the given checker has no
	 * remote version (0 or less), it is seeded with the cached one, so startDownload fetches the
	 * matching APK.
	 */
	public static boolean canUpgrade(
			BasicVersionChecker versionChecker, Context context) {
		PackageInfo pInfo = getPackageInfo(context);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int remoteVersion = prefs.getInt(REMOTE_VERSION, -1);

		if (versionChecker != null && versionChecker.mRemoteAppVersion <= 0)
			versionChecker.mRemoteAppVersion = remoteVersion;

		return pInfo != null && pInfo.versionCode < remoteVersion;
	}
	
	/**
	 * Reads attributes from every element whose local name is "version", ignoring case. appVer
	 * must be present and numeric. mustUpgradeVer and mustUpgradeDeadline are optional and stay 0
	 * when absent.
	 */
	private static class RemoteVersionParser extends DefaultHandler {
		private final static String AppVersionAttribute = "appVer";
		private static final String MustUpgradeAppVersionAttribute = "mustUpgradeVer";
		// 强制升级时间点
		private static final String MustUpgradeDeadlineAttribute = "mustUpgradeDeadline";

		private int mAppVersion;
		private int mMustUpgradeVer;
		private long mMustUpgradeDeadline;

		public int getAppVersion() {
			return mAppVersion;
		}

		public int getMustUpgradeVer() {
			return mMustUpgradeVer;
		}
		
		public long getMustUpgradeDeadline() {
			return mMustUpgradeDeadline;
		}

		public RemoteVersionParser() {
		}

		/**
		 * The string is parsed from its bytes in the platform default charset. A parse error is
		 * only logged, and the fields keep whatever values were read before it.
		 */
		public void parseXML(String xmlContent) {
			try {
				SaxXmlParserWrapper.parse(new ByteArrayInputStream(xmlContent
						.getBytes()), this);
			} catch (SaxXmlParserWrapper.ConfigParserException e) {
				Log.e(LOG_TAG, "Failed to parse XML " + xmlContent);
			}
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (localName.equalsIgnoreCase("version")) {
				mAppVersion = Integer.parseInt(attributes
						.getValue(AppVersionAttribute));
				String dat = attributes.getValue(MustUpgradeAppVersionAttribute);
				if (!Strings.isNullOrEmpty(dat))
					mMustUpgradeVer = Integer.parseInt(dat);
				dat = attributes.getValue(MustUpgradeDeadlineAttribute);
				if (!Strings.isNullOrEmpty(dat))
					mMustUpgradeDeadline = DateTimeHelper.parseDate(dat);
			}
		}
	}
}
