/*
 * Lets the user browse TXT files through FileImportListView, select some and add each one to the
 * reader's book store. Each selection change reaches OnFileSelectedListener, which shows or hides
 * the import bar with an animation and puts the selected count into the button label. Clicking
 * import starts ImportAsyncTask. It shows a progress dialog, adds one FictionInfo per file on a
 * background thread through ReaderProviderAdapter.addBook, then refreshes the list and dismisses
 * the dialog. mImportProgressDialog keeps the dialog reachable so onDestroy can dismiss it.
 */
package com.xiaomi.reader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.filelist.FileInfo;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.util.ArrayList;
import java.util.Random;

public class FileSelectorActivity extends Activity {
    public static final String ACTION = "com.xiaomi.reader.FileSelector";

    private FileImportListView mFileListView;

    private ListView mListView;
    private LinearLayout mImportContainer;
    private Button mImportButton;

    /**
     * Format pattern read once in onCreate and filled with the selected file count in
     * onFileSelectChanged.
     */
    private String mStringCommitToImport;

    /**
     * Latest import dialog, kept at activity level so onDestroy can dismiss one that is still
     * showing.
     */
    private ProgressDialog mImportProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_importer_browse);

        mListView = (ListView)findViewById(R.id.file_path_list);
        mImportContainer = (LinearLayout)findViewById(R.id.import_container);
        mImportButton = (Button)findViewById(R.id.commit_to_import);

        mImportButton.setOnClickListener(new ImportOnClickListener());

        mStringCommitToImport = getString(R.string.import_confirm);

        // Runs after the views are looked up, because loadRootFolder hides mImportContainer.
        loadRootFolder();
    }
    
    protected void loadRootFolder() {
        // we should hide the import button, if existed
        mImportContainer.setVisibility(View.GONE);
        
        // The previous list is closed before it is replaced, so only one FileImportListView is
        // live.
        if (null != mFileListView) {
            mFileListView.close();
        }

        // Only TXT files are offered, and selection events go to OnFileSelectedListener.
        mFileListView = new FileImportListView(this, mListView, FileInfo.FILE_TYPE.TXT);
        mFileListView.setOnFileSelected(new OnFileSelectedListener());
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy, since a dialog still showing when the activity is
        // destroyed leaks its window.
        if (null != mImportProgressDialog) {
            mImportProgressDialog.dismiss();
        }
        if (null != mFileListView) {
            mFileListView.close();
        }
        super.onDestroy();
    }
    
    private class ImportOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FileInfo[] infos = mFileListView.getSelectedFiles();
            // With nothing selected, no task is started and no dialog is shown.
            if (infos.length == 0) {
                return;
            }
            new ImportAsyncTask(infos).execute();
        }
    }
    
    private class ImportAsyncTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        private final FileInfo[] mInfos;

        ImportAsyncTask(FileInfo[] infos) {
            mInfos = infos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is only shown while the activity is not finishing; otherwise
            // progressDialog stays null.
            if (!isFinishing()) {
                progressDialog = ProgressDialog.show(FileSelectorActivity.this, null, getResources().getText(R.string.importing));
                mImportProgressDialog = progressDialog;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            
            ArrayList<FictionInfo> editArray = new ArrayList<FictionInfo>();
            
            // Ids are milliseconds times 1000 plus a term in -999..999, because Java's remainder
            // keeps the sign of nextInt. For example, time 1000 with a term of 7 gives 1000007,
            // and three files then get 1000007, 1000008 and 1000009.
            long idBase = System.currentTimeMillis() * 1000 + (new Random(editArray.size())).nextInt() % 1000;
            for (int i = 0; i < mInfos.length; i++) {
                FictionInfo info = new FictionInfo();
                info.path = mInfos[i].getFilePath();
                info.id = idBase + i;
                info.name = mInfos[i].getFileNameWithoutExt();
                info.activetime = "1970-00-00 00:00:00";
                info.resourceType = FictionInfo.FICTION_IMPORTED;

                // Runs on the background thread, one provider insert per file in selection order.
                ReaderProviderAdapter.addBook(FileSelectorActivity.this, info);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When the activity is finishing, this is skipped and onDestroy dismisses the dialog
            // through mImportProgressDialog.
            if (!isFinishing()) {
                mFileListView.refreshFileList();
                progressDialog.dismiss();
            }
        }
    }

    private class OnFileSelectedListener implements FileImportListView.OnFileSelectListener {

        @Override
        public void onFileSelected(FileInfo[] files) {
        }

        @Override
        public boolean onBeforeFileSelected(FileInfo file) {
            // No file is rejected, so every file can be selected.
            return true;
        }

        @Override
        public void onFileSelectChanged() {
            if (null == mFileListView) {
                return;
            }
            
            int newVisibility;
            int selectedFileCount = mFileListView.getSelectedFiles().length;
            if (selectedFileCount == 0) {
                newVisibility = View.GONE;
            } else {
                newVisibility = View.VISIBLE;
            }

            int curVisibility = mImportContainer.getVisibility();

            // The bar is animated only when its visibility actually changes, so selecting more
            // files while it is shown does not replay the enter animation.
            if (newVisibility != curVisibility) {
                if (selectedFileCount == 0) {
                    mImportContainer.startAnimation(AnimationUtils.loadAnimation(FileSelectorActivity.this,
                            R.anim.button_leave_y_bottom_down));
                    mImportContainer.setVisibility(View.GONE);
                } else {
                    mImportContainer.startAnimation(AnimationUtils.loadAnimation(FileSelectorActivity.this,
                            R.anim.button_enter_y_bottom_up));
                    mImportContainer.setVisibility(View.VISIBLE);
                }
            }

            // The label is updated on every change, even when the bar's visibility stays the same.
            mImportButton.setText(String.format(mStringCommitToImport, selectedFileCount));
        }
    }
}
