/*
 * Draws the reader home-screen widgets and opens a book when a widget slot is tapped. updateWidget
 * refreshes the DataManager, picks the 2x4 or 4x4 layout from its mode, and fills every slot
 * through updateWidgetBook. Each slot is either the "more" entry that opens the browser, an empty
 * slot, or a book with a cover bitmap or, failing that, its name. A book slot's click sends a
 * broadcast whose action ends in the slot index, and startReaderBook reads that index back to find
 * the same bookmark and start the reader.
 */
package com.xiaomi.reader.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import com.xiaomi.reader.R;
import com.xiaomi.reader.ReaderUtil;
import com.xiaomi.reader.util.ReaderImageCacheProvider;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * control a group widget
 * 
 */
public class ViewController {
	/**
	 * Supplies the mode (2x4 or 4x4), the bookmark for each slot index and its FictionInfo; the
	 * mode picks the layout and decides which slot is the "more" entry.
	 */
	private DataManager mDataManager; // which kind of widget to be controlled

	private final static String BOOK_ACTION = "android.intent.action.BOOK_";
	private final static String BOOK_SUFFIX = "book";
	private final static int MAX_COL_NUM = 3;

	private final static int DEFAULT_COVER_INDEX = 0;
	private final static int COVER_INDEX = 1;
	private final static int NAME_INDEX = 2;
	private final static int LIANZAI_UPDATE_INDEX = 3;
	/**
	 * Maps keys of the form "book_<row>_<col>" to four view ids, stored in the order given by the
	 * *_INDEX constants above; filled once by init from the static block.
	 */
	private final static HashMap<String, ArrayList<Integer>> STRING2ID = new HashMap<String, ArrayList<Integer>>();

	static {
		init();
	}

	public ViewController(DataManager dataManager) {
		mDataManager = dataManager;
	}

	/**
	 * Modes other than WIDGET_2X4 and WIDGET_4X4 refresh the data but redraw nothing.
	 */
	public void updateWidget(Context context) {
		mDataManager.refresh(context);

		int maxRecentAccount = mDataManager.getMaxRecentBookAccount();
		if (maxRecentAccount == DataManager.WIDGET_2X4) {
			updateWidget_2X(context);
		} else if (maxRecentAccount == DataManager.WIDGET_4X4) {
			updateWidget_4X(context);
		}
	}

	private void updateWidgetBook(Context context, RemoteViews views, int row,
			int col, int index) {
		// For example row 3, col 1 gives "book_3_1"; a key with no entry leaves the slot's views
		// unchanged.
		ArrayList<Integer> bookUI = STRING2ID.get(BOOK_SUFFIX + "_" + row + "_"
				+ col);
		if (bookUI != null) {
			int defaultImageId = bookUI.get(DEFAULT_COVER_INDEX);
			int imageId = bookUI.get(COVER_INDEX);
			int textId = bookUI.get(NAME_INDEX);
			int lianzaiId = bookUI.get(LIANZAI_UPDATE_INDEX);

			// hide cover
			views.setTextViewText(textId, "");
			// The same RemoteViews is reused for every slot and every pass, so each slot is first
			// set to blank and hidden, and a book left over from an earlier draw never stays
			// visible.
			views.setViewVisibility(imageId, View.INVISIBLE);
			views.setViewVisibility(textId, View.INVISIBLE);
			views.setViewVisibility(defaultImageId, View.INVISIBLE);
			views.setViewVisibility(lianzaiId, View.GONE);

			// the last slot opens the book browser
			if (index == 11) {
				views.setViewVisibility(defaultImageId, View.VISIBLE);
				views.setViewVisibility(imageId, View.INVISIBLE);
				views.setViewVisibility(textId, View.VISIBLE);
				views.setImageViewResource(defaultImageId,
						R.drawable.widget_reader_more);
				Intent i = new Intent("com.xiaomi.reader.browser");
				i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				PendingIntent pending = PendingIntent.getActivity(context, 0,
						i, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(defaultImageId, pending);
			} else if (index == 5 && mDataManager.getMaxRecentBookAccount() == DataManager.WIDGET_2X4) {
				views.setViewVisibility(defaultImageId, View.VISIBLE);
				views.setViewVisibility(imageId, View.INVISIBLE);
				views.setViewVisibility(textId, View.VISIBLE);
				views.setImageViewResource(defaultImageId,
						R.drawable.widget_reader_more);
				Intent i = new Intent("com.xiaomi.reader.browser");
				i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				PendingIntent pending = PendingIntent.getActivity(context, 0,
						i, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(defaultImageId, pending);
			} else {
				// With no bookmark at this index the slot stays blank as reset above.
				Bookmark bookmark = mDataManager.getBookMark(index);
				if (bookmark != null) {
					FictionInfo info = mDataManager.getFictionFromBookMark(
							bookmark, context);
					if (null == info) {
						// When the bookmark has no fiction info it is dropped, and the same slot
						// is drawn again with whatever getBookMark now returns for this index;
						// nothing is drawn if removal fails.
						if (mDataManager.removeBookmark(bookmark)) {
							updateWidgetBook(context, views, row, col, index);
						}
					} else {
						views.setViewVisibility(imageId, View.VISIBLE);
						views.setViewVisibility(textId, View.VISIBLE);
						views.setViewVisibility(defaultImageId, View.VISIBLE);
						views.setImageViewResource(defaultImageId,
								R.drawable.widget_reader_book_cover);
						// The action carries the mode and the slot index, e.g. mode m and index 4
						// give "android.intent.action.BOOK_m_4"; startReaderBook reads only the
						// part after the last underscore.
						Intent i = new Intent(BOOK_ACTION
								+ mDataManager.getMaxRecentBookAccount() + "_"
								+ index);
						// All slots use request code 0, but their actions differ, so each slot
						// gets its own PendingIntent and FLAG_UPDATE_CURRENT only replaces that
						// slot's extras.
						PendingIntent pending = PendingIntent.getBroadcast(
								context, 0, i,
								PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(defaultImageId, pending);
						if (ReaderUtil.isBookUpdated(info.id)) {
							views.setViewVisibility(lianzaiId, View.VISIBLE);
						}
						try {
							String coverPath = Helper.getBookCoverUrl(info.id);
							File cover = new File(coverPath);
							// When no local cover file exists yet, the cover is copied into the
							// cover root as "<id>.jpg", which should match the path checked here.
							if (!cover.isFile()) {
								ReaderImageCacheProvider.instance().initialize();
								ReaderImageCacheProvider
										.instance()
										.moveFictionCover(
												info.coverUrl,
												Helper.getBookCoverRoot(),
												info.id + ".jpg");
							}

							// exists() is asked again after the move, so a cover copied just now
							// is shown on this same pass.
							if (cover.exists()) {
								Bitmap bitmap = BitmapFactory
										.decodeFile(coverPath);
								Bitmap newBitmap = Bitmap
										.createScaledBitmap(
												bitmap,
												context.getResources()
														.getDimensionPixelSize(
																R.dimen.reader_widget_cover_width),
												context.getResources()
														.getDimensionPixelSize(
																R.dimen.reader_widget_cover_height),
												true);
								// createScaledBitmap may return the source itself when no scaling
								// is needed, so the original is recycled only when it is a
								// different object.
								if (newBitmap != bitmap) {
									bitmap.recycle();
								}
								views.setImageViewBitmap(imageId, newBitmap);

								// Returning here keeps the name text empty, so a book with a cover
								// shows only the image.
								return;
							}
						} catch (Exception e) {
						}

						// no cover image: show the book name instead
						views.setViewVisibility(imageId, View.INVISIBLE);
						views.setTextViewText(textId, info.name);
					}
				}
			}
		}
	}

	private void updateWidget_2X(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_2x4);
		int index = 0, row = 0, col = 0;
		// First row of the 2x4 layout: indices 0 to 2 go to layout row 0.
		while (col < MAX_COL_NUM) {
			updateWidgetBook(context, views, row, col, index);
			col += 1;
			index += 1;
		}

		// The 2x4 layout's second row uses the row-3 view ids, so indices 3 to 5 go to "book_3_0"
		// to "book_3_2".
		row = 3;
		col = 0;
		while (col < MAX_COL_NUM) {
			updateWidgetBook(context, views, row, col, index);
			col += 1;
			index += 1;
		}

		// One RemoteViews holding all slots is pushed to every placed instance of this provider,
		// so all of them show the same books.
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = manager
				.getAppWidgetIds(new ComponentName(context, Widget_2x4.class));
		manager.updateAppWidget(appWidgetIds, views);
	}

	private void updateWidget_4X(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_4x4);
		int index = 0, row = 0, col = 0;
		// Rows 0 to 3 inclusive, because MAX_COL_NUM is 3 and the test is <=, giving 12 slots
		// where index = row * 3 + col.
		while (row <= MAX_COL_NUM) {
			while (col < MAX_COL_NUM) {
				updateWidgetBook(context, views, row, col, index);

				col += 1;
				index += 1;
			}
			col = 0;
			row += 1;
		}

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = manager
				.getAppWidgetIds(new ComponentName(context, Widget_4x4.class));
		manager.updateAppWidget(appWidgetIds, views);
	}

	/**
	 * responding the click of book icon, open the book
	 */
	public void startReaderBook(Intent intent, Context context) {
		String string = intent.getAction();
		// Only the number after the last underscore counts, so the mode part of the action is
		// ignored; an action with no underscore does nothing, and a non-numeric tail is logged and
		// dropped.
		int index = string.lastIndexOf("_");
		if (index >= 0) {
			int bookIndex;
			try {
				bookIndex = Integer.parseInt(string.substring(index + 1));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}

			Bookmark bookmark = mDataManager.getBookMark(bookIndex);
			if (bookmark != null) {
			FictionInfo info = mDataManager.getFictionFromBookMark(bookmark,
					context);
				if (info != null) {
			// The reader is given the book id, type and file path of the same bookmark the slot
			// drew, along with a flag marking a shortcut launch.
			Intent i = new Intent("com.xiaomi.reader.READER");
					i.putExtra("book_id", info.id);
					i.putExtra("book_type", info.resourceType);
					i.putExtra("book_path", bookmark.path);
					i.putExtra("reader_book_shortcut", true);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
					
					// The updated flag is cleared only after the reader is started, so the next
					// redraw hides this book's lianzai badge.
					if (ReaderUtil.isBookUpdated(info.id)) {
						ReaderUtil.removeUpdatedBook(info.id);
					}
				}
			}
		}
	}

	/**
	 * Each list must keep the order default cover, cover, name, lianzai, to match the *_INDEX
	 * constants. Calling it again replaces every entry with an equal list.
	 */
	public static void init() {
		ArrayList<Integer> ids0_0 = new ArrayList<Integer>();
		ids0_0.add(R.id.book_default_cover_0_0);
		ids0_0.add(R.id.book_cover_0_0);
		ids0_0.add(R.id.cover_name_0_0);
		ids0_0.add(R.id.book_lianzai_update_0_0);
		STRING2ID.put(BOOK_SUFFIX + "_0_0", ids0_0);

		ArrayList<Integer> ids0_1 = new ArrayList<Integer>();
		ids0_1.add(R.id.book_default_cover_0_1);
		ids0_1.add(R.id.book_cover_0_1);
		ids0_1.add(R.id.cover_name_0_1);
		ids0_1.add(R.id.book_lianzai_update_0_1);
		STRING2ID.put(BOOK_SUFFIX + "_0_1", ids0_1);

		ArrayList<Integer> ids0_2 = new ArrayList<Integer>();
		ids0_2.add(R.id.book_default_cover_0_2);
		ids0_2.add(R.id.book_cover_0_2);
		ids0_2.add(R.id.cover_name_0_2);
		ids0_2.add(R.id.book_lianzai_update_0_2);
		STRING2ID.put(BOOK_SUFFIX + "_0_2", ids0_2);

		ArrayList<Integer> ids1_0 = new ArrayList<Integer>();
		ids1_0.add(R.id.book_default_cover_1_0);
		ids1_0.add(R.id.book_cover_1_0);
		ids1_0.add(R.id.cover_name_1_0);
		ids1_0.add(R.id.book_lianzai_update_1_0);
		STRING2ID.put(BOOK_SUFFIX + "_1_0", ids1_0);

		ArrayList<Integer> ids1_1 = new ArrayList<Integer>();
		ids1_1.add(R.id.book_default_cover_1_1);
		ids1_1.add(R.id.book_cover_1_1);
		ids1_1.add(R.id.cover_name_1_1);
		ids1_1.add(R.id.book_lianzai_update_1_1);
		STRING2ID.put(BOOK_SUFFIX + "_1_1", ids1_1);

		ArrayList<Integer> ids1_2 = new ArrayList<Integer>();
		ids1_2.add(R.id.book_default_cover_1_2);
		ids1_2.add(R.id.book_cover_1_2);
		ids1_2.add(R.id.cover_name_1_2);
		ids1_2.add(R.id.book_lianzai_update_1_2);
		STRING2ID.put(BOOK_SUFFIX + "_1_2", ids1_2);

		ArrayList<Integer> ids2_0 = new ArrayList<Integer>();
		ids2_0.add(R.id.book_default_cover_2_0);
		ids2_0.add(R.id.book_cover_2_0);
		ids2_0.add(R.id.cover_name_2_0);
		ids2_0.add(R.id.book_lianzai_update_2_0);
		STRING2ID.put(BOOK_SUFFIX + "_2_0", ids2_0);

		ArrayList<Integer> ids2_1 = new ArrayList<Integer>();
		ids2_1.add(R.id.book_default_cover_2_1);
		ids2_1.add(R.id.book_cover_2_1);
		ids2_1.add(R.id.cover_name_2_1);
		ids2_1.add(R.id.book_lianzai_update_2_1);
		STRING2ID.put(BOOK_SUFFIX + "_2_1", ids2_1);

		ArrayList<Integer> ids2_2 = new ArrayList<Integer>();
		ids2_2.add(R.id.book_default_cover_2_2);
		ids2_2.add(R.id.book_cover_2_2);
		ids2_2.add(R.id.cover_name_2_2);
		ids2_2.add(R.id.book_lianzai_update_2_2);
		STRING2ID.put(BOOK_SUFFIX + "_2_2", ids2_2);

		ArrayList<Integer> ids3_0 = new ArrayList<Integer>();
		ids3_0.add(R.id.book_default_cover_3_0);
		ids3_0.add(R.id.book_cover_3_0);
		ids3_0.add(R.id.cover_name_3_0);
		ids3_0.add(R.id.book_lianzai_update_3_0);
		STRING2ID.put(BOOK_SUFFIX + "_3_0", ids3_0);

		ArrayList<Integer> ids3_1 = new ArrayList<Integer>();
		ids3_1.add(R.id.book_default_cover_3_1);
		ids3_1.add(R.id.book_cover_3_1);
		ids3_1.add(R.id.cover_name_3_1);
		ids3_1.add(R.id.book_lianzai_update_3_1);
		STRING2ID.put(BOOK_SUFFIX + "_3_1", ids3_1);

		ArrayList<Integer> ids3_2 = new ArrayList<Integer>();
		ids3_2.add(R.id.book_default_cover_3_2);
		ids3_2.add(R.id.book_cover_3_2);
		ids3_2.add(R.id.cover_name_3_2);
		ids3_2.add(R.id.book_lianzai_update_3_2);
		STRING2ID.put(BOOK_SUFFIX + "_3_2", ids3_2);

	}
}
