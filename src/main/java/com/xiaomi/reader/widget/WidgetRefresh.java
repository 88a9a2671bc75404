/*
 * Asks both widget providers to redraw, and runs at most one chapter-update task at a time for
 * recent books. When that task finishes, it records the update under "recent_last_update", clears
 * the stored task and sends the redraw broadcasts. The static task field is the only state, and
 * updateLianzai uses it to skip new requests while a task is still running.
 */
package com.xiaomi.reader.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.xiaomi.reader.ChapterUpdateCompleteListener;
import com.xiaomi.reader.ChaptersUpdateTask;
import com.xiaomi.reader.ReaderUtil;

public class WidgetRefresh
{
    private static ChaptersUpdateTask mChapterUpdateTask = null;
    
    public static void refreshWidget(Context context)
    {
        // Each broadcast names its provider class, so only that provider receives
        // ACTION_APPWIDGET_UPDATE.
        final Intent I4x = new Intent(context, Widget_4x4.class);
        I4x.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(I4x);

        final Intent I2x = new Intent(context, Widget_2x4.class);
        I2x.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(I2x);
    }
    
    public static void updateLianzai(final Context context, int booksNum)
    {
        // A new task starts only when none exists or the last one has FINISHED; a call made while
        // one is running does nothing, and its booksNum is lost.
        if (mChapterUpdateTask == null || mChapterUpdateTask.getStatus() == AsyncTask.Status.FINISHED) 
        {
            mChapterUpdateTask = new ChaptersUpdateTask(context, new ChapterUpdateCompleteListener() {
                @Override
                public void onComplete() {
                    ReaderUtil.setChapterUpdated(context, "recent_last_update");
                    // The field is cleared before the refresh, so a later call can start a new
                    // task.
                    mChapterUpdateTask = null;
                    
                    refreshWidget(context);
                }
            });
            mChapterUpdateTask.execute(ChaptersUpdateTask.RECENT_BOOKS, booksNum);
        }
    }
}
