/*
 * Holds package names, intent action strings and intent extra keys as static string constants, so
 * that code sending an intent and code receiving it use the same literal values.
 */
package com.xiaomi.xshare.common;

public class ActionConstants {
    /**
     * Private, so this holder of constants cannot be instantiated.
     */
    private ActionConstants() {

    }

    /**
     * These are plain literals. The action strings below repeat these prefixes as text rather than
     * building on these constants, so changing one value does not change the others.
     */
    public static final String APPLICATION_READER = "com.xiaomi.reader";
    public static final String APPLICATION_XSHARE = "com.xiaomi.xshare";

    // key for intent extras
    public static final String INTENT_KEY_BOOK_LIST = "book_list";
    public static final String INTENT_KEY_LEAF = "online_local_leaf";

    // action
    public static final String ACTION_READER_ONLINE = "com.xiaomi.xshare.fiction.online";
    /**
     * Intent filters match action strings exactly, so a changed value must change on the sending
     * side and the receiving side together.
     */
    public static final String ACTION_READER_READ = "com.xiaomi.reader.READER";
    public static final String ACTION_READER_RECENT = "com.xiaomi.reader.RecentBooks";
    public static final String ACTION_READER_FAVOURITE = "com.xiaomi.xshare.FavouriteBooks";
    public static final String ACTION_READER_LOCAL = "com.xiaomi.reader.ListBooks";
    public static final String ACTION_READER_BROWSER = "com.xiaomi.reader.browser";
    public static final String ACTION_XSHARE_BOOK_MODIFICATION = "com.xiaomi.xshare.bookModified";
    public static final String ACTION_READER_BOOK_MODIFICATION = "com.xiaomi.reader.bookModified";
    public static final String ACTION_COMMON_UNID = "com.xiaomi.common.UNID";
    public static final String ACTION_COMMON_REQUEST_UNID = "com.xiaomi.common.REQUEST_UNID";

    //xshare intent key
    public static final String INTENT_KEY_BOOK_INFO = "book_info";
    public static final String INTENT_KEY_UNID = "unid";
    public static final String INTENT_KEY_UUID = "uuid";

    // reader intent key
    public static final String INTENT_KEY_BOOK_ID = "book_id";
    public static final String INTENT_KEY_BOOK_PATH = "book_path";
    public static final String INTENT_KEY_BOOKMARK = "book_mark";
    public static final String INTENT_KEY_BOOKMARKS = "book_marks";
    public static final String INTENT_KEY_COMMAND = "command";
    public static final String INTENT_KEY_UNID_SOURCE = "unid_source";
    public static final String INTENT_KEY_DATA_RESOURCE_ID = "reource_id";
    public static final String INTENT_KEY_DATA_RESOURCE_NAME = "resource_name";
    public static final String INTENT_KEY_DATA_RESOURCE_CATEGORY = "resource_category";
    public static final String INTENT_KEY_DATA_RESOURCE_EXTRA = "resource_extra";


    /**
     * READER_BOOK_ID and READER_BOOK_PATH hold the same strings as INTENT_KEY_BOOK_ID and
     * INTENT_KEY_BOOK_PATH. In one intent or bundle the two names address the same entry, and each
     * overwrites the other.
     */
    public static final String READER_BOOK_ID = "book_id";
    public static final String READER_BOOK_TYPE = "book_type";
    public static final String READER_BOOK_PATH = "book_path";
    public static final String READER_BOOK_CHAPTER_INDEX = "chapter_index";
    public static final String READER_SHORT_CUT = "reader_book_shortcut";
    public static final String READER_BOOKMARK_ID = "bookmark_id";
}
