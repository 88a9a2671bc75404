/*
 * Shows images in ImageView widgets, taking them from a disk cache, a placeholder or local file,
 * and background HTTP downloads, and recycles the bitmaps it replaces. setImage tags the view with
 * its holder and shows a cached bitmap or a fallback. Unless a prefetch for that name is pending,
 * it then queues an ImageDownloadTask on a static pool that every instance shares. The task writes
 * the bitmap to the cache and posts it to ImageFetchHandler, which shows it only if the view's tag
 * still names the same holder. prefetchImage starts downloads with no view, and a later setImage
 * can bind a view to them; subclasses supply the cache.
 */
package com.xiaomi.xshare.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class BufferedImageProvider {

    public static final String TAG = "com.xiaomi.xshare.BufferedImageProvider";
    
    /**
     * start runs as setImage begins. stop runs at once when a cached bitmap is shown, and
     * otherwise when ImageFetchHandler handles a result for the holder carrying the listener,
     * failed downloads included.
     */
    public static interface FetchImageListener {
        public void start();
        public void stop();
    }

    private Activity mActivity;
    private Handler mHandler;
    /**
     * setImage, prefetchImage and handleMessage all read and write its map without a lock, so
     * those calls must stay on the thread that owns mHandler.
     */
    private ImagePrefetcher mImagePrefetcher = new ImagePrefetcher();
    /**
     * When true, setImageBitmap recycles each bitmap it replaces.
     */
    private boolean mIsRecycle;
    /**
     * Created lazily in sendFetchImageMessage while holding the class lock.
     */
    private static RemovableThreadPoolExecutor sImageFetchThreadPool;

    private int mUnid;
    
    /**
     * A value of 0 means there is no placeholder, and the view is cleared instead.
     */
    private int mIdDefault;
    /**
     * setImageBitmap never recycles this bitmap, because it comes from the resource and can be
     * shown again.
     */
    private Bitmap mDefaultBitmap;

    /**
     * Null when no path is given or when register refuses the path. In that case every cache read
     * and write is skipped, and prefetchImage does nothing.
     */
    private final String mCachePath;
    private ImageCacheProvider provider;

    public BufferedImageProvider(Activity activity, int idDefault, String cachePath, boolean isRecycle, int unid) {
        this(activity, idDefault, cachePath, unid);
        mIsRecycle = isRecycle;
    }

    public BufferedImageProvider(Activity activity, int idDefault, String cachePath, int unid) {
        mActivity = activity;
        mIdDefault = idDefault;
        // new Handler() binds to the calling thread's Looper, so results arrive on that thread.
        // The constructor must therefore run on a thread that has a Looper.
        mHandler = new ImageFetchHandler();
        mIsRecycle = true;
        // Called from this constructor, before the subclass's own field initializers run, so an
        // override must not depend on subclass fields.
        provider = getImageCacheProvider();
        // A refused cache path turns caching off rather than failing construction.
        if (cachePath != null && !provider.register(cachePath)) {
            mCachePath = null;
        } else {
            mCachePath = cachePath;
        }
        mUnid = unid;
    }
    
    protected abstract ImageCacheProvider getImageCacheProvider();

    /**
     * The tag is set first so that a later download result can check whether the view still
     * belongs to this holder. When the cache misses, iLocalImage picks the fallback: null shows
     * the placeholder, an empty string clears the view, and any other value is decoded as a file
     * path.
     */
    public void setImage(ImageView view, ImageViewHolder holder, String iLocalImage) {
        view.setTag(holder);

        FetchImageListener fetchImageListener = holder.getFetchImageListener();
        if (fetchImageListener != null) {
            fetchImageListener.start();
        }

        Bitmap img = null;
        if (mCachePath != null) {
            try {
                // An OutOfMemoryError here is logged and treated as a cache miss.
                img = provider.readBitmap(mCachePath, holder.getUrl());
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "OutOfMemoryError in setImage");
            }
        }

        if (img != null) {
            setImageBitmap(view, img);
            if (fetchImageListener != null && view != null) {
                fetchImageListener.stop();
            }
        } else {
            BitmapDrawable drawImg = null;
            if (iLocalImage == null) {
                if (mIdDefault != 0) {
                    drawImg = (BitmapDrawable) mActivity.getResources().getDrawable(mIdDefault);
                }
                if (drawImg != null) {
                    mDefaultBitmap = drawImg.getBitmap();
                    setImageBitmap(view, drawImg.getBitmap());
                } else {
                    setImageBitmap(view, null);
                }
            } else {
                if (iLocalImage.length() == 0) {
                    setImageBitmap(view, null);
                } else {
                    try {
                        // decodeFile returns null for an unreadable file, and that null clears the
                        // view.
                        setImageBitmap(view, BitmapFactory.decodeFile(iLocalImage));
                    } catch (OutOfMemoryError e) {
                        Log.d(TAG, "OutOfMemoryError in view.setImageBitmap");
                    }
                }
            }

            // If a prefetch is already pending for this name, the view is bound to it instead of
            // queuing a second download.
            if (!mImagePrefetcher.boundView(holder.getName(), view)) {
                sendFetchImageMessage(view, holder);
            }
        }
    }

    /**
     * Does nothing without a cache path, or when getCachedBitmapName finds a cached file.
     * Otherwise it starts a download that has no view.
     */
    public void prefetchImage(ImageViewHolder holder) {
        if (mCachePath != null) {
            String pathname = provider.getCachedBitmapName(mCachePath, holder.getUrl());
            if (pathname == null) {
                mImagePrefetcher.prefetchImage(holder);
            }
        }
    }
    
    /**
     * Downloads on the calling thread and only fills the cache; errors are logged, not thrown.
     * With no cache path, the bitmap is decoded and then freed without being stored.
     */
    public void downloadImageSync(ImageViewHolder holder) {
        try {
            
            if (holder==null || holder.strUrl==null) {
                return;
            }
            
            String pathname = null;
            if (mCachePath != null) {
                pathname = provider.getCachedBitmapName(mCachePath, holder.getUrl());
            }
            if (pathname == null) {
                URL imageUrl = new URL(NetworkHelper.wrapUrl(holder.strUrl, mUnid));
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setConnectTimeout(NetworkHelper.CONNECTION_TIMEOUT);
                conn.setReadTimeout(NetworkHelper.READ_TIMEOUT);
                conn.connect();
                InputStream is = conn.getInputStream();
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    is.close();
                    conn.disconnect();
                }
                if (bitmap!=null) {
                    addImage(bitmap, holder);
                    // Only the cached copy is kept, so the decoded bitmap is freed at once.
                    bitmap.recycle();
                }
            }
        } catch (MalformedURLException ex) {
            Log.e(TAG, "IOEx while image downloadImageSync", ex);
        } catch (SocketException ex) {
            Log.e(TAG, "IOEx while image downloadImageSync", ex);
        } catch (IOException ex) {
            Log.e(TAG, "IOEx while image downloadImageSync", ex);
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "OutOfMemoryError in downloadImageSync");
        }
    }

    private void addImage(Bitmap bitmap, ImageViewHolder holder) {
        if (mCachePath != null) {
            if (bitmap != null && !bitmap.isRecycled()) {
                provider.writeBitmap(mCachePath, holder.getUrl(), bitmap);
            }
        }
    }

    /**
     * Ignores a null view and an already recycled new bitmap; a null bitmap clears the view. The
     * current drawable must be a BitmapDrawable or null, or the cast throws.
     */
    private void setImageBitmap(ImageView view, Bitmap bitmap) {
        if (view != null && (bitmap == null || !bitmap.isRecycled())) {
            BitmapDrawable oldDrawable = (BitmapDrawable) view.getDrawable();
            Bitmap oldBitmap = oldDrawable == null ? null : oldDrawable.getBitmap();
            view.setImageBitmap(bitmap);
            // The old bitmap is recycled only after the new one is set. With mIsRecycle true, a
            // replaced bitmap must not be drawn anywhere else; the shared placeholder is kept.
            if (mIsRecycle && oldBitmap != null && !oldBitmap.isRecycled()
                    && oldBitmap != mDefaultBitmap) {
                oldBitmap.recycle();
            }
        }
    }

    /**
     * Message payload. image is null for a prefetch, and bitmap is null when the download failed.
     */
    private static class ImageFetchResult {
        public ImageView image;
        public ImageViewHolder holder;
        public Bitmap bitmap;
    }
 

    private class ImagePrefetcher {

        /**
         * Maps a holder name to the view waiting for its image. A key that is present with a null
         * value is a running prefetch that has no view bound yet.
         */
        private HashMap<String, ImageView> mPrefetchCache;

        public ImagePrefetcher() {
            mPrefetchCache = new HashMap<String, ImageView>();
        }

        /**
         * Only the first call for a name queues a download; later calls do nothing until
         * prefetchComplete removes the entry.
         */
        public void prefetchImage(ImageViewHolder holder) {
            if (!mPrefetchCache.containsKey(holder.name)) {
                mPrefetchCache.put(holder.getName(), null);
                sendFetchImageMessage(null, holder);
            }
        }

        /**
         * A later call replaces the view bound earlier, so the last setImage for that name gets
         * the bitmap.
         */
        public boolean boundView(String name, ImageView v) {
            if (mPrefetchCache.containsKey(name)) {
                mPrefetchCache.put(name, v);
                return true;
            } else {
                return false;
            }
        }

        /**
         * With no bound view, or one since bound to another name, nothing will show the bitmap, so
         * it is recycled. The entry is removed either way.
         */
        public void prefetchComplete(String name, Bitmap bitmap) {
            ImageView view = mPrefetchCache.get(name);
            if (view != null && view.getTag() instanceof ImageViewHolder
                    && name.equals(((ImageViewHolder) view.getTag()).getName())) {
                setImageBitmap(view, bitmap);
            } else {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            mPrefetchCache.remove(name);
        }
    }
    
    
    /**
     * Each task's pool key is its view, or null for a prefetch, and removeByKey is called with
     * that same key before the task is submitted.
     */
    private void sendFetchImageMessage(ImageView image, ImageViewHolder holder) {
        ImageDownloadTask imageFetcher = new ImageDownloadTask(image, holder, mHandler);
        synchronized (BufferedImageProvider.class) {
            if (sImageFetchThreadPool == null) {
                sImageFetchThreadPool = RemovableThreadPoolExecutor.newInstance(3, 3);
            }
            sImageFetchThreadPool.removeByKey(image);
            sImageFetchThreadPool.execute(imageFetcher, image);
        }
    }

    private class ImageFetchHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            // While the activity is finishing, the result is dropped; neither the listener nor the
            // bitmap is touched.
            if (mActivity.isFinishing()) {
                return;
            }
            ImageFetchResult result = (ImageFetchResult) message.obj;
            String holderName = result.holder.getName();
            FetchImageListener fetchImageListener = result.holder.getFetchImageListener();
            if (fetchImageListener != null) {
                fetchImageListener.stop();
            }
            if (result.image == null) {
                mImagePrefetcher.prefetchComplete(holderName, result.bitmap);
            } else {
                Object obj = result.image.getTag();
                if (obj instanceof ImageViewHolder) {
                    String imgName = ((ImageViewHolder) obj).getName();
                    // The view may have been rebound while the download ran. For example, a row
                    // tagged for name a and later rebound to b has the result for a recycled
                    // instead of shown.
                    if (holderName.equals(imgName)) {
                        setImageBitmap(result.image, result.bitmap);
                    }
                    else {
                        if (result.bitmap != null && !result.bitmap.isRecycled()) {
                            result.bitmap.recycle();
                        }
                    }
                }
            }
        }
    };

    private class ImageDownloadTask implements Runnable {

        private final ImageView mImage;
        private final ImageViewHolder mHolder;
        private final Handler mHandler;

        public ImageDownloadTask(ImageView image, ImageViewHolder holder, Handler handler) {
            mImage = image;
            mHolder = holder;
            mHandler = handler;
        }

        public void run() {
            ImageFetchResult result = new ImageFetchResult();
            try {
                // The view and holder are set before the fetch, so that even a failed download
                // posts a result the handler can route.
                result.image = mImage;
                result.holder = mHolder;
                result.bitmap = fetchBitmap(mHolder.getUrl());
                addImage(result.bitmap, result.holder);
            } catch (MalformedURLException ex) {
                Log.e(TAG, "IOEx while image download", ex);
                return;
            } catch (SocketException ex) {
                Log.e(TAG, "IOEx while image download", ex);
                return;
            } catch (IOException ex) {
                Log.e(TAG, "IOEx while image download", ex);
                return;
            } catch (URISyntaxException ex) {
                Log.e(TAG, "IOEx while image download", ex);
                return;
            } catch (OutOfMemoryError ex) {
                Log.e(TAG, "OutOfMemoryError while image download", ex);
                return;
            } finally {
                Message msg = new Message();
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        }

        /**
         * Uses a new DefaultHttpClient with the NetworkHelper timeouts for each call and shuts it
         * down afterward. A failed decode or an OutOfMemoryError during decoding returns null.
         */
        public Bitmap fetchBitmap(String strUrl) throws IOException, MalformedURLException,
                SocketException, URISyntaxException {
            URL imageUrl = new URL(NetworkHelper.wrapUrl(strUrl, mUnid));
            HttpGet httpRequest = new HttpGet(imageUrl.toURI());
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, NetworkHelper.CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, NetworkHelper.READ_TIMEOUT);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpclient.execute(httpRequest);
            HttpEntity entity = response.getEntity();
            // Reads the whole response body into memory before decoding starts.
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            InputStream instream = bufHttpEntity.getContent();
            Bitmap ret = null;
            try {
                ret = BitmapFactory.decodeStream(instream);
            } catch (OutOfMemoryError ex) {
                Log.e(TAG, "OutOfMemoryError win fetchBitmap", ex);
            }
            instream.close();
            httpclient.getConnectionManager().shutdown();
            return ret;
        }
    }

}
