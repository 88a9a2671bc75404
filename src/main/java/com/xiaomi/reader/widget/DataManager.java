/*
 * Holds the widget's list of recent bookmarks, loaded from ReaderProviderAdapter up to a maximum
 * count, and caches the book looked up for each bookmark. refresh reloads the list and empties the
 * cache together, and positions index into the loaded list.
 */
package com.xiaomi.reader.widget;

import android.content.Context;

import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataManager {
	private Map<Bookmark, FictionInfo> mBookmark2FictionInfos;
	private List<Bookmark> mBookmarks;
	private final int MAX_RECENT_NUM;
	/**
	 * Passed by Listener as the widget size argument to WidgetRefresh.updateLianzai.
	 */
	public static final int WIDGET_2X4 = 6;
	public static final int WIDGET_4X4 = 12;
	
	public DataManager(Context context, int maxRecentNum) {
		MAX_RECENT_NUM = maxRecentNum;
		mBookmark2FictionInfos = new HashMap<Bookmark, FictionInfo>();
		mBookmarks = ReaderProviderAdapter.getCurrentBookmarks(context, MAX_RECENT_NUM);
	}
	
	public void refresh(Context context) {
		if (mBookmarks != null) {
			mBookmarks.clear();
		}
		mBookmark2FictionInfos.clear();
		mBookmarks = ReaderProviderAdapter.getCurrentBookmarks(context, MAX_RECENT_NUM);
	}
	
	public FictionInfo getFictionFromBookMark(Bookmark bookmark, Context context) {
		FictionInfo fiction = null;
		if (bookmark != null) {
			// A cached null cannot be told apart from a miss here, so a bookmark whose book was
			// not found is looked up again on every call.
			FictionInfo localData = mBookmark2FictionInfos.get(bookmark);
			if (localData == null) {
				// With bookId -1 the lookup goes by the bookmark's file path instead of its id.
				if (bookmark.bookId != -1) {				
					fiction = ReaderProviderAdapter.getBook(context, bookmark.bookId);
				}
				else {
					fiction = ReaderProviderAdapter.getBookByPath(context, bookmark.path);
				}
				mBookmark2FictionInfos.put(bookmark, fiction);
			}
			else {
				fiction = localData;
			}
		}
		return fiction;
	}
	
	public int getMaxRecentBookAccount() {
		return MAX_RECENT_NUM;
	}
	
	public Bookmark getBookMark(int position) {
		// A missing list or an out-of-range position gives null instead of throwing.
		if (mBookmarks != null && position >= 0 && position < mBookmarks.size()) {
			return mBookmarks.get(position);
		}
		return null;
	}
	
	public boolean removeBookmark(Bookmark bookmark) {
		if (mBookmarks == null || bookmark == null) {
			return false;
		}
		// Returns true even when the bookmark was not in the list, and its cached book entry is
		// kept.
		mBookmarks.remove(bookmark);
		return true;
	}
	
}
