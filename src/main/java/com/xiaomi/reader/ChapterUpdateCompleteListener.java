/*
 * Callback invoked from ChaptersUpdateTask.onPostExecute once updating finishes.
 */
package com.xiaomi.reader;

public interface ChapterUpdateCompleteListener {
    public void onComplete();
}
