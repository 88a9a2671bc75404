/*
 * Holds one eagerly created ImageCacheProvider for the reader; the constructor is protected, so
 * callers go through instance().
 */
package com.xiaomi.reader.util;

import com.xiaomi.xshare.common.ImageCacheProvider;

public class ReaderImageCacheProvider extends ImageCacheProvider {
	private static ReaderImageCacheProvider sInstance = new ReaderImageCacheProvider();

	protected ReaderImageCacheProvider() {
	}

	public static ReaderImageCacheProvider instance() {
		return sInstance;
	}
}
