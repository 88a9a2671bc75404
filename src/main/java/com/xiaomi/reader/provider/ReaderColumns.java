/*
 * Defines the names that the reader's content provider and its callers share: table names, column
 * names, MIME types, content URIs and a default sort order. Each table name doubles as the URI
 * path segment that ReaderProvider matches, and the _ID column comes from BaseColumns.
 */
package com.xiaomi.reader.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ReaderColumns implements BaseColumns {
    // table names
    public static final String TABLE_BOOK = "books";
    /**
     * Like TABLE_BOOK, each table name is also the last path segment of its CONTENT_URI_ constant;
     * "/books", for example, is the path ReaderProvider maps to its BOOK code.
     */
    public static final String TABLE_BOOKMARK = "bookmarks";
    public static final String TABLE_CHAPTER = "chapters";

    // columns
    public static final String BOOK_ID = "book_id";
    public static final String CHAPTER_INDEX = "chapter_index";
    public static final String CHAPTER_TITLE = "chapter_title";
    public static final String CHAPTER_REMOTE_URL = "chapter_remote_url";
    public static final String BOOKNAME = "book_name";
    public static final String AUTHOR = "author";
    public static final String ENCODING = "encoding";
    public static final String URL = "book_url";
    public static final String PATH = "path";
    public static final String CATEGORY = "category";
    public static final String ABSTRACT = "abstract";
    public static final String COVER = "cover_url";
    public static final String BYTE_COUNT = "bytes_count";
    public static final String MARK_TYPE = "mark_type";
    public static final String START_BYTE = "start_bytes";
    public static final String VISIABLE_CHAR = "visiable_char";
    public static final String MARK_TIME = "time";
    public static final String MESSAGE = "paragraph";
    public static final String RESOURCE_TYPE = "resource_type";
    
    // content URIs
    public static final String AUTHORITY = "com.xiaomi.reader";
    /**
     * ReaderProvider.getType returns this for collection URIs, and CONTENT_ITEM_TYPE for URIs
     * ending in a numeric id.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.xiaomi.reader";//for Multi-rows
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.xiaomi.reader";//for single-row

    public static final Uri CONTENT_URI_BOOK = Uri.parse("content://" + 
            AUTHORITY + "/" + TABLE_BOOK);
    public static final Uri CONTENT_URI_BOOKMARK = Uri.parse("content://" + 
            AUTHORITY + "/" + TABLE_BOOKMARK);
    public static final Uri CONTENT_URI_CHAPTER = Uri.parse("content://" + 
            AUTHORITY + "/" + TABLE_CHAPTER);

    // sort order
    public static final String DEFAULT_SORT_ORDER = "_ID DESC";
}
