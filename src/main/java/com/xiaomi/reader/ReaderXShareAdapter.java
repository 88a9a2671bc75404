/*
 * Links this reader to the companion package: it launches that package's activities, offers to
 * download and install it when it is missing or too old, and copies its book and chapter rows into
 * this app's provider. Launch methods check that the package is installed, that isCompatible
 * accepts it and that the action resolves, and otherwise show one of two dialogs whose confirm
 * button starts the download. syncXShareBookData reads the companion fiction rows of one type into
 * string arrays and bulk-inserts them under renamed columns, returning their ids;
 * syncLianzaiBookChapter uses those ids to copy chapter rows the same way, one book at a time. The
 * broadcast helpers tell listeners that a book was deleted, missed or lost its path.
 */
package com.xiaomi.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.xiaomi.common.Network;
import com.xiaomi.reader.provider.ReaderColumns;
import com.xiaomi.reader.upgrade.ReaderVersionChecker;
import com.xiaomi.xshare.common.Command;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

public final class ReaderXShareAdapter {
    /**
     * Column order matters: syncXShareBookData reads each row by index and maps index 0 to _id, 1
     * to book_url and so on through 9 to encoding.
     */
    public static final String[] XSHARE_FICTION_PROJECTION = new String[] {
            "_id", "url",
            "nickname", "original_author",
            "content", "category",
            "path", "resource_type",
            "book_cover", "book_encoding",
    };

    /**
     * Same positional rule: indices 0 to 3 map to book_id, chapter_index, chapter_title and
     * chapter_remote_url in syncLianzaiBookChapter.
     */
    public static final String[] XSHARE_CHAPTER_PROJECTION = new String[] {
            "book_id", "chapter_index",
            "chapter_title", "chapter_remote_url",
    };

    public static final Uri CONTENT_FICTION_URI = Uri.parse("content://com.xiaomi.xshare/fiction");

    /**
     * Chapters come from a different authority than fictions, so the two queries go to separate
     * providers.
     */
    public static final Uri CONTENT_CHAPTER = Uri.parse("content://com.xiaomi.xshare.reader/chapters");

    private ReaderXShareAdapter() {
    }

    /**
     * Built fresh on each call. Confirm starts the download and cancel only closes the dialog.
     */
    private static Dialog getInstallDialog(final Activity context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.install_xshare)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload(context);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        return dialog;
    }

    /**
     * Same buttons as the install dialog. Only the message differs, for an installed package that
     * fails the compatibility or intent check.
     */
    private static Dialog getCompatibleDialog(final Activity context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.install_compatible_xshare)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload(context);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        return dialog;
    }

    /**
     * Shows an indeterminate progress dialog, downloads the companion APK into the app's private
     * file "xshare.apk" and, on success, asks the system to install it. The progress dialog is
     * dismissed only from the download callback.
     */
    private static void startDownload(final Activity context) {
        final ProgressDialog progressDialog = ProgressDialog.show(
                context, "", context.getString(R.string.downloading), true);
        FileOutputStream output = null;
        try {
            // The same file name is resolved again with getFileStreamPath when building the
            // install intent, so the two names must stay equal.
            output = context.openFileOutput("xshare.apk", Context.MODE_WORLD_READABLE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (output != null) {
            // The debug or release update URL is chosen the same way as in ReaderBrowserActivity,
            // then turned into an APK URL using the template.
            String downloadUrl = ReaderVersionChecker.getRemoteApkFileUrl(
                    ReaderUtil.isDebugBuild() ? NetworkHelper.URL_XSHARE_UPDATE_DEBUG
                            : NetworkHelper.URL_XSHARE_UPDATE,
                    NetworkHelper.XSHARE_TEMPLATE);
            Network.beginDownloadFile(downloadUrl, output, new Network.PostDownloadHandler() {
                @Override
                public void OnPostDownload(boolean sucess) {
                    // If the activity is finishing by the time the download ends, the callback
                    // does nothing: no dismiss, install prompt or toast.
                    if (!context.isFinishing()) {
                        progressDialog.dismiss();
                        if (sucess) {
                            // Opens the downloaded file with the package-archive MIME type, which
                            // hands it to the system installer.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(
                                    Uri.fromFile(context.getFileStreamPath("xshare.apk")),
                                    "application/vnd.android.package-archive");
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, R.string.reader_buffering_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Start an activity of xshare.
     * 
     * @param activity the original activity
     * @param packageName the package name of xshare.
     * @param action the action of the xshare activity.
     * @param finish indicate whether should finish original activity or not.
     * @param animate indicate whether animation is enabled or not.
     */
    public static void startXShareActivity(Activity activity, String packageName,
            String action, boolean finish, boolean animate) {
        // Three outcomes: package missing gives the install dialog; installed but rejected by
        // isCompatible or with no activity for the action gives the compatibility dialog;
        // otherwise the activity is started.
        if (Helper.isApplicationInstalled(activity, packageName)) {
            if (ReaderUtil.isCompatible(Helper.getApplicationInfo(activity, packageName))
                    && Helper.isIntentAvailable(activity, action)) {
                Intent intent = new Intent(action);
                if (!finish) {
                    // The extra is added only when the caller stays open, so the started screen
                    // can tell it was opened over a live caller.
                    intent.putExtra("online_local_leaf", true);
                }
                activity.startActivity(intent);
                if (!animate) {
                    // Zero enter and exit animations suppress the transition when animate is
                    // false.
                    Helper.overridePendingTransition(activity, 0, 0);
                }
                if (finish) {
                    activity.finish();
                }
            } else {
                getCompatibleDialog(activity).show();
            }
        } else {
            getInstallDialog(activity).show();
        }
    }

    /**
     * Convenience overload that always finishes the calling activity.
     */
    public static void startReaderActivity(Activity activity, String packageName,
            String action, boolean animate) {
        startReaderActivity(activity, packageName, action, animate, true);
    }

    /**
     * Start reader activity of xshare.
     * 
     * @param activity the original activity
     * @param packageName the package name of reader;
     * @param action the action of reader activity.
     * @param animate indicate whether animation is enabled or not.
     * @param finish indicate whether should finish original activity or not.
     */
    public static void startReaderActivity(Activity activity, String packageName,
            String action, boolean animate, boolean finish) {
        // Same checks and dialogs as startXShareActivity, but no extra is added to the intent.
        if (Helper.isApplicationInstalled(activity, packageName)) {
            if (ReaderUtil.isCompatible(Helper.getApplicationInfo(activity, packageName))
                    && Helper.isIntentAvailable(activity, action)) {
                Intent intent = new Intent(action);
                activity.startActivity(intent);
                if (!animate) {
                    Helper.overridePendingTransition(activity, 0, 0);
                }
                if (finish) {
                    activity.finish();
                }
            } else {
                getCompatibleDialog(activity).show();
            }
        } else {
            getInstallDialog(activity).show();
        }
    }

    /**
     * All three broadcast helpers use the same action and differ only in the command code sent
     * with the book id.
     */
    public static void sendBookDeletedBroadcast(Context context, long bookId) {
        Helper.checkNull(context, "context");
        Intent intent = new Intent("com.xiaomi.reader.bookModified");
        intent.putExtra("command", Command.DELETE_BOOK);
        intent.putExtra("book_id", bookId);
        context.sendBroadcast(intent);
    }

    public static void sendBookMissedBroadcast(Context context, long bookId) {
        Helper.checkNull(context, "context");
        Intent intent = new Intent("com.xiaomi.reader.bookModified");
        intent.putExtra("command", Command.MISS_BOOK);
        intent.putExtra("book_id", bookId);
        context.sendBroadcast(intent);
    }

    public static void sendBookPathMissingBroadcast(Context context, long bookId) {
        Helper.checkNull(context, "context");
        Intent intent = new Intent("com.xiaomi.reader.bookModified");
        intent.putExtra("command", Command.MISS_BOOKPATH);
        intent.putExtra("book_id", bookId);
        context.sendBroadcast(intent);
    }

    /**
     * Synchronized book information
     */
    public static ArrayList<Long> syncXShareBookData(Activity context, int resourceType) {
        // Only the two resource types handled by BookAsyncTask are accepted; any other value
        // throws before the provider is queried.
        Helper.checkNull(context, "context");
        if ((resourceType != FictionInfo.FICTION_XHSARE)
                && (resourceType != FictionInfo.FICTION_LIANZAI)) {
            throw new IllegalArgumentException("invalid book type " + resourceType);
        }

        Cursor cursor = null;
        ArrayList<Long> rets = new ArrayList<Long>();
        ArrayList<String[]> books = new ArrayList<String[]>();
        try {
            // Filters on the requested resource type and a fixed type value of 2, with no sort
            // order, so rows come back in provider order.
            cursor = context.getContentResolver().query(CONTENT_FICTION_URI,
                    XSHARE_FICTION_PROJECTION,
                    "resource_type = ? AND type = ?", new String[] {
                            String.valueOf(resourceType), String.valueOf(2) },
                    null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String[] row = new String[cursor.getColumnCount()];
                    // Column 0 is _id in the projection; each id is collected for the return value
                    // as well as copied into the row.
                    rets.add(cursor.getLong(0));
                    for (int i = 0; i < row.length; i++) {
                        // Every column is read as a string, so numeric values are inserted as
                        // their text form.
                        row[i] = cursor.getString(i);
                    }
                    books.add(row);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // With no rows, nothing is inserted and the empty id list is returned.
        if (books.size() != 0) {
            ContentValues[] cvs = new ContentValues[books.size()];
            for (int i = 0; i < cvs.length; i++) {
                ContentValues values = new ContentValues();
                String[] strValues = books.get(i);
                values.put("_id", strValues[0]);
                values.put("book_url", strValues[1]);
                values.put("book_name", strValues[2]);
                values.put("author", strValues[3]);
                values.put("abstract", strValues[4]);
                values.put("category", strValues[5]);
                values.put("path", strValues[6]);
                values.put("resource_type", strValues[7]);
                values.put("cover_url", strValues[8]);
                values.put("encoding", strValues[9]);
                cvs[i] = values;
            }

            // One bulkInsert for the whole batch; how it handles rows whose _id already exists is
            // up to the reader provider.
            context.getContentResolver().bulkInsert(ReaderColumns.CONTENT_URI_BOOK, cvs);
        }

        return rets;
    }

    /**
     * For each id, reads that book's chapter rows from the companion provider and bulk-inserts
     * them into the reader's chapter table. A book with no chapters is skipped without an insert.
     */
    public static void syncLianzaiBookChapter(Activity context, ArrayList<Long> ids) {
        Helper.checkNull(context, "context");
        Helper.checkNull(ids, "ids");

        int bookCount = ids.size();
        if (bookCount == 0) {
            return;
        }

        Cursor cursor = null;
        // Each book gets its own query and insert, and the cursor is closed in finally before the
        // next book is read.
        for (int i = 0; i < bookCount; i++) {
            long id = ids.get(i);
            ArrayList<String[]> chapters = new ArrayList<String[]>();
            try {
                // read all chapters of this book
                cursor = context.getContentResolver().query(CONTENT_CHAPTER,
                        XSHARE_CHAPTER_PROJECTION, "book_id = ?",
                        new String[] { String.valueOf(id) },
                        null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String[] row = new String[cursor.getColumnCount()];
                        for (int j = 0; j < row.length; j++) {
                            row[j] = cursor.getString(j);
                        }
                        chapters.add(row);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (chapters.size() != 0) {
                ContentValues[] cvs = new ContentValues[chapters.size()];
                for (int j = 0; j < cvs.length; j++) {
                    ContentValues values = new ContentValues();
                    String[] strValues = chapters.get(j);
                    values.put("book_id", strValues[0]);
                    values.put("chapter_index", strValues[1]);
                    values.put("chapter_title", strValues[2]);
                    values.put("chapter_remote_url", strValues[3]);
                    cvs[j] = values;
                }
                context.getContentResolver().bulkInsert(ReaderColumns.CONTENT_URI_CHAPTER, cvs);
            }
        }
    }
}
