/*
 * Defines byte codes for book list and book path commands, in a class that cannot be instantiated.
 */
package com.xiaomi.xshare.common;

public class Command {
    //book list
    public static final byte NONE = 0;
    public static final byte ADD_BOOK = 1;
    public static final byte DELETE_BOOK = 2;
    public static final byte ADD_BOOK_MARK = 3;
    public static final byte DELETE_BOOKMARK = 4;
    public static final byte MISS_BOOK = 5;
    /**
     * Values 6 to 9 are not assigned here.
     */
    public static final byte MISS_BOOKPATH = 10;
    // book path
    public static final byte BOOKPATH = 11;

    private Command() {

    }
}
