/*
 * Holds a span of text together with the byte position and byte length of its source region, and
 * carries it across parcels as tagged blocks closed by an end mark. The public constructor
 * requires a non-negative start and a positive byte count, and passes message to Helper.checkNull.
 * The parcel constructor checks nothing. Bookmark nests a Paragraph in its own parcel and reads
 * its message in getSample.
 */
package com.xiaomi.xshare.common.reader;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.xiaomi.xshare.common.Helper;

public class Paragraph implements Parcelable {
    private static final String TAG = Paragraph.class.getName();

    public Paragraph(int startBytes, int bytesCount, String message) {
        if (startBytes < 0) {
            throw new IllegalArgumentException("startBytes is negative: " + startBytes);
        }
        // Zero is rejected as well, so a paragraph built this way spans at least one byte.
        if (bytesCount <= 0) {
            throw new IllegalArgumentException("bytesCount is not positive: "
                    + bytesCount);
        }
        Helper.checkNull(message, "message");

        this.startBytes = startBytes;
        this.bytesCount = bytesCount;
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static final byte BLOCK_MESSAGE = 1;
    private static final byte BLOCK_START_BYTES = 2;
    private static final byte BLOCK_BYTE_COUNT = 3;
    private static final byte BLOCK_END = -1;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(BLOCK_MESSAGE);dest.writeString(message);
        dest.writeByte(BLOCK_START_BYTES);dest.writeInt(startBytes);
        dest.writeByte(BLOCK_BYTE_COUNT);dest.writeInt(bytesCount);
        dest.writeByte(BLOCK_END);
    }

    /**
     * Stops at its own end tag, so an enclosing parcel such as Bookmark's can go on reading its
     * tags afterwards. Absent fields keep their defaults.
     */
    private Paragraph(Parcel in) {
        while (in.dataAvail() > 0) {
            byte block = in.readByte();
            if (block == BLOCK_END) {
                break;
            }
            switch (block) {
                case BLOCK_MESSAGE:
                    message = in.readString();
                    break;
                case BLOCK_START_BYTES:
                    startBytes = in.readInt();
                    break;
                case BLOCK_BYTE_COUNT:
                    bytesCount = in.readInt();
                    break;
                default:
                    Log.d(TAG, "unrecognized block : " + block);
                    break;
            }
        }
    }

    /**
     * Leaves message null and both counts 0, bypassing the checks of the other constructor.
     */
    public Paragraph() {}

    public static final Creator<Paragraph> CREATOR = new Creator<Paragraph>() {
        @Override
        public Paragraph createFromParcel(Parcel in) {
            return new Paragraph(in);
        }

        @Override
        public Paragraph[] newArray(int size) {
            return new Paragraph[size];
        }
    };

    public int startBytes;
    public int bytesCount;
    public String message;
}
