/*
 * Holds a reading position, which is a paragraph of a file plus a character offset within it, and
 * carries it across Android parcels. The public constructors check the path, paragraph and offset,
 * and fill in the current time and -1 for book id and chapter when those are omitted. The parcel
 * constructor runs no checks. Each field is written as a one-byte tag followed by its value, and
 * the record is closed by an end tag. The reader loops over tags, so fields may arrive in any
 * order and unknown tags are only logged.
 */
package com.xiaomi.xshare.common.reader;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.xiaomi.xshare.common.Helper;

public class Bookmark implements Parcelable {
    private static final String TAG = Bookmark.class.getName();

    /**
     * The constructor of bookmark, marked at the current time
     * @param visiablePara The first visiable paragraph
     * @param visiableChar The first visiable character
     */
    public Bookmark(long id, String path, Paragraph visiablePara, int visiableChar) {
        this(id, path, visiablePara, visiableChar, System.currentTimeMillis());
    }

    public Bookmark(long id, String path, Paragraph visiablePara, int visiableChar, long time) {
        this(id, path, visiablePara, visiableChar, time, -1, -1);
    }

    /**
     * Throws IllegalArgumentException for a negative visiableChar after the Helper checks on path
     * and paragraph. bookId and chapter are stored unchecked, and the shorter constructors pass -1
     * for both.
     */
    public Bookmark(long id, String path, Paragraph visiablePara, int visiableChar, long time, long bookId, int chapter) {
        Helper.checkString(path, "path");
        Helper.checkNull(visiablePara, "visiablePara");
        if (visiableChar < 0) {
            throw new IllegalArgumentException("the visiableChar is negative");
        }
        this.id = id;
        this.path = path;
        this.markedParagrahp = visiablePara;
        this.visiableChar = visiableChar;
        this.markTime = time;
        this.bookId = bookId;
        this.chapterIndex = chapter;

    }

    public long getTime() {
        return markTime;
    }

    public String getFilePath() {
        return path;
    }

    public String getBookName() {
        // Takes the text after the last '/', or the whole path when there is none, because
        // lastIndexOf returns -1 and +1 gives 0; for example "/sdcard/a.txt" gives "a.txt".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static final int SAMPLE_LEN = 50;
    /**
     * Returns up to SAMPLE_LEN characters of the marked paragraph, starting one character before
     * visiableChar, or at 0 when it is 0. For example, visiableChar 10 gives startPos 9: a
     * 30-character message returns its 21-character tail since 30 < 59, and a 100-character
     * message returns characters 9 to 58.
     */
    public String getSample() {
        int startPos = visiableChar > 0 ? visiableChar - 1: 0;
        return markedParagrahp.message.length() < startPos + SAMPLE_LEN ?
                markedParagrahp.message.substring(startPos) :
                markedParagrahp.message.substring(startPos, startPos + SAMPLE_LEN);
    }

    public void setBookAndChapter(long bookId, int chapterIndex) {
        this.bookId = bookId;
        this.chapterIndex = chapterIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Tag bytes that prefix each field in the parcel; they must be distinct and must agree between
     * writeToParcel and the parcel constructor, and -1 ends the record.
     */
    private static final byte BLOCK_MARK_ID = 1;
    private static final byte BLOCK_PATH = 2;
    private static final byte BLOCK_PARAGRAPH = 3;
    private static final byte BLOCK_V_CHAR = 4;
    private static final byte BLOCK_MARK_TIME = 5;
    private static final byte BLOCK_BOOK_ID = 6;
    private static final byte BLOCK_CHAPTER_ID = 7;
    private static final byte BLOCK_END = -1;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(BLOCK_MARK_ID);dest.writeLong(id);
        dest.writeByte(BLOCK_BOOK_ID);dest.writeLong(bookId);
        dest.writeByte(BLOCK_CHAPTER_ID);dest.writeInt(chapterIndex);
        dest.writeByte(BLOCK_PATH);dest.writeString(path);
        // The paragraph is nested as its own parcelable and ends with Paragraph's own end tag, so
        // reading resumes at this class's next tag.
        dest.writeByte(BLOCK_PARAGRAPH);dest.writeParcelable(markedParagrahp, flags);
        dest.writeByte(BLOCK_V_CHAR);dest.writeInt(visiableChar);
        dest.writeByte(BLOCK_MARK_TIME);dest.writeLong(markTime);
        dest.writeByte(BLOCK_END);
    }

    /**
     * Reads tag and value pairs until the end tag or until the parcel has no data left. A field
     * whose tag never appears keeps its Java default.
     */
    private Bookmark(Parcel in) {
        while (in.dataAvail() > 0) {
            byte block = in.readByte();
            if (block == BLOCK_END) {
                break;
            }
            switch (block) {
                case BLOCK_MARK_ID:
                    id = in.readLong();
                    break;
                case BLOCK_PATH:
                    path = in.readString();
                    break;
                case BLOCK_PARAGRAPH:
                    markedParagrahp = in.readParcelable(getClass().getClassLoader());
                    break;
                case BLOCK_V_CHAR:
                    visiableChar = in.readInt();
                    break;
                case BLOCK_MARK_TIME:
                    markTime = in.readLong();
                    break;
                case BLOCK_BOOK_ID:
                    bookId = in.readLong();
                    break;
                case BLOCK_CHAPTER_ID:
                    chapterIndex = in.readInt();
                    break;
                default:
                    Log.d(TAG, "unrecognized block : " + block);
                    break;
            }
        }
    }

    /**
     * Leaves path and paragraph null, so set them before calling getBookName or getSample.
     */
    public Bookmark() {}

    public static final Parcelable.Creator<Bookmark> CREATOR = new Parcelable.Creator<Bookmark>() {
        @Override
        public Bookmark createFromParcel(Parcel in) {
            return new Bookmark(in);
        }

        @Override
        public Bookmark[] newArray(int size) {
            return new Bookmark[size];
        }
    };

    public long id;
    public long bookId;
    public String path;
    public int chapterIndex;
    public Paragraph markedParagrahp;
    public int visiableChar;
    public long markTime;
    /**
     * Not written to the parcel, so it is 0 on the receiving side.
     */
    public int type;
}
