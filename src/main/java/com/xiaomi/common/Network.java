/*
 * Wraps the Apache HTTP client for a blocking GET, a blocking form POST and a file download on a
 * new thread that reports back on the main looper. All three go through execute, which builds a
 * fresh client with the shared connection and read timeouts and turns any non-2xx status into an
 * IOException, so callers only ever see bodies of successful answers.
 */
package com.xiaomi.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.xshare.common.NetworkHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP requests of the common library: a blocking GET or form POST that returns the body, and a
 * download into a stream on a thread of its own.
 */
public class Network {
	private static final String LOG_TAG = "common/Network";

	/**
	 * Receives the outcome of beginDownloadFile, always on the main thread.
	 */
	public interface PostDownloadHandler {
		void OnPostDownload(boolean sucess);
	}

	/**
	 * Sends the request and returns the entity of a 2xx answer; any other status is an
	 * IOException.
	 */
	private static HttpEntity execute(HttpUriRequest request) throws IOException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, NetworkHelper.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, NetworkHelper.READ_TIMEOUT);
		HttpResponse response = new DefaultHttpClient(params).execute(request);
		int status = response.getStatusLine().getStatusCode();
		// Integer division keeps the hundreds digit, so 204 gives 2 and passes, while 301 or 404
		// throws.
		if (status / 100 != 2) {
			// The error body is read to its end before throwing, so the connection is released.
			EntityUtils.consume(response.getEntity());
			throw new IOException("status " + status + " from " + request.getURI());
		}
		return response.getEntity();
	}

	/**
	 * Returns the body of a GET, in the charset the answer names or else UTF-8, line ends kept.
	 */
	public static String downloadXml(Context context, URL url) throws IOException {
		return EntityUtils.toString(execute(new HttpGet(url.toString())), "UTF-8");
	}

	/**
	 * Posts the pairs as a UTF-8 form and returns the body of the answer.
	 */
	public static String doHttpPost(String url, List<NameValuePair> nameValuePairs) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		return EntityUtils.toString(execute(post), "UTF-8");
	}

	/**
	 * Writes the body of a GET to the stream and closes it, then calls the handler once on the
	 * main thread, with true only when a 2xx answer was written whole.
	 */
	public static void beginDownloadFile(final String url, final FileOutputStream output,
			final PostDownloadHandler handler) {
		// Created on the calling thread but bound to the main looper, so the result reaches the UI
		// thread whichever thread called this.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					execute(new HttpGet(url)).writeTo(output);
					success = true;
				} catch (IOException e) {
					Log.e(LOG_TAG, "error in downloading " + url, e);
				} catch (IllegalArgumentException e) {
					Log.e(LOG_TAG, "error in url " + url, e);
				} finally {
					// Closing runs on every path; a failed close turns a finished download into a
					// failure, because the written data may not have reached the file.
					try {
						output.close();
					} catch (IOException e) {
						success = false;
					}
				}
				// Copied into a final local because the anonymous Runnable can only capture final
				// variables.
				final boolean result = success;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						handler.OnPostDownload(result);
					}
				});
			}
		}).start();
	}
}
