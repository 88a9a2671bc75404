/*
 * Keeps a per-install numeric id as a process-wide singleton, cached in memory and in default
 * shared preferences. initilize loads the stored id and, when none is stored, starts a background
 * request carrying app version, product, channel and a random UUID also kept in preferences; the
 * returned id is stored once it arrives. getUNID returns 0 until an id is loaded or received, so
 * callers may read 0 before the request completes.
 */
package com.xiaomi.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.LocalInfo;
import com.xiaomi.xshare.common.NetworkHelper;

import java.util.UUID;

public class UNIDManager {
	public static final String TAG = UNIDManager.class.getName();
	private static final String XSHARE_UUID = "reader-uuid";
	private static final String XSHARE_UNID = "reader-unid";
	private static UNIDManager sInstance = new UNIDManager();
	private int mUNID;

	/**
	 * Fetches the id off the main thread; onPostExecute runs on the UI thread and adopts the
	 * result only if no id was set meanwhile and the server returned non-zero.
	 */
	class UNIDRetriever extends AsyncTask<Void, Void, Integer> {
		private Context context;
		private String url;
		private LocalInfo info;
		
		public UNIDRetriever(Context context, LocalInfo info, String url) {
			this.context = context;
			this.info = info;
			this.url = url;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return NetworkHelper.requestUNID(context, info, url);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			int ret = result;
			if (mUNID==0 && ret!=0) {
				mUNID = ret;
				saveXShareUNID(context, ret);
			}
		}
	}
	private UNIDManager() {		
	}
	
	public boolean initilize(Context context) {
		if (mUNID != 0)
			return true;
		return initializeUNID(context);
	}
	/**
	 * Returns true only when a stored id exists; false means a request was started and the id is
	 * not yet known.
	 */
	private boolean initializeUNID(Context context) {
		int unid = getXShareUNID(context);
		mUNID = unid;
		boolean ret = false;
		if (unid == 0 ) { 
			PackageInfo pi = Helper.getApplicationInfo(context, "com.xiaomi.reader");
			LocalInfo localInfo = new LocalInfo();
			localInfo.version = pi.versionCode;
			localInfo.product = "reader";
			localInfo.chanelNum = BuildSettings.ReleaseChannel;
			// Reuses the UUID saved earlier, creating and saving one only on first use, so
			// repeated requests send the same UUID.
			localInfo.uuid = getXShareRandomUUID(context);
			UNIDRetriever retriever =  new UNIDRetriever(context, localInfo, 
					context.getString(R.string.url_domain));
			retriever.execute();
		} else {
			ret = true;
		}
		return ret;
	}
	/**
	 * Clears only the stored value; the in-memory mUNID keeps its current id.
	 */
	public void clearUNID(Context context) {
		saveXShareUNID(context, 0);
	}
	public synchronized int getUNID() {
		return mUNID;
	}
	public synchronized void saveXShareUNID(Context context, int unid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(XSHARE_UNID, unid);	
		editor.commit();
	}
	/**
	 * Replaces both ids in memory and storage together, unlike saveXShareUNID, which leaves mUNID
	 * untouched.
	 */
	public synchronized void overwriteIDs(Context context, String uuid, int unid) {
		mUNID = unid;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(XSHARE_UUID, uuid);	
		editor.putInt(XSHARE_UNID, unid);	
		editor.commit();
	}
	public synchronized int getXShareUNID(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(XSHARE_UNID, 0);
	}
	public String getXShareRandomUUID(Context context) {
		String ret = PreferenceManager.getDefaultSharedPreferences(context).getString(XSHARE_UUID, null);
		if (ret == null) {
			ret = UUID.randomUUID().toString();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(XSHARE_UUID, ret);	
			editor.commit();
		}
		return ret;
	}

	public static UNIDManager instance() {
		return sInstance;
	}
}
