/*
 * Describes one chapter of a book by book id, chapter index, title and remote url, and carries it
 * across parcels as tag-prefixed blocks closed by an end mark. equals compares all four of those
 * fields, handling null strings, while hashCode uses only the two numbers, so equal chapters
 * always hash alike. filePath takes part in neither and is not parceled.
 */
package com.xiaomi.xshare.common.reader;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Chapter implements Parcelable {
    private static final String TAG = Chapter.class.getName();

    public Chapter(long bookId, int chapterIndex, String title, String url){
        this.bookId = bookId;
        this.chapterIndex = chapterIndex;
        this.title = title;
        this.remoteUrl = url;
    }

    @Override
    public boolean equals(Object instance) {
        if (!(instance instanceof  Chapter)) {
            return false;
        }
        Chapter newChapter = (Chapter) instance;
        if (bookId != newChapter.bookId) {
            return false;
        }
        if (chapterIndex != newChapter.chapterIndex) {
            return false;
        }
        // A null title matches only a null title; a non-null title is compared with equals, which
        // is false against null. remoteUrl below follows the same rule.
        if (title != null && !title.equals(newChapter.title)) {
            return false;
        }
        if (title == null && newChapter.title != null) {
            return false;
        }
        if (remoteUrl != null && !remoteUrl.equals(newChapter.remoteUrl)) {
            return false;
        }
        if (remoteUrl == null && newChapter.remoteUrl != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Adds id and index as longs before narrowing, so bookId 7 and index 3 hash to 10; a sum
        // beyond int range keeps only its low 32 bits.
        return (int)(bookId + chapterIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static final byte BLOCK_BOOK_ID = 1;
    private static final byte BLOCK_CHAPTER_ID = 2;
    private static final byte BLOCK_BOOK_TITLE = 3;
    private static final byte BLOCK_REMOTE_URL = 4;
    private static final byte BLOCK_END = -1;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(BLOCK_BOOK_ID);dest.writeLong(bookId);
        dest.writeByte(BLOCK_CHAPTER_ID);dest.writeInt(chapterIndex);
        dest.writeByte(BLOCK_BOOK_TITLE);dest.writeString(title);
        dest.writeByte(BLOCK_REMOTE_URL);dest.writeString(remoteUrl);
        dest.writeByte(BLOCK_END);
    }

    /**
     * Reads tags until the end mark or until the data runs out. Fields whose tag is absent keep
     * their defaults, and unknown tags are only logged.
     */
    private Chapter(Parcel in) {
        while (in.dataAvail() > 0) {
            byte block = in.readByte();
            if (block == BLOCK_END) {
                break;
            }
            switch (block) {
                case BLOCK_BOOK_ID:
                    bookId = in.readLong();
                    break;
                case BLOCK_CHAPTER_ID:
                    chapterIndex = in.readInt();
                    break;
                case BLOCK_BOOK_TITLE:
                    title = in.readString();
                    break;
                case BLOCK_REMOTE_URL:
                    remoteUrl = in.readString();
                    break;
                default:
                    Log.d(TAG, "unrecognized block : " + block);
                    break;
            }
        }
    }

    public Chapter() {}

    public static final Creator<Chapter> CREATOR = new Creator<Chapter>() {
        @Override
        public Chapter createFromParcel(Parcel in) {
            return new Chapter(in);
        }

        @Override
        public Chapter[] newArray(int size) {
            return new Chapter[size];
        }
    };

    public long bookId;
    public int chapterIndex;
    public String title;
    public String remoteUrl;
    /**
     * Neither parceled nor compared in equals, so it is null after unparceling, and two chapters
     * that differ only here are equal.
     */
    public String filePath;
}
