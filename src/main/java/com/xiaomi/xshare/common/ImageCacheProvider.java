/*
 * Disk cache of bitmaps under Helper.TEMP_DIRECTORY, split into named subdirectories such as
 * book_covers, with each file named by its URL-encoded id. For each registered subdirectory,
 * mImageMaps keeps a flag per file: false when register only found it on disk, true once it has
 * been located, read or written this session. initialize must run first to create the root and fix
 * mCurrentTime. destroy later deletes files still flagged false that are older than three days,
 * then sweeps unregistered subdirectories by the same age rule, and getBitmap stamps each file it
 * reads with mCurrentTime so recently used images pass that check.
 */
package com.xiaomi.xshare.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCacheProvider {
    protected static final String	TAG = "com.xiaomi.xshare.network.ImageCacheProvider";
    public static final String		TEMP_BOOK_COVER = "book_covers";
    public static final String		TEMP_USER_ICON = "user_icons";
    public static final String		TEMP_SUBJECT_ICON = "subject_icons";
    public static final String		TEMP_SUB_CATEGORY_ICON = "sub_category_icons";
    public static final String		TEMP_WALLPAPER_PREVIEW = "wallpaper_preview";
    public static String		TEMP_WALLPAPER_CONTENT = "wallpaper_content";
    public static String		TEMP_WIDGET_PREVIEW = "widget_preview";
    public static String		TEMP_UPLOAD_RESIZE_IMAGE = "upload_resize";
    
    /**
     * 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which is three days; the int product fits without
     * overflow.
     */
    private final long				DAY_MILLISECONDS = 3 * 24 * 60 * 60 * 1000;
    
    private final String mPath = Helper.TEMP_DIRECTORY;
    
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Boolean>> mImageMaps = new ConcurrentHashMap<String, ConcurrentHashMap<String, Boolean>>();

    /**
     * Zero until initialize runs; while it is zero, needRemove is false for any file with a
     * positive modification time, so nothing is aged out.
     */
    protected long mCurrentTime;
    
    protected ImageCacheProvider() {
    }
    
    /**
     * Must run before destroy or getBitmap rely on mCurrentTime; a root directory that cannot be
     * created is only logged.
     */
    public void initialize() {
        mCurrentTime = new Date().getTime();
        File file = new File(mPath);
        if (!(file.exists() && file.isDirectory()) && !file.mkdirs()) {
            Log.e(TAG, "create directory error " + mPath);
            return;
        }
    }
    
    /**
     * Null when the id is not cached or when decoding the file fails.
     */
    public Bitmap readBitmap(String path, String id) {
        String fileName = getCachedBitmapName(path, id);
        return (fileName == null) ? null : getBitmap(path, fileName);
    }
    
    /**
     * Registers the subdirectory on first use, so a lookup alone can create it on disk. Returns
     * the absolute file path only when the id is in the map and the file still exists; an entry
     * whose file has vanished is dropped. A hit marks the entry true, which protects it from
     * destroy.
     */
    public String getCachedBitmapName(String path, String id) {
        ConcurrentHashMap<String, Boolean> images = mImageMaps.get(path);
        if (null == images) {
            register(path);
            images = mImageMaps.get(path);
            if (null == images)
                return null;
        }
        String imageName = URLEncoder.encode(id);
        Boolean isExist = images.get(imageName);
        String fileName = null;
        // Ids not in the map return null without touching the disk, so a file added outside this
        // class is not found by this lookup.
        if (isExist == null) {
            fileName = null;
        } else {
            fileName = getAbsoluteDir(path) + File.separator + imageName;
            File file = new File(fileName);
            if (!file.exists()) {
                images.remove(imageName);
                fileName = null;
            } else {
                images.put(imageName, true);
            }
        }
        return fileName;
    }
    
    /**
     * Works even for an unregistered path: the map entry is removed if present, and the file is
     * deleted directly.
     */
    public void removeBitmap(String path, String id) {
        ConcurrentHashMap<String, Boolean> images = mImageMaps.get(path);
        String imageName = URLEncoder.encode(id);
        if (images != null && images.containsKey(imageName)) {
            images.remove(imageName);
        }
        String fileName = getAbsoluteDir(path) + File.separator + imageName;
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }
    
    /**
     * Chooses PNG compression only for ids ending in ".png" and JPEG otherwise; the stored file
     * name is the encoded id with no extension added, and entries already known are not rewritten.
     */
    public void writeBitmap(String path, String id, Bitmap bitmap) {
        // here we can use a mapping table to get the extension
        if (id.endsWith(".png")) {
            writeBitmap(path, id, bitmap, "png", false);
        } else {
            writeBitmap(path, id, bitmap, "jpg", false);
        }
    }
    
    /**
     * Returns without writing for null or recycled bitmaps and for unregistered paths. With
     * isOverHide false, an id already in the map, even one only seen on disk, is just marked used;
     * true forces a fresh write. A newly written entry is marked true only when setBitmap
     * succeeds.
     */
    public void writeBitmap(String path, String id, Bitmap bitmap, String extension, boolean isOverHide) {
        if (bitmap == null || bitmap.isRecycled())
            return;
        ConcurrentHashMap<String, Boolean> images = mImageMaps.get(path);
        if (null == images) {
            return;
        }
        String imageName = URLEncoder.encode(id);
        Boolean isExist = images.get(imageName);
        if (isOverHide || isExist == null) {
            if (setBitmap(path, imageName, bitmap, extension)) {
                images.put(imageName, true);
            }
        } else {
            images.put(imageName, true);
        }
    }
    
    /**
     * Returns early without rescanning when the path is registered and its directory still exists.
     * Otherwise it installs a fresh map, discarding earlier true flags, and fills it with false
     * for each file on disk. False is returned only when the directory is absent and mkdirs fails,
     * and the empty map stays registered even then.
     */
    public boolean register(String path) {
        if (mImageMaps.get(path) != null) {
            File file = new File(getAbsoluteDir(path));
            if (file.exists()) {
                return true;
            }
        }

        ConcurrentHashMap<String, Boolean> images = new ConcurrentHashMap<String, Boolean>();
        mImageMaps.put(path, images);

        File dirs = new File(getAbsoluteDir(path));
        if (dirs.exists() && dirs.isDirectory()) {
            File[] files = dirs.listFiles();
            if (files != null) {
                for(File image : files) {
                    String name = image.getName();
                    images.put(name, false);
                }
            }
        } else if (!dirs.mkdirs()) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing while storage is not mounted or no network is active. Entries marked true are
     * kept whatever their age; others are deleted when older than three days, but their map
     * entries stay in place.
     */
    public void destroy(Context context) {
        if (Helper.isSDCardBusy() || !NetworkHelper.isConnectivityActive(context)) {
            return;
        }
        Iterator<Map.Entry<String, ConcurrentHashMap<String, Boolean>>> iter = mImageMaps.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ConcurrentHashMap<String, Boolean>> entry = iter.next();
            String path = getAbsoluteDir(entry.getKey());
            ConcurrentHashMap<String, Boolean> status = entry.getValue();

            Iterator<Map.Entry<String, Boolean>> itNest = status.entrySet().iterator();
            while (itNest.hasNext()) {
                Map.Entry<String, Boolean> entryNest = itNest.next();
                Boolean isExist = entryNest.getValue();
                if (isExist != null && isExist) {
                    continue;
                }
                File file = new File(path, entryNest.getKey());
                if (needRemove(file)) {
                    Log.d(TAG, file.getAbsolutePath());
                    file.delete();
                }
            }
        }
        // Runs after the per-directory pass to age out files in subdirectories this session never
        // registered.
        destroyUnregister();
    }
    
    /**
     * Compares top-level directory names under the temp root with the registered keys, so keys
     * must be bare names like book_covers; loose files at the top level are never touched.
     */
    private void destroyUnregister() {
        String path = mPath;
        if (path == null) {
            Log.d(TAG, "destroyUnregister failed");
            return;//TODO 空地址的情况下去递归删除文件会出现错误
        }
        Set<String> register = mImageMaps.keySet();
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for(File file : files) {
                if (!register.contains(file.getName())) {
                    if (file.isDirectory()) {
                        tryToRemove(file);
                    }
                }
            }
        }
    }
    
    /**
     * Deletes only old files, recursing into directories; the directories themselves remain even
     * when emptied.
     */
    private void tryToRemove(File file) {
        if (file.isFile()) {
            if (needRemove(file)) {
                file.delete();
            }
            return;
        }
        File[] files = file.listFiles();
        if (files != null) {
            for(File image : files) {
                tryToRemove(image);
            }
        }
    }
    
    /**
     * Example: a file modified four days before mCurrentTime gives a gap of 345,600,000 ms, above
     * the 259,200,000 limit, so it is removed; a file touched two days earlier stays.
     */
    private boolean needRemove(File file) {
        return mCurrentTime - file.lastModified() > DAY_MILLISECONDS;
    }
    
    /**
     * imageName here is the full path returned by getCachedBitmapName, not a bare name.
     */
    private Bitmap getBitmap(String path, String imageName) {
        File file = new File(imageName);
        Bitmap bitmap = null;
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(imageName);
            // Stamps the read time so that destroy and tryToRemove treat the file as fresh.
            file.setLastModified(mCurrentTime);
        }
        return bitmap;
    }
    
    /**
     * Creates the subdirectory if needed, then compresses at quality 100; an IOException is logged
     * and reported as false so the caller does not mark the entry.
     */
    private boolean setBitmap(String path, String imageName, Bitmap bitmap, String extension) {
        String strDir = getAbsoluteDir(path);
        File fileDir = new File(strDir);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File file = new File(getAbsoluteDir(path) + File.separator + imageName);
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            if ("jpg".equalsIgnoreCase(extension)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } else if ("png".equalsIgnoreCase(extension)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            fos.close();
        } catch (IOException e) {
            Log.d(TAG, "setBitmap failed:" + e.toString());
            return false;
        }
        return true;
    }
    
    /**
     * e.g. "book_covers" resolves to <external>/xshare_downloads/.temp/book_covers.
     */
    protected String getAbsoluteDir(String path) {
        return mPath + File.separator + path;
    }
    
    /**
     * Copies, rather than moves, the cached cover for id into targetPath/targetName, and the
     * cached file stays. Empty target arguments throw, while an empty or uncached id returns
     * quietly, and copy errors are swallowed.
     */
    public void moveFictionCover(String id, String targetPath, String targetName) {
        Helper.checkString(targetPath, "targetDir");
        Helper.checkString(targetName, "targetName");
        if (TextUtils.isEmpty(id)) {
            return;
        }
        File f = new File(targetPath);
        if (!f.exists())
            f.mkdirs();
        String fullName = getCachedBitmapName(TEMP_BOOK_COVER, id);
        if (fullName == null) {
            return;
        }
        
        File file = new File(fullName);
        if (!file.isFile()) {
            return;
        }
        InputStream is = null;
        FileOutputStream fs = null;
        try {
            is = new FileInputStream(file);
            fs = new FileOutputStream(targetPath + File.separator + targetName);
            // Streams the file in 1024-byte chunks; only length bytes are written because the last
            // chunk may be shorter.
            byte[] buffer=new byte[1024];  
            int length;
            while((length = is.read(buffer)) != -1)
            {  
                fs.write(buffer, 0, length);
            }  
            fs.flush();
        } catch (Exception e) {
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
            }
            try {
                if (fs != null)
                    fs.close();
            } catch (Exception e) {
            }
        }
    }
}
