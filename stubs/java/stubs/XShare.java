package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the bookstore companion app (package com.xiaomi.xshare), which can't be had: its
 * package at a given version code, its two activities, and its providers of books
 * (content://com.xiaomi.xshare/fiction) and chapters (content://com.xiaomi.xshare.reader/chapters),
 * which answer queries from SQLite tables of their own. install() puts it on the Robolectric device.
 */
public class XShare extends ContentProvider {
    public static final String PACKAGE = "com.xiaomi.xshare";
    public static final Uri FICTION = Uri.parse("content://com.xiaomi.xshare/fiction");
    public static final Uri CHAPTERS = Uri.parse("content://com.xiaomi.xshare.reader/chapters");
    public static final String[] ACTIONS = {
            "com.xiaomi.xshare.fiction.online", "com.xiaomi.xshare.FavouriteBooks" };

    private SQLiteOpenHelper mHelper;

    public static void install(Context context, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.installPackage(info);
        for (String action : ACTIONS) {
            ComponentName activity = new ComponentName(PACKAGE, action);
            packageManager.addActivityIfNotPresent(activity);
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packageManager.addIntentFilterForActivity(activity, filter);
        }
        XShare provider = Robolectric.setupContentProvider(XShare.class, FICTION.getAuthority());
        ShadowContentResolver.registerProviderInternal(CHAPTERS.getAuthority(), provider);
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "xshare.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE fiction (_id INTEGER PRIMARY KEY, url TEXT, nickname TEXT,"
                        + " original_author TEXT, content TEXT, category TEXT, path TEXT,"
                        + " resource_type INTEGER, book_cover TEXT, book_encoding TEXT, type INTEGER)");
                db.execSQL("CREATE TABLE chapters (_id INTEGER PRIMARY KEY, book_id INTEGER,"
                        + " chapter_index INTEGER, chapter_title TEXT, chapter_remote_url TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(uri.getLastPathSegment(), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the reader only reads the companion's books");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the reader only reads the companion's books");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
