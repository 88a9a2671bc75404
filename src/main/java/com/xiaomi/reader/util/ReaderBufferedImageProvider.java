/*
 * Image provider for the reader that passes the device UNID into the shared BufferedImageProvider
 * and supplies the ReaderImageCacheProvider singleton as its cache, so every instance shares one
 * cache.
 */
package com.xiaomi.reader.util;

import android.app.Activity;

import com.xiaomi.reader.UNIDManager;
import com.xiaomi.xshare.common.BufferedImageProvider;
import com.xiaomi.xshare.common.ImageCacheProvider;

public class ReaderBufferedImageProvider extends BufferedImageProvider {

	public ReaderBufferedImageProvider(Activity activity, int idDefault,
			String dirName, boolean roundCorner) {
		super(activity, idDefault, dirName, roundCorner, UNIDManager.instance().getUNID());
	}

	public ReaderBufferedImageProvider(Activity activity, int idDefault,
			String dirName) {
		super(activity, idDefault, dirName, UNIDManager.instance().getUNID());
	}

	@Override
	protected ImageCacheProvider getImageCacheProvider() {
		return ReaderImageCacheProvider.instance();
	}
}
