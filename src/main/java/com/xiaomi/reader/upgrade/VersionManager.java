/*
 * Tracks the app's version code across launches through one process-wide instance. initilize must
 * run first to read the installed versionCode; until then, or if that lookup fails, the code stays
 * -1. updateVersion stores the current code in default shared preferences, and isNewInstallation
 * and isFirstStartAfterUpdate compare against that stored value.
 */
package com.xiaomi.reader.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.xiaomi.xshare.common.Helper;

public class VersionManager {
    public static final String TAG = VersionManager.class.getName();
    private static final String LAST_VERSION_PREFERENCE = "last_version_preference";
    private static VersionManager sInstance = new VersionManager();
    /**
     * Remains -1 until initilize succeeds.
     */
    private int mVersionCode = -1;

    private VersionManager() {
    }

    public void initilize(Context context) {
        Helper.checkNull(context, "context");
        PackageInfo pInfo = getPackageInfo(context);
        if (pInfo == null) {
            Log.d(TAG, "get package info failed!");
        } else {
            mVersionCode = pInfo.versionCode;
        }
    }

    public boolean isNewInstallation(Context context) {
        // Counts as new only while updateVersion has never been committed to these preferences,
        // whatever value was stored.
        return !PreferenceManager.getDefaultSharedPreferences(context).contains(LAST_VERSION_PREFERENCE);
    }

    public boolean isFirstStartAfterUpdate(Context context) {
        if (isNewInstallation(context)) {
            return false;
        }

        // The default 0 is not used here because the key is already known to exist; for example,
        // stored 41 against installed 42 reports an update.
        int res = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(LAST_VERSION_PREFERENCE, 0);
        // This keeps returning true on every call until updateVersion stores the current code.
        return res != mVersionCode;
    }

    public void updateVersion(Context context) {
        SharedPreferences.Editor mEdit = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        mEdit.putInt(LAST_VERSION_PREFERENCE, mVersionCode);
        // commit writes synchronously, so the next check in the same process already sees the new
        // value.
        mEdit.commit();
    }

    private PackageInfo getPackageInfo(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        return pInfo;
    }

    public static VersionManager instance() {
        return sInstance;
    }
}
