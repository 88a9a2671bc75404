/*
 * Drives a ListView that browses files of one type and lets the user pick files to import. The
 * constructor attaches a header (select-all and refresh buttons), a spacer footer and an adapter
 * over mFileNameList, then either starts a scan or shows the current data. refreshFileList
 * rebuilds mFileNameList from the current folder, with the parent entry first when there is one.
 * It also reloads the set of already-imported paths and resets mCheckStatusEachFile, which
 * parallels the list. The adapter, the click handlers, select-all and getSelectedFiles all use the
 * same index into both. A listener must be registered before any file is checked, because
 * checkCheckBoxAt calls it directly.
 */
package com.xiaomi.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.common.ExceptionHandler;
import com.xiaomi.reader.fileimport.TypeFilteredFileListData;
import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.filelist.FileInfo;
import com.xiaomi.xshare.common.filelist.FlatFileInfoRoot;
import com.xiaomi.xshare.common.filelist.IFileListData;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class FileImportListView {
    private static final String TAG = FileImportListView.class.getName();
    private Activity mActivity;
    private ListView mFileListView;
    /**
     * The source of listed files. It is closed before each rescan and in close, and
     * reloadRootFolder replaces it.
     */
    protected IFileListData mFileListData = null;
    /**
     * The folder being shown; its parent, if there is one, becomes row 0 of the list.
     */
    protected FileInfo mCurrentFileInfo;
    protected ArrayList<FileInfo> mFileNameList;
    private ArrayAdapter<FileInfo> mAdapter;
    private final String mReturnToParent;
    private TextView mSelectAllButton;
    private View mFileListViewHeader;
    private View mFileListViewDummyFooter;
    /**
     * Indexed like mFileNameList and recreated all-false on every refresh, so selections are lost
     * on navigation or rescan. While it is still null, getSelectedFiles returns an empty array.
     */
    private boolean[] mCheckStatusEachFile = null;
    /**
     * Paths the provider already lists as imported. Such files show the "imported" label instead
     * of a checkbox, and select-all skips them.
     */
    private HashSet<String> mImportedFilePath = new HashSet<String>();
    OnFileSelectListener mOnFileSelectedListener;
    private FileInfo.FILE_TYPE mFileType;
    /**
     * False from the end of the constructor until close is called.
     */
    private boolean mIsColsed = true;
    private ProgressDialog mScanProgressDialog;

    public FileImportListView(Activity activity, ListView fileListView, FileInfo.FILE_TYPE fileType) {
        mActivity = activity;
        mFileListView = fileListView;
        mFileType = fileType;
        mFileListData = new TypeFilteredFileListData(mFileType, mActivity);
        mCurrentFileInfo = new FlatFileInfoRoot(mFileListData, mFileType, mActivity);
        mReturnToParent = mActivity.getString(R.string.go_parent_folder);

        // The adapter is cleared before addHeaderView because older Android releases only accept
        // header views added before the adapter is set.
        mFileListView.setAdapter(null);

        mFileListViewHeader = LayoutInflater.from(mActivity).inflate(R.layout.file_list_view_header, mFileListView, false);
        // Added as non-selectable, which shifts every adapter position by one in
        // FileItemClickListener.
        mFileListView.addHeaderView(mFileListViewHeader, null, false);
        mSelectAllButton = (TextView) mFileListViewHeader.findViewById(R.id.select_all);
        mSelectAllButton.setOnClickListener(new SelectAllButtonOnClickListener());
        View refreshButton = mFileListViewHeader.findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new RefreshButtonOnClickListener());
        mFileNameList = new ArrayList<FileInfo>();
        mAdapter = new FileListAdapter(mActivity, R.layout.file_browse_item, mFileNameList);
        mFileListView.setOnItemClickListener(new FileItemClickListener());
        mFileListView.setAdapter(mAdapter);

        mFileListViewDummyFooter = LayoutInflater.from(mActivity).inflate(R.layout.file_list_view_footer, mFileListView, false);
        // 100 pixels of empty space after the last row.
        mFileListViewDummyFooter.setMinimumHeight(100);
        mFileListView.addFooterView(mFileListViewDummyFooter);
        mIsColsed = false;

        // An empty data source starts a scan, and the list fills when it completes. Otherwise the
        // existing data is shown at once.
        if (mFileListData.getCount() == 0) {
            scanWithProgressBar();
        } else {
            refreshFileList();
        }
    }

    private class RefreshButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            scanWithProgressBar();
        }
    }

    public boolean refreshFileList() {
        // When the SD card is busy, the list is left untouched, a dialog is shown and the method
        // returns false.
        if (!Helper.isSDCardBusy()) {
            mImportedFilePath.clear();
            mFileNameList.clear();
            if (mCurrentFileInfo.getParent() != null) {
                mFileNameList.add(mCurrentFileInfo.getParent());
            }
            ArrayList<FileInfo> subFileInfos = mCurrentFileInfo.getSubFileInfos();
            mFileNameList.addAll(subFileInfos);
            ArrayList<String> paths = new ArrayList<String>();
            int eachFileCount = mFileNameList.size();
            for (int i = 0; i < eachFileCount; i++) {
                FileInfo tmp = mFileNameList.get(i);
                paths.add(tmp.getFilePath());
            }
            List<FictionInfo> importedFictions = ReaderProviderAdapter.getImportedFictions(mActivity);
            for (FictionInfo fictionInfo : importedFictions) {
                mImportedFilePath.add(fictionInfo.path);
            }
            // Only subFileInfos is checked, so the parent entry never counts. The select-all
            // button shows only if at least one listed file is not yet imported.
            boolean containsFiles = false;
            for (FileInfo fileInfo : subFileInfos) {
                if (!fileInfo.getIsDir()) {
                    if (!mImportedFilePath.contains(fileInfo.getFilePath())) {
                        containsFiles = true;
                        break;
                    }
                }
            }
            View selectAllButton = mFileListViewHeader.findViewById(R.id.select_all);
            selectAllButton.setVisibility(containsFiles ? View.VISIBLE : View.GONE);
            mCheckStatusEachFile = new boolean[mFileNameList.size()];
            for (int i = 0; i < mCheckStatusEachFile.length; i++) {
                mCheckStatusEachFile[i] = false;
            }
            // The listener is told about the change because all checks were just cleared.
            if (mOnFileSelectedListener != null) {
                mOnFileSelectedListener.onFileSelectChanged();
            }
            mAdapter.notifyDataSetChanged();
            return true;
        } else {
            new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.sdcard_busy)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .create().show();
            return false;
        }
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    public void setOnFileSelected(OnFileSelectListener listener) {
        // A second registration throws, so each instance keeps its first listener.
        if (mOnFileSelectedListener != null) {
            throw new IllegalArgumentException("Cannot register the listener twice ");
        }
        mOnFileSelectedListener = listener;
    }

    public interface OnFileSelectListener {
        void onFileSelected(FileInfo[] infos);

        void onFileSelectChanged();

        boolean onBeforeFileSelected(FileInfo info);
    }

    /**
     * Works in two passes, collecting checked indices and then mapping them to entries; checks
     * [false, true, true] return list entries 1 and 2.
     */
    public FileInfo[] getSelectedFiles() {
        if (mCheckStatusEachFile == null) {
            return new FileInfo[] {};
        } else {
            ArrayList<Integer> selected = new ArrayList<Integer>();
            for (int i = 0; i < mCheckStatusEachFile.length; i++) {
                if (mCheckStatusEachFile[i]) {
                    selected.add(i);
                }
            }
            FileInfo[] result = new FileInfo[selected.size()];
            int resultPos = 0;
            for (int pos : selected) {
                FileInfo fileInfo = mFileNameList.get(pos);
                result[resultPos++] = fileInfo;
            }
            return result;
        }
    }

    /**
     * Toggling the checkbox fires the OnCheckedChangeListener set in getView, so a row tap and a
     * direct tap on the box both end in checkCheckBoxAt.
     */
    protected void OnFileClicked(FileInfo lFileInfo, View view) {
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.select_check_box);
        checkBox.toggle();
    }

    private class FileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int pos, long arg3) {
            // list positions are shifted by the header view
            pos = pos - 1;
            // This filters out the header (pos -1 after the shift) and the footer (pos equal to
            // the list size).
            if (pos < 0 || pos >= mFileNameList.size()) {
                return;
            }
            FileInfo lFileInfo = mFileNameList.get(pos);
            // Entries with no file or of another type, such as folders and the parent entry, are
            // navigated into: they become the current folder and the list is rebuilt, so tapping
            // row 0 moves up a level.
            if (lFileInfo.getFile() == null || !FileInfo.isExpectedFile(mFileType, lFileInfo.getFile())) {
                mCurrentFileInfo = lFileInfo;
                refreshFileList();
            } else {
                OnFileClicked(lFileInfo, view);
            }
        }

    }

    public void reloadRootFolder() {
        if (mFileListData != null) {
            // The old data source is closed before it is replaced.
            mFileListData.close();
        }
        mFileListData = new TypeFilteredFileListData(mFileType, mActivity);
        mCurrentFileInfo = new FlatFileInfoRoot(mFileListData, mFileType, mActivity);
        refreshFileList();
    }

    private class SelectAllButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clears every selectable file if all are already checked, and otherwise checks them
            // all; folders and imported files keep their state. Each check may still be vetoed by
            // onBeforeFileSelected inside checkCheckBoxAt.
            boolean areAllItemsSelected = getAreAllItemSelected();
            boolean select = !areAllItemsSelected;
            for (int i = 0; i < mCheckStatusEachFile.length; i++) {
                FileInfo info = mFileNameList.get(i);
                if (!info.getIsDir() && !mImportedFilePath.contains(info.getFilePath())) {
                    mCheckStatusEachFile[i] = select;
                    // With no widget passed in, only the array changes; notifyDataSetChanged then
                    // redraws the boxes from it.
                    checkCheckBoxAt(i, mCheckStatusEachFile[i], null);
                }
            }
            notifyDataSetChanged();
        }
    }

    private void checkCheckBoxAt(int i, boolean isChecked, CompoundButton buttonView) {
        // Only checking can be vetoed; unchecking is always accepted. On a veto the widget is
        // reverted and the entry is stored as false, and the label update and change callback are
        // skipped.
        if (isChecked && !mOnFileSelectedListener.onBeforeFileSelected(mFileNameList.get(i))) {
            if (buttonView != null) {
                buttonView.setChecked(false);
            }
            mCheckStatusEachFile[i] = false;
        } else {
            mCheckStatusEachFile[i] = isChecked;
            // The label offers reversing the selection once every selectable file is checked.
            mSelectAllButton.setText(getAreAllItemSelected() ? R.string.select_reverse
                    : R.string.select_all);
            if (mOnFileSelectedListener != null) {
                mOnFileSelectedListener.onFileSelectChanged();
            }
        }
    }

    /**
     * True when no selectable file is left unchecked, which includes a list with no selectable
     * files at all. Any exception, such as a null array before the first refresh, is reported and
     * gives false.
     */
    private boolean getAreAllItemSelected() {
        try {
            boolean areAllItemsSelected = true;
            for (int i = 0; i < mCheckStatusEachFile.length; i++) {
                FileInfo info = mFileNameList.get(i);
                if (!mCheckStatusEachFile[i] && !info.getIsDir() && !mImportedFilePath.contains(info.getFilePath())) {
                    areAllItemsSelected = false;
                    break;
                }
            }
            return areAllItemsSelected;
        } catch (Exception ex) {
            ExceptionHandler.sendMessageAsync(Thread.currentThread(), ex, 1, TAG);
        }
        return false;

    }

    private class FileListAdapter extends ArrayAdapter<FileInfo> {
        private LayoutInflater mInflater;
        public FileListAdapter(Context context, int textViewResourceId,
                List<FileInfo> objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(mActivity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Recycled rows are reused, so every widget below is reset for the current position.
            if (convertView != null) {
                view = convertView;
            } else {
                view = mInflater.inflate(R.layout.file_browse_item, parent, false);
            }
            FileInfo lFileInfo = mFileNameList.get(position);
            ImageView lFileImage = (ImageView) view
                    .findViewById(R.id.file_image);
            TextView lNameField = (TextView) view.findViewById(R.id.file_name);
            TextView lInfo = (TextView) view.findViewById(R.id.file_info);
            LinearLayout lFileInfoLayout = (LinearLayout) view
                    .findViewById(R.id.file_info_layout);
            // When the folder has a parent, row 0 is the go-parent entry: it shows the go-parent
            // text and a back icon and hides the detail line.
            if (mCurrentFileInfo.getParent() != null && position == 0) {
                lNameField.setText(mReturnToParent);
                lFileInfoLayout.setVisibility(View.GONE);
            } else {
                lNameField.setText(lFileInfo.getFileNameWithoutExt());
                lFileInfoLayout.setVisibility(View.VISIBLE);
            }
            boolean isRoot = mCurrentFileInfo.getParent() == null;
            if (lFileInfo.getIsDir()) {
                lFileImage.setImageResource((mCurrentFileInfo.getParent() != null
                        && position == 0)
                                ? R.drawable.back : R.drawable.folder);
                // A folder's count is shown only when it is nonzero, and never for the go-parent
                // row.
                lInfo.setText(
                        (!isRoot && position == 0) ? "" : (lFileInfo
                                .getCount() == 0 ? ""
                                : String.valueOf(lFileInfo.getCount())));
            } else {
                lFileImage.setImageResource(R.drawable.my_fiction);
                // The file_detail format gets the extension followed by three spaces, plus the
                // file size formatted for display.
                String detail = String
                        .format(
                                mActivity
                                        .getString(R.string.file_detail),
                                (lFileInfo.getFileNameExt() + "   "),
                                Formatter
                                        .formatFileSize(
                                                mActivity,
                                                lFileInfo
                                                        .getFileSize()));
                lInfo.setText(detail);
            }

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.select_check_box);
            checkBox.setVisibility(View.GONE);
            // The old listener is removed before setChecked, so a recycled view cannot write its
            // state into another row's slot.
            checkBox.setOnCheckedChangeListener(null);

            TextView uploaded = (TextView) view
                    .findViewById(R.id.file_uploaded);
            uploaded.setVisibility(View.GONE);

            if (!lFileInfo.getIsDir()) {
                if (mImportedFilePath.contains(lFileInfo.getFilePath())) {
                    uploaded.setText(R.string.imported);
                    uploaded.setVisibility(View.VISIBLE);
                } else {
                    checkBox.setVisibility(View.VISIBLE);
                    // The tag carries this row's position to the listener, because the same view
                    // may later show a different row.
                    checkBox.setTag(position);
                    checkBox.setChecked(mCheckStatusEachFile[position]);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            int positionOfFile = ((Number) buttonView.getTag()).intValue();
                            checkCheckBoxAt(positionOfFile, isChecked, buttonView);
                        }
                    });
                }
            }
            return view;
        }
    }

    /**
     * Shows a progress dialog, closes the data source and reloads it. When the reload completes
     * and the activity is not finishing, the root is reloaded and the dialog dismissed; otherwise
     * close dismisses it through mScanProgressDialog.
     */
    private void scanWithProgressBar() {
        final ProgressDialog progressDialog = ProgressDialog
                .show(mActivity,
                        null,
                        mActivity
                                .getResources()
                                .getText(
                                        R.string.refreshing));
        mScanProgressDialog = progressDialog;
        mFileListData.close();
        mFileListData.reload(new IFileListData.OnReloadCompleteListener() {
            @Override
            public void OnComplete() {
                if (!mActivity.isFinishing()) {
                    reloadRootFolder();
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Dismisses a running scan's dialog and detaches the header, footer and adapter from the list.
     * After this, isClosed reports true.
     */
    public void close() {
        if (mScanProgressDialog != null) {
            mScanProgressDialog.dismiss();
        }
        // The data source is closed here as well, so no reload keeps running against a closed
        // view.
        if (mFileListData != null) {
            mFileListData.close();
        }
        if (mFileListViewHeader != null) {
            mFileListView.removeHeaderView(mFileListViewHeader);
        }

        if (mFileListViewDummyFooter != null) {
            mFileListView.removeFooterView(mFileListViewDummyFooter);
        }
        mFileListView.setAdapter(null);
        mIsColsed = true;
    }

    public boolean isClosed() {
        return mIsColsed;
    }
}
