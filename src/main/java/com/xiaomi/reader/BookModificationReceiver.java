/*
 * Handles three broadcasts. A book-modified broadcast carries a command byte that deletes a stored
 * book, adds a book with its chapters, or updates a stored book's path. A request-UNID broadcast
 * answers with this app's ID pair, but only once one exists. A UNID broadcast from another package
 * replaces the stored ID pair when its values are usable. Any other action is ignored.
 */
package com.xiaomi.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.reader.widget.WidgetRefresh;
import com.xiaomi.xshare.common.Command;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.reader.FictionInfo;

public class BookModificationReceiver extends BroadcastReceiver {
    private static final String TAG = BookModificationReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.xiaomi.xshare.bookModified".equals(action)) {
            // A missing command extra yields Command.NONE, which no case matches, so it falls to
            // the warning in default.
            byte command = intent.getByteExtra("command", Command.NONE);
            switch (command) {

                case Command.DELETE_BOOK: {
                    // A missing id becomes -1. Deletion then depends on getBook finding a book for
                    // that id.
                    long bookId = intent.getLongExtra("book_id", -1);

                    FictionInfo fiction = ReaderProviderAdapter.getBook(context, bookId);
                    // Deletes only a book that is stored, so a repeated delete broadcast changes
                    // nothing and does not refresh the widget again.
                    if (fiction != null) {
                        ReaderProviderAdapter.deleteBook(context, bookId, false);
                        WidgetRefresh.refreshWidget(context);
                    }
                    break;
                }

                case Command.ADD_BOOK:
                {
                    FictionInfo info = intent.getParcelableExtra("book_info");
                    // Adds the book only if its id is not stored yet, so a duplicate add broadcast
                    // leaves the existing row alone.
                    if (ReaderProviderAdapter.getBook(context, info.id) == null) {
                        ReaderProviderAdapter.addBook(context, info);

                        // Chapters are stored only for FICTION_LIANZAI books that arrive with a
                        // non-null chapter list.
                        if (info.resourceType == FictionInfo.FICTION_LIANZAI && info.chapters != null) {
                            ReaderProviderAdapter.addChapters(context, info.chapters);
                        }
                    }
                    break;
                }

                case Command.BOOKPATH: {
                    long bId = intent.getLongExtra("book_id", -1);
                    String bookpath = intent.getStringExtra("book_path");
                    // Without a book_id extra the id stays -1 and the path update is skipped.
                    if (bId != -1) {
                        ReaderProviderAdapter.updateBookPath(context, bId, bookpath);
                    }
                }
                    break;

                default:
                    Log.w(TAG, "unrecognized command: " + command);
            }
        }
        else if ("com.xiaomi.common.REQUEST_UNID".equals(action)) {
            // someone requests our UNID
            int unid = UNIDManager.instance().getXShareUNID(context);
            // A UNID of 0 means none has been computed yet, so nothing is broadcast.
            if (unid != 0) {            
                // broadcast our UNID to everyone
                final String uuid = UNIDManager.instance().getXShareRandomUUID(context); 
                Helper.sendUNIDBroadcast(context, "com.xiaomi.reader", uuid, unid);
            }
        }
        else if ("com.xiaomi.common.UNID".equals(action)) {
            // someone broadcast his computed UNID, we adopt it if it's not Reader's own
            String sourcePackage = intent.getStringExtra("unid_source");
            // Ignores its own broadcast, so this app never overwrites its IDs with values it just
            // sent.
            if ("com.xiaomi.reader".equals(sourcePackage))
                return;
            int unid = intent.getIntExtra("unid", 0);
            String uuid = intent.getStringExtra("uuid");
            // Both parts are required. A non-positive unid or an empty uuid is logged and dropped.
            if (unid > 0 && !TextUtils.isEmpty(uuid)) {            
                // yes, accept this UNID           
                UNIDManager.instance().overwriteIDs(context, uuid, unid);
            }
            else {
                Log.w(TAG, "who is broadcasting rubbish UNID ?!!");
            }
        }
    }

}
