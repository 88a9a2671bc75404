/*
 * Runs for BasicRefreshScheduler. When the mode has CHECK_NEW_VERSION, it fetches remote version
 * data off the UI thread. Afterwards, on the UI thread, it offers an upgrade if that data names a
 * version newer than the installed one.
 */
package com.xiaomi.common;

import android.app.Activity;
import android.os.AsyncTask;

public class BasicRefreshTask extends AsyncTask<Void, Void, Boolean> {
	protected BasicRefreshScheduler mScheduler;

	private BasicVersionChecker mVersionChecker;
	private Activity mContext;
	private int mMode;
	
	public BasicRefreshTask(BasicRefreshScheduler scheduler, Activity context,
			int mode, BasicVersionChecker versionChecker) {
		mScheduler = scheduler;
		mContext = context;
		mMode = mode;
		mVersionChecker = versionChecker;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if ((mMode & BasicRefreshScheduler.CHECK_NEW_VERSION) != 0 &&
				!mVersionChecker.checkNewVersion(mContext))
				return false;

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs whatever the background result was. If no check succeeded, mRemoteAppVersion keeps
		// its earlier value, initially -1, and no prompt appears.
		if (mVersionChecker.hasNewAppVersion(mContext)) { // have new version
			mVersionChecker.startUpgrade(mContext);
		}
		super.onPostExecute(result);
	}
	
}
