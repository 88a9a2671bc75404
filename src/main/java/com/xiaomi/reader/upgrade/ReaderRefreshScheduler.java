/*
 * Plugs the reader's version check into the shared refresh scheduler: each default refresh task it
 * builds wraps a new ReaderVersionChecker that points at the server URL given at construction.
 */
package com.xiaomi.reader.upgrade;

import android.app.Activity;

import com.xiaomi.common.BasicRefreshScheduler;
import com.xiaomi.common.BasicRefreshTask;

public class ReaderRefreshScheduler extends BasicRefreshScheduler {
    private String mServerUrl;

    public ReaderRefreshScheduler(Activity context, String serverUrl) {
        super(context);
        mServerUrl = serverUrl;
    }

    @Override
    protected BasicRefreshTask getDefaultRefreshTask(int methodId) {
        return new BasicRefreshTask(this, mContext, methodId,
                new ReaderVersionChecker(mContext, mServerUrl));
    }
}
