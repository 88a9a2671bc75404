/*
 * Abstract description of a browsable entry (name, path, size, directory flag, child count,
 * parent, children), plus static helpers that sort a File into a FILE_TYPE by its suffix and size.
 * Subclasses supply the abstract accessors, and the name helpers here build on getFileName.
 * isExpectedFile is the filter that subclasses use to decide which plain files they count and
 * list.
 */
package com.xiaomi.xshare.common.filelist;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public abstract class FileInfo {
	private static final String TAG = FileInfo.class.getName();

	/**
	 * isNormal rejects only an exact, case-sensitive match of this path and treats every other
	 * path as normal.
	 */
	private final static String ANDROID_SECURE = "/mnt/sdcard/.android_secure";

	private static final int IMAGE_MIN_WIDTH = 640;
	private static final int IMAGE_MIN_HEIGHT = 480;

	/**
	 * 1048576 bytes is 1 MiB, and isRing needs a size strictly below it, so a file of exactly
	 * 1048576 bytes is not a ring.
	 */
	public static final int MAX_RINGTON_SIZE = 1048576;

	public enum FILE_TYPE {
		OTHERS, IMAGE, AUDIO, TXT
	};

	public abstract String getFileName();

	public abstract String getFilePath();

	public String getFileNameWithoutExt() {
		String fileName = getFileName();
		if (fileName != null) {
			// lastIndexOf finds the final dot, so a.tar.gz gives a.tar. Requiring dotIndex > 0
			// keeps names that start with a dot, such as .nomedia, whole. A null name becomes the
			// empty string.
			int dotIndex = fileName.lastIndexOf(".");
			if (dotIndex > 0) {
				fileName = fileName.substring(0, dotIndex);
			}
		} else {
			fileName = "";
		}

		return fileName;
	}

	public String getFileNameExt() {
		String fileName = getFileName();
		if (fileName == null) {
			return "";
		} else {
			// Returns the text after the last dot: a.tar.gz gives gz, .nomedia gives nomedia, and
			// a name with no dot gives the empty string.
			int dotIndex = fileName.lastIndexOf(".");
			if (dotIndex < 0) {
				return "";
			}

			return fileName.substring(dotIndex + 1, fileName.length());
		}
	}

	public abstract long getFileSize();

	public abstract boolean getIsDir();

	public abstract int getCount();

	public abstract long getModifiedDate();

	public abstract FileInfo getParent();

	public abstract File getFile();

	public abstract ArrayList<FileInfo> getSubFileInfos();

	public static boolean isImage(String filePath) {
		if (filePath == null) {
			return false;
		}

		// Lower-casing lets PHOTO.JPG match.
		filePath = filePath.toLowerCase();
		if (filePath.endsWith(".jpg") || filePath.endsWith(".gif")
				|| filePath.endsWith(".png")) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean isNormal(String filePath) {
		if (filePath.equals(ANDROID_SECURE)) {
			return false;
		} else {
			return true;
		}
	}

	public static boolean isRing(File file) {
		String filePath = file.getName().toLowerCase();
		long fileSize = file.length();
		if (filePath.endsWith(".mp3") && fileSize < MAX_RINGTON_SIZE) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isMusic(String filePath) {
		if (filePath == null) {
			return false;
		}

		if (filePath.endsWith(".mp3")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isFiction(String filePath) {
		if (filePath == null) {
			return false;
		}

		filePath = filePath.toLowerCase();
		if (filePath.endsWith(".txt")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * OTHERS never matches, so a listing of that type shows subdirectories only. AUDIO uses the
	 * size-limited isRing test.
	 */
	public static boolean isExpectedFile(FILE_TYPE type, File file) {
		if (type == FILE_TYPE.AUDIO && FileInfo.isRing(file)) {
			return true;
		} else if (type == FILE_TYPE.IMAGE && FileInfo.isImage(file.getPath())) {
			return true;
		} else if (type == FILE_TYPE.TXT && FileInfo.isFiction(file.getPath())) {
			return true;
		} else {
			return false;
		}
	}

	public static FILE_TYPE getFileType(File file) {
		// The ring test runs first. An .mp3 of 1 MiB or more fails it and, since it matches
		// neither the image nor the text suffixes, ends as OTHERS.
		if (FileInfo.isRing(file)) {
			return FILE_TYPE.AUDIO;
		} else if (FileInfo.isImage(file.getName())) {
			return FILE_TYPE.IMAGE;
		} else if (FileInfo.isFiction(file.getName())) {
			return FILE_TYPE.TXT;
		} else {
			return FILE_TYPE.OTHERS;
		}
	}

	/**
	 * Only the file whose width and height more or equal 640x480
	 * 只返回640x480以上分辨率的picture
	 */
	public static boolean isNormalImage(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inJustDecodeBounds makes decodeStream read only the image bounds into outWidth and
		// outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;

		FileInputStream is;
		try {
			is = new FileInputStream(file);
			BitmapFactory.decodeStream(is, null, options);
			int outWidth = options.outWidth;
			int outHeight = options.outHeight;
			is.close();

			// Both limits are inclusive: 640x480 passes, while 639x480 and 640x479 fail.
			if (outWidth >= IMAGE_MIN_WIDTH && outHeight >= IMAGE_MIN_HEIGHT) {
				return true;
			} else {
				return false;
			}
		} catch (FileNotFoundException e) {
			Log.d(TAG, "FileNotFoundExcepiton:" + file.getAbsolutePath());
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(TAG, "IOExcepiton:" + file.getAbsolutePath());
			e.printStackTrace();
		}

		// Reached when the file cannot be opened or read, so such a file counts as not normal.
		return false;
	}
}
