/*
 * Maps the reader's bookmarks, books and chapters between their Java objects and the rows of three
 * content-provider tables addressed by ReaderColumns URIs. Most reads build a selection, run a
 * ContentResolver query, turn each cursor row into a Bookmark, FictionInfo or Chapter by column
 * position, and close the cursor in a finally block. Writes build their ContentValues through the
 * shared getContentValues helpers. Bookmarks carry a mark type: normal rows are user marks,
 * current rows record a reading position, and the current-type readers take the newest row by
 * time. Rows link to books through book_id, which deleteBook uses to clear a book's bookmarks and
 * chapters along with the book.
 */
package com.xiaomi.reader.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.xiaomi.reader.ReaderXShareAdapter;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.common.reader.Paragraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Reads and writes books, bookmarks and chapters through the reader content
 * provider.
 */
public final class ReaderProviderAdapter {

	/**
	 * Values stored in the mark_type column; every bookmark query filters on one of them to keep
	 * user marks and reading-position rows apart.
	 */
	public static final int MARK_TYPE_NORMAL = 0;
	public static final int MARK_TYPE_CURRENT = 1;

	/**
	 * Save one bookmark into bookmark store.
	 */
	public static void addBookmark(Context context, Bookmark bookmark) {
		addBookmark(context, bookmark, MARK_TYPE_NORMAL);
	}

	/**
	 * Stores the bookmark as a current row, the kind the getCurrentBookmark methods read back.
	 */
	public static void addCurrentBookmark(Context context, Bookmark bookmark) {
		addBookmark(context, bookmark, MARK_TYPE_CURRENT);
	}

	/**
	 * Save one bookmark of the given mark type into bookmark store.
	 */
	public static void addBookmark(Context context, Bookmark bookmark, int type) {

		// The marked paragraph is checked too because getContentValues dereferences it for three
		// columns.
		Helper.checkNull(context, "context");
		Helper.checkNull(bookmark, "bookmark");
		Helper.checkNull(bookmark.markedParagrahp, "bookmark.markedParagrahp");

		// The type is written into the caller's object before the values are built, so the passed
		// bookmark afterwards carries the stored type.
		bookmark.type = type;
		// The row id the provider assigns becomes the bookmark's id, so it can be deleted later.
		Uri uri = context.getContentResolver().insert(
				ReaderColumns.CONTENT_URI_BOOKMARK, getContentValues(bookmark));
		bookmark.id = ContentUris.parseId(uri);
	}

	/**
	 * Builds a bookmark row without _id, so the provider assigns the id on insert. Both the single
	 * and the bulk addBookmark use it, and markedParagrahp must not be null.
	 */
	public static ContentValues getContentValues(Bookmark bookmark) {
		ContentValues values = new ContentValues();
		values.put("path", bookmark.path);
		values.put("visiable_char", bookmark.visiableChar);
		values.put("time", bookmark.markTime);
		values.put("start_bytes", bookmark.markedParagrahp.startBytes);
		values.put("bytes_count", bookmark.markedParagrahp.bytesCount);
		values.put("paragraph", bookmark.markedParagrahp.message);
		values.put("mark_type", bookmark.type);
		values.put("book_id", bookmark.bookId);
		values.put("chapter_index", bookmark.chapterIndex);
		return values;
	}

	/**
	 * Delete one bookmark in bookmark store.
	 */
	public static void deleteBookmark(Context context, Bookmark bookmark) {
		Helper.checkNull(context, "context");
		Helper.checkNull(bookmark, "bookmark");

		// Removes only the row whose _id equals bookmark.id; path and type are not consulted.
		context.getContentResolver().delete(
				ReaderColumns.CONTENT_URI_BOOKMARK, "_id = ?",
				new String[] { String.valueOf(bookmark.id) });
	}

	/**
	 * Query normal bookmarks of one book path from bookmark store.
	 */
	public static ArrayList<Bookmark> getBookmarks(Context context, String path) {
		Helper.checkString(path, "path");
		Bookmark bookmark;
		// The column order fixes the cursor indices read below, from 0 for _id to 7 for the
		// paragraph text.
		final String columns[] = new String[] { "_id", "book_id",
				"chapter_index", "visiable_char", "time", "start_bytes",
				"bytes_count", "paragraph" };
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();

		Cursor c = null;
		try {
			// No sort order is passed, so the list order is whatever the provider returns.
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_BOOKMARK, columns,
					"path = ? AND mark_type = ?",
					new String[] { path, String.valueOf(MARK_TYPE_NORMAL) },
					null);

			if (null == c) {
				return bookmarks;
			}
			// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop adds
			// nothing and an empty list is returned.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				int id = c.getInt(0);
				long bookId = c.getLong(1);
				int chapterIndex = c.getInt(2);
				int char1 = c.getInt(3);
				long time = c.getLong(4);
				int start_bytes = c.getInt(5);
				int bytes_count = c.getInt(6);
				String msg = c.getString(7);

				// The queried path is reused for each bookmark instead of being read from a
				// column, since every row matched it.
				bookmark = new Bookmark(id, path, new Paragraph(start_bytes,
						bytes_count, msg), char1, time, bookId, chapterIndex);
				bookmarks.add(bookmark);
				c.moveToNext();
			}
			return bookmarks;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Returns the newest current bookmark stored under the path, or null when the query yields no
	 * cursor or no row.
	 */
	public static Bookmark getCurrentBookmark(Context context, String path) {
		Helper.checkString(path, "path");
		final String columns[] = new String[] { "_id", "book_id",
				"chapter_index", "visiable_char", "time", "start_bytes",
				"bytes_count", "paragraph" };

		Cursor c = null;
		try {
			// Sorted by time descending, so when a path has several current rows this returns the
			// latest one, as the bookId overload does.
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_BOOKMARK, columns,
					"path = ? AND mark_type = ?",
					new String[] { path, String.valueOf(MARK_TYPE_CURRENT) },
					"time DESC");
			if (null == c) {
				return null;
			}
			if (!c.moveToFirst()) {
				return null;
			}
			int id = c.getInt(0);
			long bookId = c.getLong(1);
			int chapterIndex = c.getInt(2);
			int char1 = c.getInt(3);
			long time = c.getLong(4);
			int start_bytes = c.getInt(5);
			int bytes_count = c.getInt(6);
			String msg = c.getString(7);
			return new Bookmark(id, path, new Paragraph(start_bytes,
					bytes_count, msg), char1, time, bookId, chapterIndex);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Lists current bookmarks newest first, with at most one per book. A positive countOfBooks is
	 * appended to the sort order as a LIMIT; zero or a negative value means no limit.
	 */
	public static List<Bookmark> getCurrentBookmarks(Context context,
			int countOfBooks) {
		Bookmark bookmark;
		ArrayList<Bookmark> rets = new ArrayList<Bookmark>();

		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_BOOKMARK,
					new String[] { "_id", "book_id", "chapter_index", "path",
							"visiable_char", "time", "start_bytes",
							"bytes_count", "paragraph" }, "mark_type = ?",
					new String[] { String.valueOf(MARK_TYPE_CURRENT) },
					"time DESC "
							+ (countOfBooks > 0 ? " LIMIT "
									+ String.valueOf(countOfBooks) : ""));
			// Holds the book ids already emitted. Rows arrive newest first, so the first row seen
			// for a book is its latest and later rows for it are skipped.
			HashSet<Long> loadedBooks = new HashSet<Long>();
			if (null != c) {
				// moveToNext from before the first row visits each row in turn and ends at once on
				// an empty cursor.
				while (c.moveToNext()) {

					int id = c.getInt(0);
					long bookId = c.getLong(1);
					int chapterIndex = c.getInt(2);
					String path = c.getString(3);
					int char1 = c.getInt(4);
					long time = c.getLong(5);
					int start_bytes = c.getInt(6);
					int bytes_count = c.getInt(7);
					String msg = c.getString(8);

					// The last registered bookmark for a book
					if (bookId != -1 && loadedBooks.contains(bookId)) {
						continue;
					}
					// Rows whose book_id is -1 are never skipped, so each one is returned. The
					// LIMIT counts rows before this filter: with countOfBooks 5 and two of the
					// five rows on one book, four bookmarks come back.
					loadedBooks.add(bookId);

					bookmark = new Bookmark(id, path, new Paragraph(
							start_bytes, bytes_count, msg), char1, time,
							bookId, chapterIndex);
					rets.add(bookmark);

				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return rets;
	}

	/**
	 * Query the normal bookmarks of one book from bookmark store and sort by
	 * mark time.
	 */
	public static ArrayList<Bookmark> getBookmarks(Context context, long bookId) {
		// Unlike the path overload, rows are ordered by time ascending, oldest mark first. bookId
		// comes from the argument, so it is left out of the projection.
		Helper.checkNull(context, "context");
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		Bookmark bookmark;
		final String columns[] = new String[] { "_id", "chapter_index", "path",
				"visiable_char", "time", "start_bytes", "bytes_count",
				"paragraph" };

		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_BOOKMARK, columns,
					"book_id = ? AND mark_type = ?",
					new String[] { String.valueOf(bookId),
							String.valueOf(MARK_TYPE_NORMAL) }, "time");
			if (null == c) {
				return bookmarks;
			}
			c.moveToFirst();
			while (!c.isAfterLast()) {
				int id = c.getInt(0);
				int chapterIndex = c.getInt(1);
				String path = c.getString(2);
				int char1 = c.getInt(3);
				long time = c.getLong(4);
				int start_bytes = c.getInt(5);
				int bytes_count = c.getInt(6);
				String msg = c.getString(7);

				bookmark = new Bookmark(id, path, new Paragraph(start_bytes,
						bytes_count, msg), char1, time, bookId, chapterIndex);
				bookmarks.add(bookmark);
				c.moveToNext();
			}
			return bookmarks;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Same lookup as the path overload but keyed on book_id; the path is read from the row.
	 */
	public static Bookmark getCurrentBookmark(Context context, long bookId) {
		Helper.checkNull(context, "context");
		final String columns[] = new String[] { "_id", "chapter_index", "path",
				"visiable_char", "time", "start_bytes", "bytes_count",
				"paragraph" };

		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_BOOKMARK, columns,
					"book_id = ? AND mark_type = ?",
					new String[] { String.valueOf(bookId),
							String.valueOf(MARK_TYPE_CURRENT) }, "time DESC");
			if (null == c) {
				return null;
			}
			if (!c.moveToFirst()) {
				return null;
			}
			int id = c.getInt(0);
			int chapterIndex = c.getInt(1);
			String path = c.getString(2);
			int char1 = c.getInt(3);
			long time = c.getLong(4);
			int start_bytes = c.getInt(5);
			int bytes_count = c.getInt(6);
			String msg = c.getString(7);
			return new Bookmark(id, path, new Paragraph(start_bytes,
					bytes_count, msg), char1, time, bookId, chapterIndex);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Delete all bookmarks of book path.
	 */
	public static void deleteBookmarks(Context context, String path) {
		// Removes every row with this path whatever its mark type, so current rows are deleted
		// too.
		Helper.checkNull(context, "context");
		context.getContentResolver().delete(
				ReaderColumns.CONTENT_URI_BOOKMARK, "path = ?",
				new String[] { path });
	}

	/**
	 * Deletes all bookmarks of the book, normal and current alike.
	 */
	public static void deleteBookmark(Context context, long bookId) {
		Helper.checkNull(context, "context");
		context.getContentResolver().delete(
				ReaderColumns.CONTENT_URI_BOOKMARK, "book_id = ? ",
				new String[] { String.valueOf(bookId) });
	}

	/**
	 * Leaves normal bookmarks in place; only the book's reading-position rows are removed.
	 */
	public static void deleteCurrentBookmark(Context context, long bookId) {
		Helper.checkNull(context, "context");
		context.getContentResolver()
				.delete(ReaderColumns.CONTENT_URI_BOOKMARK,
						"book_id = ? AND mark_type = ?",
						new String[] { String.valueOf(bookId),
								String.valueOf(MARK_TYPE_CURRENT) });
	}

	/**
	 * For each book id found, keeps only the current rows on the chapter of its newest current
	 * bookmark. It works in three passes: collect book ids, look up the newest current bookmark
	 * for each id through getCurrentBookmark, then delete that book's current rows with any other
	 * chapter_index.
	 */
	public static void deleteLianzaiExtraCurrentBookmark(Context context) {
		ArrayList<Long> ids = new ArrayList<Long>();
		HashMap<Long, Integer> bookId2chapterId = new HashMap<Long, Integer>();

		// Reads book_id from current rows. The id list may hold repeats, which the keyed map below
		// collapses.
		Cursor cb = context.getContentResolver().query(
				ReaderColumns.CONTENT_URI_BOOKMARK, new String[] { "book_id" },
				"mark_type = ?", new String[] { String.valueOf(MARK_TYPE_CURRENT) },
				"book_id HAVING count(chapter_index) > 1");

		if (null != cb) {
			while (cb.moveToNext()) {
				ids.add(cb.getLong(0));
			}
			cb.close();
		} else {
			// With no cursor, nothing is deleted.
			return;
		}

		for (Long id : ids) {
			Bookmark current = getCurrentBookmark(context, id);
			// A book whose current rows are gone by this point gets no map entry, so nothing is
			// deleted for it.
			if (null != current) {
				bookId2chapterId.put(id, current.chapterIndex);
			}
		}

		for (Long id : bookId2chapterId.keySet()) {
			// Example: book 7 has current rows on chapters 3 and 5, and the newest is on 5; the
			// row on chapter 3 is removed and the row on 5 stays.
			context.getContentResolver().delete(
					ReaderColumns.CONTENT_URI_BOOKMARK,
					" mark_type = ? AND book_id = ? AND chapter_index <> ?",
					new String[] { String.valueOf(MARK_TYPE_CURRENT),
							String.valueOf(id),
							String.valueOf(bookId2chapterId.get(id)) });
		}
	}

	/**
	 * Looks up a bookmark by its row id whatever its mark type; mark_type is not in the
	 * projection.
	 */
	public static Bookmark getBookmarkById(Context context, long bookmarkId) {
		Helper.checkNull(context, "context");
		final String columns[] = new String[] { "book_id", "chapter_index",
				"path", "visiable_char", "time", "start_bytes", "bytes_count",
				"paragraph" };

		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_BOOKMARK, columns, "_id = ?",
					new String[] { String.valueOf(bookmarkId) }, null);
			if (null == c) {
				return null;
			}
			if (!c.moveToFirst()) {
				return null;
			}
			long bookId = c.getLong(0);
			int chapterIndex = c.getInt(1);
			String path = c.getString(2);
			int char1 = c.getInt(3);
			long time = c.getLong(4);
			int start_bytes = c.getInt(5);
			int bytes_count = c.getInt(6);
			String msg = c.getString(7);
			// The id comes from the argument, which is why _id is not projected.
			return new Bookmark(bookmarkId, path, new Paragraph(
					start_bytes, bytes_count, msg), char1, time, bookId,
					chapterIndex);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The order matches convertToBook's indices 0 to 9, so changing one requires changing the
	 * other.
	 */
	private static final String BOOK_FULL_PROJECTION[] = new String[] { "_id",
			"book_name", "book_url", "abstract", "author", "category", "path",
			"resource_type", "cover_url", "encoding" };

	/**
	 * @return a list of bookInfo of all imported fictions.
	 */
	public static List<FictionInfo> getImportedFictions(Context context) {

		Helper.checkNull(context, "context");
		List<FictionInfo> rets = new ArrayList<FictionInfo>();
		Cursor c = null;
		try {
			// Keeps only rows whose resource_type equals FictionInfo.FICTION_IMPORTED.
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_BOOK, BOOK_FULL_PROJECTION,
					"resource_type = ?",
					new String[] { String.valueOf(FictionInfo.FICTION_IMPORTED) },
					null);
			if (null == c) {
				return rets;
			}
			while (c.moveToNext()) {
				rets.add(convertToBook(c));
			}
			return rets;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Query all books from book store and sort by book name.
	 *
	 * @return a list of bookInfo of all fiction.
	 */
	public static List<FictionInfo> getBooks(Context context) {

		Helper.checkNull(context, "context");
		List<FictionInfo> rets = new ArrayList<FictionInfo>();
		Cursor c = null;
		try {
			// With no selection every book is returned, and names sort with SQLite's LOCALIZED
			// collation, which follows the device locale.
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_BOOK, BOOK_FULL_PROJECTION,
					null, null, "book_name COLLATE LOCALIZED ASC");
			if (null == c) {
				return rets;
			}
			while (c.moveToNext()) {
				rets.add(convertToBook(c));
			}

			return rets;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Add one book into book store.
	 */
	public static void addBook(Context context, FictionInfo fictionInfo) {
		Helper.checkNull(context, "context");
		Helper.checkNull(fictionInfo, "fictionInfo");

		ContentValues contentValues = getContentValues(fictionInfo);
		// The insert's returned URI is not used, because the row keeps the _id already set on the
		// FictionInfo.
		context.getContentResolver().insert(ReaderColumns.CONTENT_URI_BOOK, contentValues);
	}

	/**
	 * Unlike the bookmark builder this puts _id, so book rows keep ids chosen by the caller.
	 * addBook and addBooks both use it.
	 */
	public static ContentValues getContentValues(FictionInfo fictionInfo) {
		ContentValues values = new ContentValues();
		values.put("_id", fictionInfo.id);
		values.put("book_url", fictionInfo.strUrl);
		values.put("book_name", fictionInfo.name);
		values.put("author", fictionInfo.original_author);
		values.put("abstract", fictionInfo.contentPreview);
		values.put("category", fictionInfo.category);
		values.put("path", fictionInfo.path);
		values.put("resource_type", fictionInfo.resourceType);
		values.put("cover_url", fictionInfo.coverUrl);
		values.put("encoding", fictionInfo.encoding);
		return values;
	}

	/**
	 * internal method, convert one book database cursor data to bookInfo
	 * object.Cursor must not be null.
	 */
	private static FictionInfo convertToBook(Cursor cursor) {
		// Reads by position, so the cursor must come from a BOOK_FULL_PROJECTION query and sit on
		// a row.
		Helper.checkNull(cursor, "cursor");
		FictionInfo book = new FictionInfo();
		book.id = cursor.getLong(0);
		book.name = cursor.getString(1);
		book.strUrl = cursor.getString(2);
		book.contentPreview = cursor.getString(3);
		book.original_author = cursor.getString(4);
		book.category = cursor.getString(5);
		book.path = cursor.getString(6);
		book.resourceType = cursor.getInt(7);
		book.coverUrl = cursor.getString(8);
		book.encoding = cursor.getString(9);
		return book;
	}

	public static void updateBookEncoding(Context context,
			FictionInfo fictionInfo, String txtEncoding) {
		// Changes only the encoding column of the row matching fictionInfo.id; the passed object's
		// own encoding field is not updated.
		Helper.checkNull(context, "context");
		Helper.checkNull(fictionInfo, "fictionInfo");
		ContentValues values = new ContentValues();
		values.put("encoding", txtEncoding);
		context.getContentResolver().update(
				ReaderColumns.CONTENT_URI_BOOK,
				values,
				"_id = ?",
				new String[] { String.valueOf(fictionInfo.id) });
	}

	public static FictionInfo getBook(Context context, long bookId) {
		Helper.checkNull(context, "context");
		FictionInfo book;
		Cursor c = null;
		try {
			// moveToNext from the start position lands on the first row. If several rows matched,
			// only the first is used; if none did, null is returned.
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_BOOK, BOOK_FULL_PROJECTION,
					"_id = ?", new String[] { String.valueOf(bookId) }, null);
			if (null != c) {
				if (c.moveToNext()) {
					book = convertToBook(c);
				} else {
					book = null;
				}
			} else {
				book = null;
			}
			return book;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static FictionInfo getBookByPath(Context context, String path) {
		Helper.checkNull(context, "context");
		FictionInfo book;
		Cursor c = null;
		try {
			// When several books share the path, the first row the provider returns is used.
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_BOOK, BOOK_FULL_PROJECTION,
					"path = ?", new String[] { path }, null);
			if (null != c) {
				if (c.moveToNext()) {
					book = convertToBook(c);
				} else {
					book = null;
				}
			} else {
				book = null;
			}
			return book;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Delete the book and all related bookmarks, chapters, and broadcast the
	 * deletion.
	 */
	public static void deleteBook(Context context, long bookId) {
		deleteBook(context, bookId, true);
	}

	public static void deleteBook(Context context, long bookId,
			boolean broadcast) {
		// Deletes the book row, then its bookmarks, then its chapters, each matched by book id,
		// and only afterwards sends the deletion broadcast when asked. The three deletes are
		// separate calls, not one transaction.
		Helper.checkNull(context, "context");
		String bookIdString = String.valueOf(bookId);
		context.getContentResolver().delete(
				ReaderColumns.CONTENT_URI_BOOK, "_id = ?",
				new String[] { bookIdString });
		context.getContentResolver().delete(
				ReaderColumns.CONTENT_URI_BOOKMARK, "book_id = ?",
				new String[] { bookIdString });
		context.getContentResolver().delete(
				ReaderColumns.CONTENT_URI_CHAPTER, "book_id = ?",
				new String[] { bookIdString });

		if (broadcast) {
			ReaderXShareAdapter.sendBookDeletedBroadcast(context, bookId);
		}
	}

	public static List<FictionInfo> getLianzaiBooks(Context context) {
		// Same query as getImportedFictions but for rows of type FictionInfo.FICTION_LIANZAI.
		Helper.checkNull(context, "context");
		List<FictionInfo> rets = new ArrayList<FictionInfo>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_BOOK, BOOK_FULL_PROJECTION,
					"resource_type = ?",
					new String[] { String.valueOf(FictionInfo.FICTION_LIANZAI) },
					null);
			if (null == c) {
				return rets;
			}
			while (c.moveToNext()) {
				rets.add(convertToBook(c));
			}
			return rets;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static void addBookmark(Context mContext,
			ArrayList<Bookmark> bookmarks) {

		// Bulk form of addBookmark. Each bookmark is stored with its own type field as it stands,
		// since type is not set here, and ids assigned by the provider are not written back into
		// the objects.
		Helper.checkNull(mContext, "context");
		Helper.checkNull(bookmarks, "bookmarks");
		// An empty list returns early without a provider call.
		if (bookmarks.size() == 0) {
			return;
		}
		ContentValues[] bulkToInsert = new ContentValues[bookmarks.size()];
		for (int i = 0; i < bulkToInsert.length; i++) {
			bulkToInsert[i] = getContentValues(bookmarks.get(i));
		}
		mContext.getContentResolver().bulkInsert(
				ReaderColumns.CONTENT_URI_BOOKMARK, bulkToInsert);
	}

	public static void addBooks(Context context, ArrayList<FictionInfo> checked) {
		// Stores all books in one bulkInsert, each with its own _id; an empty list makes no
		// provider call.
		Helper.checkNull(context, "context");
		Helper.checkNull(checked, "checked");
		if (checked.size() == 0) {
			return;
		}
		ContentValues[] bulkToInsert = new ContentValues[checked.size()];
		for (int i = 0; i < bulkToInsert.length; i++) {
			bulkToInsert[i] = getContentValues(checked.get(i));
		}
		context.getContentResolver().bulkInsert(ReaderColumns.CONTENT_URI_BOOK,
				bulkToInsert);

	}

	public static ArrayList<Chapter> getChapters(Context context, long bookId) {
		// Returns the book's chapters in ascending chapter_index order; each Chapter takes bookId
		// from the argument rather than from a column.
		Helper.checkNull(context, "context");

		ArrayList<Chapter> chapters = new ArrayList<Chapter>();
		Chapter chapter;
		Cursor c = null;
		try {
			final String columns[] = new String[] { "chapter_index",
					"chapter_title", "chapter_remote_url" };
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_CHAPTER, columns,
					"book_id = ? ", new String[] { String.valueOf(bookId) },
					"chapter_index ASC");
			if (null == c) {
				return chapters;
			}

			while (c.moveToNext()) {
				int chapterIndex = c.getInt(0);
				String chapterTile = c.getString(1);
				String chapterRemoteUrl = c.getString(2);
				chapter = new Chapter(bookId, chapterIndex, chapterTile,
						chapterRemoteUrl);
				chapters.add(chapter);
			}
			return chapters;
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	public static ArrayList<Integer> getChapterIds(Context context, long bookId) {
		// Same query as getChapters but keeps only the indices, in ascending order.
		Helper.checkNull(context, "context");

		ArrayList<Integer> chapterIds = new ArrayList<Integer>();
		Cursor c = null;
		try {
			final String columns[] = new String[] { "chapter_index" };
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_CHAPTER, columns,
					"book_id = ? ", new String[] { String.valueOf(bookId) },
					"chapter_index ASC");
			if (null == c) {
				return chapterIds;
			}

			while (c.moveToNext()) {
				int chapterIndex = c.getInt(0);
				chapterIds.add(chapterIndex);
			}
			return chapterIds;
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	public static Chapter getFirstChapter(Context context, long bookId) {
		// LIMIT 1 is appended to the sort order, so the provider returns only the row with the
		// lowest chapter_index; the result is null when the book has no chapters.
		Helper.checkNull(context, "context");
		Cursor c = null;
		try {
			final String columns[] = new String[] { "chapter_index",
					"chapter_title", "chapter_remote_url" };
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_CHAPTER, columns,
					"book_id = ? ", new String[] { String.valueOf(bookId) },
					"chapter_index ASC LIMIT 1");
			if (null == c) {
				return null;
			}
			if (c.moveToNext()) {
				int chapterIndex = c.getInt(0);
				String chapterTile = c.getString(1);
				String chapterRemoteUrl = c.getString(2);
				return new Chapter(bookId, chapterIndex, chapterTile,
						chapterRemoteUrl);
			} else {
				return null;
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static Chapter getLatestChapter(Context context, long bookId) {
		// Mirror of getFirstChapter with descending order, giving the row with the highest
		// chapter_index.
		Helper.checkNull(context, "context");
		Cursor c = null;
		try {
			final String columns[] = new String[] { "chapter_index",
					"chapter_title", "chapter_remote_url" };
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_CHAPTER, columns,
					"book_id = ? ", new String[] { String.valueOf(bookId) },
					"chapter_index DESC LIMIT 1");
			if (null == c) {
				return null;
			}
			if (c.moveToNext()) {
				int chapterIndex = c.getInt(0);
				String chapterTile = c.getString(1);
				String chapterRemoteUrl = c.getString(2);
				return new Chapter(bookId, chapterIndex, chapterTile,
						chapterRemoteUrl);
			} else {
				return null;
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static Chapter getChapter(Context context, long bookId, int chapterId) {
		// Matches one book and chapter index; when several rows match, only the first is read, and
		// null is returned when none match.
		Helper.checkNull(context, "context");
		Cursor c = null;
		try {
			final String columns[] = new String[] { "chapter_index",
					"chapter_title", "chapter_remote_url" };
			c = context.getContentResolver().query(
					ReaderColumns.CONTENT_URI_CHAPTER,
					columns,
					"book_id = ? AND chapter_index =  ? ",
					new String[] { String.valueOf(bookId),
							String.valueOf(chapterId) }, "chapter_index ASC");

			if (null == c) {
				return null;
			}

			if (c.moveToNext()) {
				int chapterIndex = c.getInt(0);
				String chapterTile = c.getString(1);
				String chapterRemoteUrl = c.getString(2);
				return new Chapter(bookId, chapterIndex, chapterTile,
						chapterRemoteUrl);
			} else {
				return null;
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static void addChapters(Context context, ArrayList<Chapter> chapters) {
		// Builds the rows inline rather than through a helper. Each row carries its own book_id,
		// so chapters of several books can go in one call.
		Helper.checkNull(context, "context");
		Helper.checkNull(chapters, "chapters");
		if (chapters.size() == 0) {
			return;
		}
		ContentValues[] cvs = new ContentValues[chapters.size()];
		for (int i = 0, count = chapters.size(); i < count; i++) {
			Chapter chapter = chapters.get(i);
			ContentValues cv = new ContentValues();
			cv.put("book_id", chapter.bookId);
			cv.put("chapter_index", chapter.chapterIndex);
			cv.put("chapter_title", chapter.title);
			cv.put("chapter_remote_url", chapter.remoteUrl);
			cvs[i] = cv;
		}
		context.getContentResolver().bulkInsert(
				ReaderColumns.CONTENT_URI_CHAPTER, cvs);
	}

	public static void deleteChapters(Context context, long bookId) {
		// Clears every chapter of the book but leaves the book row and its bookmarks.
		Helper.checkNull(context, "context");
		context.getContentResolver().delete(
				ReaderColumns.CONTENT_URI_CHAPTER, "book_id = ? ",
				new String[] { String.valueOf(bookId) });
	}

	public static void deleteChapter(Context context, long bookId,
			int chapterIndex) {
		// Removes only the one chapter with this book id and index; the remaining chapters keep
		// their indices.
		Helper.checkNull(context, "context");
		context.getContentResolver().delete(
				ReaderColumns.CONTENT_URI_CHAPTER,
				"book_id = ? AND chapter_index = ?",
				new String[] { String.valueOf(bookId),
						String.valueOf(chapterIndex) });
	}

	public static void updateBookPath(Context context, long mBookId,
			String bookpath) {
		// Rewrites only the path column of the book row. Bookmark rows keep their own path column,
		// which the path-keyed bookmark methods match on.
		Helper.checkNull(context, "context");
		ContentValues values = new ContentValues();
		values.put("path", bookpath);
		context.getContentResolver().update(ReaderColumns.CONTENT_URI_BOOK,
				values, "_id = ?", new String[] { String.valueOf(mBookId) });

	}

}
