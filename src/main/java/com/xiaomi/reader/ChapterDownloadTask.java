/*
 * Downloads one remote chapter into a local file while a buffering dialog is shown. If the
 * download succeeds, it opens the reader activity on that file; if it fails, it shows an error
 * toast. The root folder is created first if needed. The fetch is tried RETRY_TIMES times, and
 * onPostExecute turns the boolean result into either an activity launch or the toast.
 */
package com.xiaomi.reader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;
import java.io.IOException;

public class ChapterDownloadTask extends AsyncTask<Void, Chapter, Boolean> {

    private final Activity mContext;
    private final Chapter mChapter;
    private final String mRoot;
    private final String mChapterPath;
    /**
     * When true, the calling activity closes right after the reader activity starts. It has no
     * effect if the download fails.
     */
    private final boolean mFinish;
    private ProgressDialog mProgressDialog;

    public ChapterDownloadTask(Activity context, Chapter chapter,
            String root, String chapterPath,
            final boolean finish) {
        mContext = context;
        mChapter = chapter;
        mRoot = root;
        mChapterPath = chapterPath;
        mFinish = finish;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog = ProgressDialog.show(mContext, null, mContext.getResources().getText(
                R.string.reader_buffering));
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        // A value of 1 means a single attempt, so one IOException makes the task return false.
        final int RETRY_TIMES = 1;

        final File rootFile = new File(mRoot);
        if (!rootFile.exists()) {
            // mkdir creates only the last folder level, so mRoot's parent must already exist for
            // this call to succeed.
            rootFile.mkdir();
        }

        String url = mChapter.remoteUrl;
        for (int i = 0; i < RETRY_TIMES; i++) {
            try {
                NetworkHelper.fetchFile(url, mChapterPath);
                // Returns on the first success, so later loop passes never run.
                return true;
            } catch (IOException ie) {
                Log.e("TAG", "fetchFile failed: " + ie.getMessage());
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (!mContext.isFinishing()) {
            mProgressDialog.dismiss();
        }
        // Runs even when the activity is finishing. In that case only the dialog dismissal is
        // skipped.
        if (result) {
            startReaderActivity(mChapter, mChapterPath);
        } else {
            Toast.makeText(mContext, R.string.reader_buffering_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void startReaderActivity(Chapter chapter, String filePath) {
        // The reader is opened through an action intent. It receives the book id, the LIANZAI
        // type, the chapter index and the downloaded file path.
        Intent intent = new Intent("com.xiaomi.reader.READER");
        intent.putExtra("book_id", chapter.bookId);
        intent.putExtra("book_type", FictionInfo.FICTION_LIANZAI);
        intent.putExtra("chapter_index", chapter.chapterIndex);
        intent.putExtra("book_path", filePath);
        mContext.startActivity(intent);
        if (mFinish) {
            mContext.finish();
        }
    }

}
