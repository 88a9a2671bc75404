/*
 * Contract for turning a JSON object into typed entries: execute fills a caller's list and returns
 * an int, and both methods take a storage flag.
 */
package com.xiaomi.xshare.common;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public interface IJSONToArray<T> {
    public int execute(JSONObject json, ArrayList<T> entry, boolean storage) throws JSONException;
    public void doInBackground(JSONObject json, boolean storage) throws JSONException;
}
