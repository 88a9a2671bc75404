/*
 * Networking helpers built on Apache HttpClient, HttpURLConnection and a shared Network post call.
 * Fire-and-forget requests (notifyServer, postAsync) run on one single-thread pool, so they are
 * sent one at a time in the order they were submitted. Every server URL passes through wrapUrl,
 * which appends the client's unid. fetchFile records each target path in a shared synchronized set
 * while it downloads; canRead, isDownloading and the chapter download consult that set so a
 * half-written file is not read or fetched twice.
 */
package com.xiaomi.xshare.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.common.Network;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http network helper class.
 *
 */

public class NetworkHelper {
	
	/**
	 * Both timeouts are in milliseconds and are applied to every request made here.
	 */
	public static final int CONNECTION_TIMEOUT = 8000;
    public static final int READ_TIMEOUT = 8000;
    
    /**
     * Holds the local paths of downloads in progress. fetchFile adds a path and always removes it
     * in its finally block.
     */
    private static Set<String> mDownloading = Collections.synchronizedSet(new HashSet<String>());
    
	private NetworkHelper() {}
	
	private final static String TAG = NetworkHelper.class.getSimpleName();
	
	/**
	 * Arguments are the URL, the separator character, then the integer unid.
	 */
	private static final String URL_WRAP_UNID = "%s%cunid=%d";
	
	public static String URL_XSHARE_UPDATE = "http://api.vendor.example/update";
	public static String URL_XSHARE_UPDATE_DEBUG = "http://intranet.vendor.example/xshare";
	public static String URL_READER_UPDATE = "http://api.vendor.example/reader";
	public static String URL_READER_UPDATE_DEBUG = "http://intranet.vendor.example/reader";
	
	public static String READER_TEMPLATE ="%s/Reader-%s.apk";
	public static String XSHARE_TEMPLATE = "%s/xShare-%s.apk";
	
	/**
	 * A single worker thread, so one slow request delays every queued notification and post behind
	 * it.
	 */
	private static ExecutorService sNetworkThreadPool = Executors.newFixedThreadPool(1);

	/**
	 * Picks '?' when the URL has no query yet and '&' otherwise. For example, "list" with unid 7
	 * becomes "list?unid=7", while "list?page=2" becomes "list?page=2&unid=7".
	 */
	public static String wrapUrl(String s, int unid) {
		char sep = '&';
		if (s.indexOf('?') < 0) {
			sep = '?';
		}
		return String.format(URL_WRAP_UNID, s, sep, unid);
	}

	public static void notifyServer(final ServerNotifyInfo info, final String domainUrl, final int unid) {
		sNetworkThreadPool.execute(new Runnable() {
			@Override
			public void run() {
		        // NOTIFICATION already contains '?', so wrapUrl appends "&unid=..." to it.
		        String strUrl = String.format(ServerNotifyInfo.NOTIFICATION, domainUrl, info.commond, info.fileId);
				URI uri =  URI.create(wrapUrl(strUrl, unid));
				HttpUriRequest req = new HttpGet(uri);
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,  CONNECTION_TIMEOUT); // \u8bbe\u7f6e\u8fde\u63a5\u8d85\u65f6\u65f6\u95f4
	            HttpConnectionParams.setSoTimeout(httpParameters, READ_TIMEOUT); 
				HttpClient httpClient = new DefaultHttpClient(httpParameters);
		        req.addHeader("Cache-Control", "no-cache");
				try {
					// Failures are only logged or printed; the caller never learns whether the
					// notification arrived.
					HttpResponse response = httpClient.execute(req);
					int serverReponse = response.getStatusLine().getStatusCode();
					if (serverReponse != HttpStatus.SC_OK) {
						//notify server has 't got a response or response is't an ok for json back.
						Log.d(TAG, strUrl);
						Log.d(TAG, "Server returned status code for ROM " + serverReponse);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Shuts down the per-request client whether or not the request succeeded.
					httpClient.getConnectionManager().shutdown();
				}
			}
		});
	}
	
	/**
	 * Same as the overload above, but adds a product parameter through NOTIFICATION_WITH_PRODUCT.
	 */
	public static void notifyServer(final ServerNotifyInfo info, final String domainUrl, final String product, final int unid) {
		sNetworkThreadPool.execute(new Runnable() {
			@Override
			public void run() {
		        String strUrl = String.format(ServerNotifyInfo.NOTIFICATION_WITH_PRODUCT, domainUrl, info.commond, info.fileId, product);
				URI uri =  URI.create(wrapUrl(strUrl, unid));
				HttpUriRequest req = new HttpGet(uri);
				HttpParams httpParameters = new BasicHttpParams();
		
				HttpConnectionParams.setConnectionTimeout(httpParameters,  CONNECTION_TIMEOUT); // \u8bbe\u7f6e\u8fde\u63a5\u8d85\u65f6\u65f6\u95f4
		        HttpConnectionParams.setSoTimeout(httpParameters, READ_TIMEOUT); 
		        HttpClient httpClient = new DefaultHttpClient(httpParameters);
		        req.addHeader("Cache-Control", "no-cache");

		        try{
		        	HttpResponse response = httpClient.execute(req);
		        	int serverReponse = response.getStatusLine().getStatusCode();
		        	if (serverReponse != HttpStatus.SC_OK) {
						//notify server has 't got a response or response is't an ok for json back.
						Log.d(TAG, strUrl);
						Log.d(TAG, "Server returned status code for ROM " + serverReponse);
					}
		        }
				catch(ClientProtocolException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				finally
				{
					httpClient.getConnectionManager().shutdown();
				}
			}
		});
	}

	/**
	 * Runs synchronously on the caller's thread. Returns null for a malformed URI or a non-200
	 * status. Network errors surface as IOException and malformed JSON as JSONException.
	 */
	public static JSONObject getJSONObjectFromURL(String serverUrl, int unid) throws IOException, JSONException, IllegalStateException {
		
		HttpEntity entity = null;
		boolean failed = false;
		
		try {
			//IllegalArgumentException
			URI uri =  URI.create(wrapUrl(serverUrl, unid));
			
			HttpUriRequest request = new HttpGet(uri);
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,  CONNECTION_TIMEOUT); // \u8bbe\u7f6e\u8fde\u63a5\u8d85\u65f6\u65f6\u95f4
	        HttpConnectionParams.setSoTimeout(httpParameters, READ_TIMEOUT); 
	        HttpClient httpClient = new DefaultHttpClient(httpParameters);
	        
			request.addHeader("Cache-Control", "no-cache");
	        
			HttpResponse response = httpClient.execute(request);
			int serverReponse = response.getStatusLine().getStatusCode();
			
			if (serverReponse != HttpStatus.SC_OK) {
				//notify server has 't got a response or response is't an ok for json back.
				Log.d(TAG, "Server returned status code for ROM " + serverReponse);
				failed = true;
			}
			
			if (!failed)
				entity = response.getEntity();
		
	    } catch (IllegalArgumentException e) {
	    	Log.d(TAG, "Rom Update URI wrong: " + serverUrl);
	        failed = true;
	    }
		
		//parse the json
		
		BufferedReader reader=null;
		
		try {

			if(!failed)
			{
				String line = null;
				reader = new BufferedReader(
						new InputStreamReader(entity.getContent()), 2048);
				StringBuffer buffer = new StringBuffer();
				
				// Lines are joined without separators, which is harmless for JSON but drops
				// newlines inside the body.
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				return new JSONObject(buffer.toString());
			}
	        else
	        	Log.d(TAG, "There was an Exception on Downloading the Rom JSON File");
		
		} finally {
			// Consumes the entity to release the connection, including when parsing throws.
			if (entity != null)
				entity.consumeContent();  
			if (reader != null) 
				reader.close();
		}
		return null;

	}
	
	/**
	 * Reports true whenever an active network record exists, without checking whether it is
	 * actually connected. A null context gives false.
	 */
	public static boolean isConnectivityActive(Context context) {
		if (context == null) {
			return false;
		}
		
		ConnectivityManager cm = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		if (null == cm || null == cm.getActiveNetworkInfo())
			return false;
		
		return true;

	}
	
	/**
	 * Unlike isConnectivityActive, this does not guard against a null context.
	 */
	public static boolean isWIFIConnected(Context context){
	    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if(null == manager)
	    	return false;
	    
	    NetworkInfo networkinfo = manager.getActiveNetworkInfo();
	    if (null == networkinfo) 
	    	return false;
	    return ConnectivityManager.TYPE_WIFI == networkinfo.getType();
	}
	
	/**
	 * Download a file from given url and save to local file path.
	 * @param strUrl The url that you want to fetch, never be null or empty.
	 * @param filePath where to store the file, never be null or empty.
	 * @return the file path on success, or null if the file is already being downloaded.
	 */
	public static String fetchFile(String strUrl, String filePath) throws IOException {
		// add returns false when another thread already holds this path, so concurrent downloads
		// of the same target collapse to one. The caller gets null instead of an exception.
		if(!mDownloading.add(filePath))
		{
			return null;
		}
		
		boolean fetchExceptin = false;
		File saveFile = new File(filePath);
		// Any previous copy is removed before the download starts, so during the fetch only the
		// ".temp" file exists.
		if (saveFile.exists()) {
			saveFile.delete();
		}
		String fileName = saveFile.getName();
		File parentFile = saveFile.getParentFile();
		// Data goes to "<name>.temp" beside the target. It is renamed to the final name only on
		// success, so a failed fetch never leaves a partial file under the real name.
		File tmpFile = new File(parentFile, fileName + ".temp");
		
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		FileOutputStream fileOutStream = null;
		try {
			URL url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.connect();
			
			inputStream = conn.getInputStream();
			if (!tmpFile.isFile()) {
				tmpFile.createNewFile();
			}
			fileOutStream = new FileOutputStream(tmpFile);
			
			final int BUFFER_SIZE = 1024;
			int read;
			byte[] buffer = new byte[BUFFER_SIZE];
			while ((read = inputStream.read(buffer)) != -1) {
				fileOutStream.write(buffer, 0, read);
			}

			inputStream.close();
			fileOutStream.close();
			
			conn.disconnect();
		} catch (IOException e) {
			fetchExceptin = true;
			throw e;
		} finally {
			// The path is released before the rename, so for a moment canRead may see neither a
			// busy flag nor the final file.
			mDownloading.remove(filePath);
			if (fetchExceptin) {
				if (inputStream != null) try { inputStream.close(); } catch (IOException e) { }
				if (fileOutStream != null) try { fileOutStream.close(); } catch (IOException e) { }
				if (conn != null) conn.disconnect();
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
			} else {
				// The boolean result of renameTo is ignored, so the method still returns filePath
				// if the rename fails.
				tmpFile.renameTo(saveFile);
			}
		}
		return filePath;
	}
	
	/**
	 * True only for a non-empty path to an existing non-empty file that is not currently listed as
	 * downloading.
	 */
	public static boolean canRead(String path) {
		boolean isOk = false;
		if (!TextUtils.isEmpty(path)) {
			final File f = new File(path);
			isOk = f.exists() && (f.length() > 0) && !isDownloading(path);
		}
		return isOk;
	}
	
	public static boolean isDownloading(String path)
	{
		return mDownloading.contains(path);
	}
	
	/**
	 * Same as the chapter download, but with no handler, so nothing is notified on completion.
	 */
	public static void startDownloadLianZaiBook(Context ctx, FictionInfo info, Chapter chapter)
	{
		startDownloadLianZaiChapter(ctx, null, info, chapter);
	}
	public static void startDownloadLianZaiChapter(Context ctx, final Handler handler, final FictionInfo info, final Chapter chapter)
	{
		Helper.checkNull(chapter, "chapter");
		Helper.checkNull(info, "info");
		// Uses the same path key as fetchFile, so a chapter already being fetched is skipped here.
		final String chapterPath = Helper.getBookChapterFilePath(info, chapter.chapterIndex);
		if(isDownloading(chapterPath))
		{
			return;
		}
		File chapterFile = new File(chapterPath);
		if(chapterFile.isFile())
		{
			chapterFile.delete();
		}
		
		// Each call starts its own thread rather than using sNetworkThreadPool, so chapter
		// downloads run in parallel with one another.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Try the download up to three times
				int count = 0;
				// Up to three attempts, retried only on IOException. A fetchFile return without an
				// exception, including its null "already downloading" result, counts as success
				// and ends the loop.
				while (count < 3) {
					try {
						NetworkHelper.fetchFile(chapter.remoteUrl, chapterPath);
						if(handler != null)
						{
							// The message carries the Chapter as obj and leaves what at 0, so the
							// handler has to identify it by obj.
							Message msg = new Message();
							msg.obj = chapter;
							handler.sendMessage(msg);
						}
						break;
					} catch (IOException e) {
						count++;
					}
				}
			}
		}).start();
	}
	
	/**
	 * Errors are swallowed, so the caller gets no result or failure signal.
	 */
	public static void postAsync(final String url, final List<NameValuePair> nameValuePairs, final int unid)
	{
		sNetworkThreadPool.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					Network.doHttpPost(wrapUrl(url, unid), nameValuePairs);
				} catch (IOException e) {
					//Do nothing
				}
			}
		});
	}
	
	/**
	 * Runs synchronously. Posts the local identity fields plus phone info and expects the response
	 * body to be a plain integer. It returns 0 for an empty or null body, an IOException, or a
	 * non-numeric reply, so callers cannot tell a 0 from the server apart from a failure.
	 */
	public static int requestUNID(Context context, LocalInfo localInfo, String reqUrl) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
		nameValuePairs.add(new BasicNameValuePair("do", "get_unid"));
		nameValuePairs.add(new BasicNameValuePair("product", localInfo.product));
		nameValuePairs.add(new BasicNameValuePair("version", String.valueOf(localInfo.version)));
		nameValuePairs.add(new BasicNameValuePair("channel", localInfo.chanelNum));
		nameValuePairs.add(new BasicNameValuePair("uuid", localInfo.uuid));
		nameValuePairs.add(new BasicNameValuePair("phone_info", Helper.getPhoneInfo(context)));
		
		int unid = 0;
		try {
			String inStr = Network.doHttpPost(reqUrl, nameValuePairs);
			if (inStr != null && !inStr.equals("")) {
				unid = Integer.parseInt(inStr);
			}
		} catch (IOException e) {
			Log.d(TAG, "requestUNID failed: " + e.toString());
		} catch (NumberFormatException e) {
			Log.d(TAG, "requestUNID failed: " + e.toString());
		}
		
		return unid;
	}
}
