/*
 * Checks for a newer app version in the background behind a cancelable progress dialog.
 * onPreExecute shows the dialog, doInBackground asks ReaderVersionChecker, and onPostExecute
 * dismisses the dialog. It then starts the upgrade when a newer version exists, shows an
 * up-to-date message when none does, or shows a disconnected toast when the check failed.
 */
package com.xiaomi.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.xiaomi.reader.upgrade.ReaderVersionChecker;

public class VersionCheckTask extends AsyncTask<Void, Void, Boolean> {

	private Activity mContext;
	private ReaderVersionChecker mVersionChecker;	
	private ProgressDialog mProgressDialog;
	/**
	 * Self-reference so the cancel listener's anonymous class can cancel this task.
	 */
	private final VersionCheckTask mVersionCheckTask;
	
	public VersionCheckTask(Activity context, String url) {
		mContext = context;
		mVersionChecker = new ReaderVersionChecker(context, url);
		mVersionCheckTask = this;
		mProgressDialog = null;
	}

	
	@Override
	protected Boolean doInBackground(Void... params) {
		return mVersionChecker.checkNewVersion(mContext);
	}
		
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		mProgressDialog = ProgressDialog.show(mContext, null, mContext.getResources().getText(R.string.loading));
		mProgressDialog.setCancelable(true);
		// Cancelling the dialog cancels the task with interruption; AsyncTask then calls
		// onCancelled instead of onPostExecute, so no result dialog appears.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dif) {
				if (mVersionCheckTask != null)
					mVersionCheckTask.cancel(true);
			}
		});
		mProgressDialog.show();
	}

	@Override
	protected void onPostExecute(Boolean isOK) {
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	
		if(isOK) {
			if(mVersionChecker.hasNewAppVersion(mContext)) {
				mVersionChecker.startUpgrade(mContext);
			} else {
				Dialog mAlertDialog = new AlertDialog.Builder(mContext).setMessage(R.string.more_upload_version_msg)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {	
						}
					}).create();
				mAlertDialog.show();
			}
		} else {
			Toast.makeText(mContext, R.string.disconnected, 1000).show();
		}
		super.onPostExecute(isOK);
	}
}
