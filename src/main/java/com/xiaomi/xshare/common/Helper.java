/*
 * Static helpers shared across the app: argument checks that throw IllegalArgumentException, path
 * building under an xshare_downloads folder on external storage, recursive file deletion and
 * scanning, launcher shortcut broadcasts, package and intent lookups, and an XML dump of Build
 * fields. Fiction, cover, backup and chapter paths are all composed from XSHARE_ROOT, which is
 * fixed once when the class loads. Recursive deletion is skipped unless external storage is
 * mounted. The methods need no particular call order, and the private constructor keeps the class
 * from being instantiated.
 */
package com.xiaomi.xshare.common;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Xml;

import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlSerializer;

public class Helper {

    private Helper() {
    }
    
    public static final File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }
   
    /**
     * Returns the argument unchanged so the check can wrap an assignment or expression; a null
     * value throws IllegalArgumentException whose message is the given name followed by " is
     * null".
     */
    public static <T> T checkNull(T instance, String parameterName) {
        if (instance == null) {
            throw new IllegalArgumentException(parameterName + " is null");
        }
        return instance;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so either throws; a string made only of
     * spaces passes.
     */
    public static String checkString(String str, String parameterName) {
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException(parameterName + " is empty");
        }
        return str;
    }

    /**
     * Reports busy for every state except MEDIA_MOUNTED, so read-only, removed and shared storage
     * all count as busy.
     */
    public static boolean isSDCardBusy() {
        return ! Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    
    /**
     * Evaluated once at class load from the external storage directory; later changes to that
     * directory are not reflected here.
     */
    public final static String XSHARE_ROOT = getExternalStorageDirectory().getAbsolutePath() + File.separator + "xshare_downloads";
    private final static String BACKUP = "backups";
    public final static String DOWNLOAD_FICTION = "fiction";
    private final static String FICTION_COVER = "covers";
    /**
     * Hidden working area under the root; ImageCacheProvider uses it as the base of its cache.
     */
    public final static String TEMP_DIRECTORY = XSHARE_ROOT + File.separator + ".temp";
    
	/**
	 * Throws on a null or empty path, and does nothing when storage is not mounted or the path
	 * does not exist; otherwise removes a single file or a whole tree.
	 */
	public static void deleteFileRecursive(String path) {
        checkString(path, "path");
        if (!isSDCardBusy()) {
            File file = new File(path);
            if (file.exists()) {
                deleteFile(file);
            }
        }
    }

	/**
	 * Depth-first: children are removed before their directory, since a non-empty directory cannot
	 * be deleted; the results of delete are not checked.
	 */
	private static void deleteFile(File file) {
		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			for (File childFile : childFiles) {
				deleteFile(childFile);
			}
		}

		file.delete();
	}

    /**
     * Joins the argument under XSHARE_ROOT without normalising it, e.g. "fiction" gives
     * <external>/xshare_downloads/fiction.
     */
    public static String getPathRelateToRoot(String path) {
        return XSHARE_ROOT + File.separator + path;
    }
    
    public static String getBookBackupRoot() {
        return getPathRelateToRoot(DOWNLOAD_FICTION) + File.separator + BACKUP;
    }
    
    public static String getBookCoverRoot() {
        return getPathRelateToRoot(DOWNLOAD_FICTION) + File.separator + FICTION_COVER;
    }
    
    /**
     * Cover file for a book id, e.g. id 42 gives
     * <external>/xshare_downloads/fiction/covers/42.jpg; deleteBookCover and isBookCoverExist both
     * build the same path.
     */
    public static String getBookCoverUrl(long id) {
        return getBookCoverRoot() + File.separator + id + ".jpg";
    }

    /**
     * Delete the cover file
     * @param bookId the book id
     */
    public static void deleteBookCover(long bookId) {
        String path = Helper.getBookCoverUrl(bookId);
        // Going through deleteFileRecursive means a missing cover is ignored and nothing is
        // deleted while storage is not mounted.
        deleteFileRecursive(path);
    }

    /**
     * Determine whether cover is exist
     * @param bookId the book id
     */
    public static boolean isBookCoverExist(long bookId) {
        String path = Helper.getBookCoverUrl(bookId);
        // Checks only that the file is present, not whether storage is mounted or the file is a
        // readable image.
        return new File(path).exists();
    }

    /**
     * Calls createLianZaiRootDir, so asking for a chapter path also creates the book directory;
     * position becomes the bare file name, e.g. 3 gives <bookdir>/3.
     */
    public static String getBookChapterFilePath(FictionInfo info, int position) {
        return createLianZaiRootDir(info) + File.separator + position;
    }

    /**
     * Takes the part after the last '/' and before the last '.', e.g. "/sdcard/book.txt" gives
     * "book"; a dot that is not after the name's first character is ignored, so "dir.v/file" gives
     * "file" and "/a/.rc" gives ".rc".
     */
    public static String getFileNameWithoutExtension(String path) {
        final int slashIndex = path.lastIndexOf('/');
        final int dotIndex = path.lastIndexOf('.');
        
        return path.substring(slashIndex > 0 ? slashIndex + 1 : 0,
                dotIndex > 0 && dotIndex > slashIndex + 1 ? dotIndex : path.length());
    }
    
    /**
     * Create lianzai root dir, falling back to a directory named by the id only
     */
    public static String createLianZaiRootDir(FictionInfo info) {
        checkNull(info, "info");
        // First choice is <fiction>/<name>_<id>, e.g. name "Foo" and id 42 give
        // .../fiction/Foo_42.
        String rootPath = Helper.getPathRelateToRoot(DOWNLOAD_FICTION) + File.separator + info.name + "_" + info.id;
        File rootDir = new File(rootPath);

        // An existing directory is reused; only when it is absent and cannot be created does the
        // id-only path .../fiction/42 take over.
        if (!rootDir.isDirectory() && !rootDir.mkdirs()) {
            rootPath = Helper.getPathRelateToRoot(DOWNLOAD_FICTION) + File.separator + info.id;
            rootDir = new File(rootPath);
            // The fallback path is returned whether or not this mkdirs succeeds.
            rootDir.mkdirs();
        }

        return rootPath;
    }
    
    /**
     * Iterative depth-first walk driven by the caller's stack, which is empty on return; matches
     * are appended to files without clearing it first. Hidden directories are not descended into,
     * yet the filter still sees every entry, directories included, so a filter may add folders as
     * well.
     */
    public static void scanFolder(Stack<File> unScanFolders, ArrayList<File> files, FileFilter filter) {
        while (!unScanFolders.isEmpty()) {
            File folder = unScanFolders.pop();
            // Seed entries or pushed entries that are not directories are dropped here.
            if (!folder.isDirectory()) {
                continue;
            }

            File[] fileList = folder.listFiles();
            // listFiles returns null when the folder cannot be listed, so such folders are
            // skipped.
            if (fileList == null) {
                continue;
            }

            for (File f : fileList) {
                if (!f.isHidden() && f.isDirectory()) {
                    unScanFolders.push(f);
                }
                if (filter.accept(f)) {
                    files.add(f);
                }
            }
        } // end while (!unScanFolders.isEmpty())
     }
    
    /**
     * Looks the method up reflectively by its (int, int) signature and calls it when found. The
     * result reports only that the method exists: exceptions thrown while invoking are caught and
     * true is still returned.
     */
    public static boolean overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        boolean result = false;

        Method method = null;
        try {
            method = activity.getClass().getMethod("overridePendingTransition", new Class[] {
                int.class, int.class
            });
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }

        if (null != method) {
            try {
                method.invoke(activity, new Object[] {
                        enterAnim, exitAnim
                });
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }

            result = true;
        }
        return result;
    }

    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);

        // MATCH_DEFAULT_ONLY limits the query to activities that accept the DEFAULT category.
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Sends the launcher's install-shortcut broadcast with the icon given as a resource reference
     * rather than a bitmap; nothing reports back whether a shortcut was created.
     */
    public static void createShortCut(Context context, String appName, int iconResId,
            Intent intentShortcut) {
        // System create
        Intent sender = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        sender.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentShortcut);
        sender.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        Parcelable iconRes = Intent.ShortcutIconResource.fromContext(context, iconResId);
        sender.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        sender.putExtra("duplicate", true);
        context.sendBroadcast(sender);
    }

    /**
     * Scales the icon to 120x150 and then recycles the caller's bitmap unless it is already that
     * size. The caller must not draw or reuse that bitmap after this call.
     */
    public static void createShortCut(Context context, String appName, Bitmap bitmap, Intent intentShortcut) {
        // System create
        Intent sender = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        Bitmap shortCutIcon = Bitmap.createScaledBitmap(bitmap, 120, 150, true);
        
        if (shortCutIcon != bitmap) {
            bitmap.recycle();
        }
        sender.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentShortcut);
        sender.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        sender.putExtra(Intent.EXTRA_SHORTCUT_ICON, shortCutIcon);
        sender.putExtra("duplicate", true);
        context.sendBroadcast(sender);
    }
    
    /**
     * Sends the uninstall broadcast carrying the same name and target-intent extras as the install
     * methods.
     */
    public static void deleteShortCut(Context context, String appName, Intent shortCutIntent) {
        Intent sender = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        sender.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        sender.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);
        sender.putExtra("duplicate", true);
        context.sendBroadcast(sender);
    }
    
    /**
     * bookmark must be non-null because its path is always read. fictionInfo may be null; the id
     * then comes from the bookmark and the type defaults to imported.
     */
    public static Intent getFictionShortCutIntent(FictionInfo fictionInfo, Bookmark bookmark) {
        Intent intentShortCut = new Intent("com.xiaomi.reader.READER");
        intentShortCut.putExtra("book_id", fictionInfo != null ? fictionInfo.id : bookmark.bookId);
        // Falls back to FictionInfo.FICTION_IMPORTED when no FictionInfo is given; book_path
        // always comes from the bookmark, never from fictionInfo.
        intentShortCut.putExtra("book_type", fictionInfo != null ? fictionInfo.resourceType : FictionInfo.FICTION_IMPORTED);
        intentShortCut.putExtra("book_path", bookmark.path);
        intentShortCut.putExtra("reader_book_shortcut", true);

        return intentShortCut;
    }

    /**
     * Unlike the two-argument form, the path comes from fictionInfo and the intent carries
     * NEW_TASK and CLEAR_TOP flags.
     */
    public static Intent getFictionShortCutIntent(FictionInfo fictionInfo) {
        Intent intentShortCut = new Intent("com.xiaomi.reader.READER");
        intentShortCut.putExtra("book_id", fictionInfo.id);
        intentShortCut.putExtra("book_type", fictionInfo != null ? fictionInfo.resourceType : FictionInfo.FICTION_IMPORTED);
        intentShortCut.putExtra("book_path", fictionInfo.path);
        intentShortCut.putExtra("reader_book_shortcut", true);
        // NEW_TASK lets the intent start an activity from a non-activity context, and CLEAR_TOP
        // removes activities above an existing instance of the target.
        intentShortCut.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intentShortCut;
    }

    /**
     * Installed means getPackageInfo succeeded, and NameNotFoundException maps to false;
     * GET_META_DATA only adds metadata to a result that is discarded.
     */
    public static boolean isApplicationInstalled(Context context, String packageName) {
        checkNull(context, "context");
        checkString(packageName, "packageName");
        boolean installed = false;
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Returns null instead of throwing when the package is not installed, so callers must check
     * the result.
     */
    public static PackageInfo getApplicationInfo(Context context, String packageName) {
        checkNull(context, "context");
        checkString(packageName, "packageName");
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageInfo;
    }

    /**
     * Produces a <root> element holding one <item key="Build.X">value</item> per field, fifteen in
     * all; on a serializer error the stack trace is printed and whatever was written so far is
     * returned, possibly as unclosed XML.
     */
    public static String getPhoneInfo(Context context) {
        String key, value;
        XmlSerializer serializer = Xml.newSerializer();
        // 512 is only the initial capacity; the writer grows as needed.
        final StringWriter writer = new StringWriter(512);
        try {
            serializer.setOutput(writer);
            serializer.startTag("", "root"); //$NON-NLS-1$ $NON-NLS-2$
            key = "Build.BOARD"; //$NON-NLS-1$
            value = Build.BOARD;
            setSerializerKeyValue(serializer, key, value);
            key = "Build.BRAND"; //$NON-NLS-1$
            value = Build.BRAND;
            setSerializerKeyValue(serializer, key, value);
            key = "Build.DEVICE"; //$NON-NLS-1$
            value = Build.DEVICE;
            setSerializerKeyValue(serializer, key, value);
            key = "Build.DISPLAY"; //$NON-NLS-1$
            value = Build.DISPLAY;
            setSerializerKeyValue(serializer, key, value);
            key = "Build.FINGERPRINT"; //$NON-NLS-1$
            value = Build.FINGERPRINT;
            setSerializerKeyValue(serializer, key, value);
            key = "Build.HOST"; //$NON-NLS-1$
            value = Build.HOST;
            setSerializerKeyValue(serializer, key, value);
            key = "Build.ID"; //$NON-NLS-1$
            value = Build.ID;
            setSerializerKeyValue(serializer, key, value);
            key = "Build.MODEL"; //$NON-NLS-1$
            value = Build.MODEL;
            setSerializerKeyValue(serializer, key, value);
            key = "Build.PRODUCT"; //$NON-NLS-1$
            value = Build.PRODUCT;
            setSerializerKeyValue(serializer, key, value);
            key = "Build.TAGS"; //$NON-NLS-1$
            value = Build.TAGS;
            setSerializerKeyValue(serializer, key, value);
            key = "Build.TYPE"; //$NON-NLS-1$
            value = Build.TYPE;
            setSerializerKeyValue(serializer, key, value);
            key = "Build.USER"; //$NON-NLS-1$
            value = Build.USER;
            setSerializerKeyValue(serializer, key, value);
            key = "Build.VERSION.INCREMENTAL"; //$NON-NLS-1$
            value = Build.VERSION.INCREMENTAL;
            setSerializerKeyValue(serializer, key, value);
            key = "Build.VERSION.RELEASE"; //$NON-NLS-1$
            value = Build.VERSION.RELEASE;
            setSerializerKeyValue(serializer, key, value);
            key = "Build.VERSION.SDK"; //$NON-NLS-1$
            value = Build.VERSION.SDK;
            setSerializerKeyValue(serializer, key, value);

            serializer.endTag("", "root"); //$NON-NLS-1$ $NON-NLS-2$
            // endDocument closes open tags and flushes the serializer, so all output reaches the
            // writer before toString.
            serializer.endDocument();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return writer.toString();
    }

    /**
     * Writes one <item> element with the key as an attribute and the value as escaped text.
     */
    private static void setSerializerKeyValue(XmlSerializer serializer, String key, String value)
            throws IllegalArgumentException, IllegalStateException,
            IOException {
        serializer.startTag("", "item"); //$NON-NLS-1$ $NON-NLS-2$
        serializer.attribute("", "key", key); //$NON-NLS-1$ $NON-NLS-2$
        serializer.text(value);
        serializer.endTag("", "item"); //$NON-NLS-1$ $NON-NLS-2$
    }
    
    /**
     * Sends an action-only broadcast with no extras; a null context throws before anything is
     * sent.
     */
    public static void sendUNIDRequestBroadcast(Context context) {
    	checkNull(context, "context");
    	Intent intent = new Intent("com.xiaomi.common.REQUEST_UNID");
    	context.sendBroadcast(intent);
    }

    /**
     * Publishes the three values as the extras uuid, unid and unid_source on a single broadcast.
     */
    public static void sendUNIDBroadcast(Context context, String source, String uuid, int unid) {
    	checkNull(context, "context");
    	Intent intent = new Intent("com.xiaomi.common.UNID");
    	intent.putExtra("uuid", uuid);
    	intent.putExtra("unid", unid);
    	intent.putExtra("unid_source", source);
    	context.sendBroadcast(intent);
    }
    
    /**
     * True when AppWidgetManager lists at least one placed instance of the given provider class; a
     * null or empty id array gives false.
     */
    public static boolean checkWidgetExist(Context context, Class<?> clazz) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, clazz));
		if (appWidgetIds != null && appWidgetIds.length != 0) {
			return true;
		} else {
			return false;
		}
	}
    
    /**
     * Deletes top-level regular files in the app's private files directory whose names end in .apk
     * in any case, e.g. "Update.APK"; subdirectories are not searched.
     */
    public static void deleteApkFile(Context context) {
    	File dir = context.getFilesDir();
    	if (dir.isDirectory()) {
    		FilenameFilter apkFilter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					String lowerFileName = filename.toLowerCase();
					if (lowerFileName.endsWith(".apk")) {
						return true;
					} else {
						return false;
					}
				}
			};
			
			File[] fileList = dir.listFiles(apkFilter);
			for (File file : fileList) {
				if (file.isFile()) {
					file.delete();
				}
			}
    	}
	}
}
