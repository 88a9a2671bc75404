/*
 * Holder pairing a list position with a display name, an image URL and an optional
 * FetchImageListener; the three-argument constructor leaves the listener null. The fields stay
 * public alongside the getters, so callers may read or change them directly.
 */
package com.xiaomi.xshare.common;

import com.xiaomi.xshare.common.BufferedImageProvider.FetchImageListener;

public class ImageViewHolder {
    public int position;
    public String name;
    public String strUrl;
    private FetchImageListener fetchImageListener;
    
    public ImageViewHolder(int position, String iText, String iUrl, FetchImageListener listener) {
        this.position = position;
        this.name = iText;
        this.strUrl = iUrl;
        this.fetchImageListener = listener;
    }

    public ImageViewHolder(int position, String iText, String iUrl) {
		this(position, iText, iUrl, null);
	}

	public String getName() {
        return name;
    }
    
    public String getUrl() {
        return strUrl;
    }
    
    public int getPosition() {
        return position;
    }

    public FetchImageListener getFetchImageListener() {
        return fetchImageListener;
    }
}
