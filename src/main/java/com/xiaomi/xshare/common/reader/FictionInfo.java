/*
 * Describes a downloadable fiction, built either from a server JSON record or from a parcel.
 * convertJSONToFiction maps JSON keys onto the public fields and prefixes the base url to the
 * download, cover and chapter-menu paths. It sets resourceType to FICTION_LIANZAI for chaptered
 * books and to FICTION_XHSARE otherwise. writeToParcel and the private parcel constructor use
 * tagged blocks closed by an end mark, and a chaptered book's chapter list is nested as Chapter
 * parcels. Only some fields are parceled: addtime, activetime, downloadTimes, uid, author, avatar,
 * size, type, strUrlSetting and latestChapterTitle do not survive a parcel round trip.
 */
package com.xiaomi.xshare.common.reader;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.xshare.common.Helper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FictionInfo implements Parcelable {
    private static final String TAG = FictionInfo.class.getName();

    /**
     * @brief convert json format to the fiction
     * @remoteFiction the object in the json
     * @baseUrl the base url of the dowwnload
     * @return the fiction
     */
    public static FictionInfo convertJSONToFiction(JSONObject remoteFiction, String baseUrl) throws JSONException {
        Helper.checkNull(remoteFiction, "remoteFiction");
        Helper.checkNull(baseUrl, "baseUrl");

        FictionInfo info = new FictionInfo();
        // Every key read here with getString or getLong is required, and a missing one throws
        // JSONException so no object is returned. Only m_category and cover are optional.
        info.name = remoteFiction.getString("m_title");
        info.size = remoteFiction.getString("filesize");
        // baseUrl is prepended with no separator added, so base "/res/" and url "a.txt" give
        // "/res/a.txt".
        info.strUrl = baseUrl + remoteFiction.getString("url");
        // A missing category becomes an empty string rather than null.
        if(remoteFiction.has("m_category")){
            info.category = remoteFiction.getString("m_category");
        }else{
            info.category = "";
        }
        info.contentPreview = remoteFiction.getString("desc");
        info.id = remoteFiction.getLong("m_id");
        info.addtime = remoteFiction.getString("m_addtime");
        info.downloadTimes = remoteFiction.getLong("m_download");
        info.author = remoteFiction.getString("nickname");
        info.avatar = remoteFiction.getString("avatar");
        info.uid = remoteFiction.getString("uid");
        info.original_author = remoteFiction.getString("author");

        // Read as a required key, so a record without format fails even though only the value
        // "chapter" is tested.
        String format = remoteFiction.getString("format");
        String coverUrl;
        // coverUrl stays null when cover is missing or empty, so callers must test it before use.
        if(remoteFiction.has("cover")){
            coverUrl = remoteFiction.getString("cover");
            if(!TextUtils.isEmpty(coverUrl)){
                info.coverUrl = baseUrl + coverUrl;
            }
        }

        // Non-chaptered books keep this empty string instead of null.
        info.strUrlSetting = "";
        // Only format "chapter" yields a chaptered book (FICTION_LIANZAI), and then
        // "nov_chapter_menu" and "last_chapter_title" are also required. Any other format gives
        // FICTION_XHSARE and leaves latestChapterTitle null.
        if("chapter".equals(format)){
            // fiction split into chapters
            info.resourceType = FICTION_LIANZAI;
            info.strUrlSetting = baseUrl + remoteFiction.getString("nov_chapter_menu");
            info.latestChapterTitle = remoteFiction.getString("last_chapter_title");
        }else{
            info.resourceType = FICTION_XHSARE;
        }

        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Values for resourceType; the JSON mapping produces only FICTION_XHSARE or FICTION_LIANZAI.
     */
    public static final int FICTION_NUM_PER_REQUEST = 10;
    public static final int FICTION_XHSARE = 0;
    public static final int FICTION_IMPORTED = 1;
    public static final int FICTION_LIANZAI = 3;
    /**
     * Block tags are numbered independently of Chapter's, because each nested parcel is read by
     * its own class. BLOCK_AUTHOR carries original_author, not the nickname held in author.
     */
    private static final byte BLOCK_ID = 0;
    private static final byte BLOCK_NAME = 2;
    private static final byte BLOCK_AUTHOR = 1;
    private static final byte BLOCK_URL = 3;
    private static final byte BLOCK_PATH = 4;
    private static final byte BLOCK_ABSTRACT = 5;
    private static final byte BLOCK_RESOURCE_TYPE = 6;
    private static final byte BLOCK_COVER = 7;
    private static final byte BLOCK_ENCODING = 8;
    private static final byte BLOCK_CATEGORY = 9;
    private static final byte BLOCK_CHAPTERS = 10;
    private static final byte BLOCK_END = -1;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(BLOCK_ID);dest.writeLong(id);
        dest.writeByte(BLOCK_NAME);dest.writeString(name);
        dest.writeByte(BLOCK_AUTHOR);dest.writeString(original_author);
        dest.writeByte(BLOCK_CATEGORY);dest.writeString(category);
        dest.writeByte(BLOCK_COVER);dest.writeString(coverUrl);
        dest.writeByte(BLOCK_ENCODING);dest.writeString(encoding);
        dest.writeByte(BLOCK_RESOURCE_TYPE);dest.writeInt(resourceType);
        dest.writeByte(BLOCK_ABSTRACT);dest.writeString(contentPreview);
        dest.writeByte(BLOCK_URL);dest.writeString(strUrl);
        dest.writeByte(BLOCK_PATH);dest.writeString(path);
        // Chapters are written only for FICTION_LIANZAI with a non-null list, as a count followed
        // by that many nested Chapter parcels, each closed by its own end mark.
        if (resourceType == FICTION_LIANZAI
                && chapters != null) {
            dest.writeByte(BLOCK_CHAPTERS);dest.writeInt(chapters.size());
            for (Chapter c : chapters) {
                dest.writeParcelable(c, flags);
            }
        }
        dest.writeByte(BLOCK_END);
    }

    /**
     * Reads tags until the end mark or until no data remains, with no validation. Unknown tags are
     * logged.
     */
    private FictionInfo(Parcel in) {
        while (in.dataAvail() > 0) {
            byte block = in.readByte();
            if (block == BLOCK_END) {
                break;
            }
            switch (block) {
                case BLOCK_ID:
                    id = in.readLong();
                    break;
                case BLOCK_NAME:
                    name = in.readString();
                    break;
                case BLOCK_AUTHOR:
                    original_author = in.readString();
                    break;
                case BLOCK_URL:
                    strUrl = in.readString();
                    break;
                case BLOCK_CATEGORY:
                    category = in.readString();
                    break;
                case BLOCK_PATH:
                    path = in.readString();
                    break;
                case BLOCK_ENCODING:
                    encoding = in.readString();
                    break;
                case BLOCK_ABSTRACT:
                    contentPreview = in.readString();
                    break;
                case BLOCK_COVER:
                    coverUrl = in.readString();
                    break;
                case BLOCK_RESOURCE_TYPE:
                    resourceType = in.readInt();
                    break;
                case BLOCK_CHAPTERS:
                    // Reads the count that writeToParcel wrote, then exactly that many Chapter
                    // parcels through this class loader. When no chapter block is present,
                    // chapters stays null.
                    int cnt = in.readInt();
                    chapters = new ArrayList<Chapter>(cnt);
                    ClassLoader cl = getClass().getClassLoader();
                    Chapter c;
                    for (int i = 0; i < cnt; i++) {
                        c = in.readParcelable(cl);
                        chapters.add(c);
                    }
                    break;
                default:
                    Log.d(TAG, "unrecognized block : " + block);
                    break;
            }
        }
    }

    /**
     * Used by convertJSONToFiction, which then fills the fields directly.
     */
    public FictionInfo() {}

    public static final Parcelable.Creator<FictionInfo> CREATOR = new Parcelable.Creator<FictionInfo>() {
        @Override
        public FictionInfo createFromParcel(Parcel in) {
            return new FictionInfo(in);
        }

        @Override
        public FictionInfo[] newArray(int size) {
            return new FictionInfo[size];
        }
    };

    public String contentPreview;
    public String strUrl; // the url from origninal server
    public String strUrlSetting; // the url to get the detail of the fiction
    public ArrayList<Chapter> chapters;
    public long id;
    public String addtime;
    public String activetime;
    public long downloadTimes;
    public String uid;
    public String author; // the nickname
    public String avatar; // the avatar of the fiction's user
    public String original_author;
    public String size;
    public String name;
    public String category;
    public String type;
    public String path;
    public String coverUrl;
    public String encoding;
    public int resourceType;
    public String latestChapterTitle;  // the newest chapter title
}
