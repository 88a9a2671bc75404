/*
 * Turns a chapter-list JSON response into Chapter objects for one book. execute takes the first
 * url in MirrorList, then builds a Chapter for each non-null entry of data from chapter_order,
 * chapter_title and chapter_file. It trims each string, appends the chapter file to the mirror
 * url, and adds the Chapter to the caller's list. doInBackground does nothing.
 */
package com.xiaomi.xshare.common.reader;

import com.xiaomi.xshare.common.IJSONToArray;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONToBookChapter implements IJSONToArray<Chapter> {
    private long mBookId = -1;
    public JSONToBookChapter(long bookId) {
        mBookId = bookId;
    }
    @Override
    public void doInBackground(JSONObject src, boolean isCached) throws JSONException {
    }

    @Override
    public int execute(JSONObject src, ArrayList<Chapter> dst, boolean needPrepare) throws JSONException {
        JSONArray mirrorList = src.getJSONArray("MirrorList");
        JSONArray romoteFictionList = src.getJSONArray("data"); // a json array
        // Only the first mirror is used; an empty MirrorList throws JSONException.
        String mainUrl = mirrorList.getString(0);

        int chapterIndex = -1;
        String chapterTitle = null;
        String chapterRemoteUrl;
        Chapter chapter;
        for (int i = 0; i < romoteFictionList.length(); i++) {
            if (romoteFictionList.isNull(i)) {
                continue;
            }
            JSONObject remoteFiction = romoteFictionList.getJSONObject(i);
            chapterIndex = remoteFiction.getInt("chapter_order");
            chapterTitle = remoteFiction.getString("chapter_title");
            chapterRemoteUrl = remoteFiction.getString("chapter_file");
            chapter = new Chapter(mBookId,
                    chapterIndex,
                    chapterTitle.trim(),
                    mainUrl.trim() + chapterRemoteUrl.trim());
            dst.add(chapter);

        }
        // Returns the array length including skipped null entries, so three entries with one null
        // add two chapters and return 3.
        return romoteFictionList.length();
    }
}
