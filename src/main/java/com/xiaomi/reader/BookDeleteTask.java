/*
 * Deletes a book's files and its cached cover on a worker thread while a progress dialog blocks
 * the screen. onPreExecute shows the dialog, doInBackground removes the book path recursively and
 * then the cover for mBookId, and onPostExecute closes the dialog and, if requested, the activity.
 */
package com.xiaomi.reader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.xiaomi.xshare.common.Helper;

public class BookDeleteTask extends AsyncTask<Void, Void, Void> {
    private final Activity mContext;
    private final String mPath;
    private ProgressDialog mDialog;
    /**
     * When true, the owning activity is closed once deletion ends. The four-argument constructor
     * sets it; the three-argument one passes false.
     */
    private boolean mFinish;
    private long mBookId;

    public BookDeleteTask(Activity context, long bookId, String path) {
        this(context, bookId, path, false);
    }

    public BookDeleteTask(Activity context, long bookId, String path,
            boolean finish) {
        mContext = context;
        mBookId = bookId;
        mPath = path;
        mFinish = finish;
    }

    @Override
    protected void onPreExecute() {
        mDialog = ProgressDialog.show(mContext, null, mContext.getResources()
                .getText(R.string.reader_deleting_files));
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        Helper.deleteFileRecursive(mPath);
        // Clear cached book cover if needed.
        Helper.deleteBookCover(mBookId);
        return null;
    }

    @Override
    protected void onPostExecute(Void ret) {
        // Skips the dialog and the finish call when the activity is already closing, so nothing
        // touches a window that is going away.
        if (!mContext.isFinishing()) {
            mDialog.dismiss();
            if (mFinish) {
                mContext.finish();
            }
        }
    }
}
