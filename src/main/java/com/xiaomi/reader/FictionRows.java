package com.xiaomi.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.reader.util.ReaderBufferedImageProvider;
import com.xiaomi.reader.util.ReaderImageCacheProvider;
import com.xiaomi.xshare.common.BufferedImageProvider;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.ImageViewHolder;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;

/**
 * Fills the book rows of the local and the recent book lists: background, cover, name, type and
 * author, and for serialized books the latest chapter and the updated badge.
 */
class FictionRows {
    private final Activity mActivity;

    private final BufferedImageProvider mBookCoverImageProvider;

    private final String mImportedBookName;

    private final String mDownloadedBookName;

    private final String mLianZaiBookName;

    FictionRows(Activity activity) {
        mActivity = activity;
        mBookCoverImageProvider = new ReaderBufferedImageProvider(activity, 0, "book_covers", false);
        mImportedBookName = activity.getString(R.string.book_name_imported);
        mLianZaiBookName = activity.getString(R.string.book_name_lianzai);
        mDownloadedBookName = activity.getString(R.string.book_name_allinone);
    }

    void bind(View view, int position, FictionInfo info) {
        // Alternate the item's background color.
        if ((position & 1) > 0) {
            view.setBackgroundResource(R.color.fiction_list_bg1);
        } else {
            view.setBackgroundResource(R.color.fiction_list_bg2);
        }

        setBookCover(view, position, info);

        // Set book name.
        TextView fictionName = (TextView) view.findViewById(R.id.fiction_name);
        fictionName.setText(info.name);

        // Set book type.
        TextView fictionType = (TextView) view.findViewById(R.id.fiction_type);
        if (info.resourceType == 1) {
            fictionType.setText(mImportedBookName);
        } else if (info.resourceType == 0) {
            fictionType.setText(mDownloadedBookName);
        } else if (info.resourceType == 3) {
            fictionType.setText(mLianZaiBookName);
        }

        // Set book author.
        TextView originalAuthor = (TextView) view.findViewById(R.id.fiction_author);

        String authorName;
        if (TextUtils.isEmpty(info.original_author)) {
            authorName = mActivity.getResources().getString(R.string.fiction_no_original_author);
        } else {
            authorName = info.original_author;
        }
        String fictionAuthor = mActivity.getString(R.string.book_writer, authorName);
        originalAuthor.setText(fictionAuthor);

        // Only serialized books show the latest chapter title (empty when none is stored) and
        // the updated badge; INVISIBLE keeps the badge's space in the row.
        if (info.resourceType == 3) {
            TextView latestUpdate = (TextView) view.findViewById(R.id.latest_update);
            Chapter chapter = ReaderProviderAdapter.getLatestChapter(
                    mActivity, info.id);
            latestUpdate.setText(mActivity.getString(R.string.latest_update_chapters,
                    (chapter == null) ? "" : chapter.title));

            TextView chapterUpdate = (TextView) view.findViewById(R.id.chapter_updated);
            if (ReaderUtil.isBookUpdated(info.id)) {
                chapterUpdate.setVisibility(View.VISIBLE);
            } else {
                chapterUpdate.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Set covers for specified list item.
     * 
     * @param listViewItem {@link ListView} Item.
     * @param pos Position of the list item.
     * @param fictionInfo The corresponding fiction information.
     */
    private void setBookCover(View listViewItem, int pos, FictionInfo fictionInfo) {
        ImageView view = (ImageView) listViewItem.findViewById(R.id.book_cover);
        TextView bookName = (TextView) listViewItem.findViewById(R.id.cover_name);
        // Reset to the default cover first so a recycled row never keeps the previous book's image
        // while loading.
        view.setImageResource(R.drawable.cover);
        try {
            String coverPath = Helper.getBookCoverUrl(fictionInfo.id);
            // A cover already on disk wins over the remote URL; it is scaled to the cover
            // dimensions and the full-size bitmap is recycled once the scaled copy exists.
            if (new File(coverPath).exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(coverPath);
                Bitmap smallBitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        mActivity.getResources().getDimensionPixelSize(R.dimen.reader_cover_width),
                        mActivity.getResources().getDimensionPixelSize(R.dimen.reader_cover_height), true);
                bitmap.recycle();
                view.setImageBitmap(smallBitmap);
                bookName.setVisibility(View.GONE);
                return;
            }
            if (!TextUtils.isEmpty(fictionInfo.coverUrl)) {
                // The remote cover is loaded through the image provider, then moved into the cover
                // root as id plus ".jpg".
                mBookCoverImageProvider.setImage(view,
                        new ImageViewHolder(pos, fictionInfo.name, fictionInfo.coverUrl), null);

                ReaderImageCacheProvider.instance().moveFictionCover(fictionInfo.coverUrl,
                        Helper.getBookCoverRoot(), fictionInfo.id + ".jpg");
                bookName.setVisibility(View.GONE);
                return;
            }
        } catch (Exception e) { 
            // Use the default image.
        }
        bookName.setVisibility(View.VISIBLE);
        bookName.setText(fictionInfo.name);
    }
}
