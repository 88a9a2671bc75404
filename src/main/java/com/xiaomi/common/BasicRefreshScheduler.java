/*
 * Decides whether a refresh may run and, if it may, starts an AsyncTask that the subclass builds
 * for the chosen mode. Modes are bit flags: AUTO is first replaced by getDefaultRefreshMode, and
 * FORCE skips every check. refreshDaily gates on a timestamp stored under a caller-supplied key in
 * the "RefreshScheduler" preferences. Neither refresh path writes that timestamp, so
 * updateLastRefreshTime has to be called after a run for the daily gate to close. Refused
 * refreshes go to the onRefreshIgnored hook.
 */
package com.xiaomi.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

public abstract class BasicRefreshScheduler {
	protected static final String Preference_Name = "RefreshScheduler";
	protected Activity mContext;
	
	public static final int SCHEDULE_ALWAYS = 0;
	public static final int SCHEDULE_DAILY = 1;
	
	public static final int AUTO = 0;
	public static final int CHECK_NEW_VERSION = 1 << 3;
	public static final int FORCE = 1 << 4;
	
	public BasicRefreshScheduler(Activity context) {
		mContext = context;
	}

	public void refresh(int refreshMode, int scheduleMode) {
		int lCurrentRefreshMode = refreshMode;
		
		// Only SCHEDULE_ALWAYS is accepted here, because no preference key is available. Daily
		// scheduling must go through refreshDaily.
		if (scheduleMode != SCHEDULE_ALWAYS)
			throw new UnsupportedOperationException();
		
		if (lCurrentRefreshMode == AUTO)
			lCurrentRefreshMode = getDefaultRefreshMode();

		if (!canRefresh(lCurrentRefreshMode, scheduleMode, null)) {
			onRefreshIgnored();

			return;
		}

		refreshInternal(lCurrentRefreshMode);
	}

	public void refreshDaily(int refreshMode, String lastRefreshTimePrefKey) {
		int lCurrentRefreshMode = refreshMode;

		if (lCurrentRefreshMode == AUTO)
			lCurrentRefreshMode = getDefaultRefreshMode();

		if (!canRefresh(lCurrentRefreshMode, SCHEDULE_DAILY, lastRefreshTimePrefKey)) {
			onRefreshIgnored();

			return;
		}

		refreshInternal(lCurrentRefreshMode);
	}

	protected void onRefreshIgnored() {
	}

	protected int getDefaultRefreshMode() {
		return CHECK_NEW_VERSION;
	}

	/**
	 * FORCE wins over any schedule. For SCHEDULE_DAILY the result is true only when today's start
	 * is later than the stored time. A key that was never written reads as 0, so the first call
	 * passes. If the time was stored at 09:00 today, it is not earlier than today's start, so
	 * refreshes are refused until tomorrow. An empty key or an unknown schedule mode throws
	 * UnsupportedOperationException.
	 */
	protected boolean canRefresh(int refreshMode, int scheduleMode, String scheduledPrefKey) {
		boolean lResult = false;
		
		// Check the refresh mode
		if ((refreshMode & FORCE) != 0)
			return true;

		// It has nothing to do with the schedule if it is marked as
		// SCHEDULE_ALWAYS
		if (scheduleMode == SCHEDULE_ALWAYS)
			lResult = true;
		// Check datetime
		else if (scheduleMode == SCHEDULE_DAILY &&
				!TextUtils.isEmpty(scheduledPrefKey)) {
			long lLastEventTimestamp = getLastRefreshTime(scheduledPrefKey);
			long lCurrentDateTimestamp = DateTimeHelper.getTodayStartTimestamp();

			if (lCurrentDateTimestamp > lLastEventTimestamp)
				lResult = true;
		} else {
			throw new UnsupportedOperationException();
		}

		return lResult;
	}

	protected long getLastRefreshTime(String scheduledPrefKey) {
		SharedPreferences lLastEventTimestampPrefs = mContext.getSharedPreferences(
				Preference_Name, Context.MODE_PRIVATE);

		return lLastEventTimestampPrefs.getLong(scheduledPrefKey, 0);
	}

	public void updateLastRefreshTime(String scheduledPrefKey) {
		SharedPreferences lLastEventTimestampPrefs = mContext.getSharedPreferences(
				Preference_Name, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = lLastEventTimestampPrefs.edit();

		ed.putLong(scheduledPrefKey, DateTimeHelper.getCurrentTiemstamp());
		ed.commit();
	}

	/**
	 * A fresh task is built on every call because an AsyncTask instance can be executed only once.
	 */
	protected void refreshInternal(int refreshMode) {
		AsyncTask<Void, Void, Boolean> refreshTask = getDefaultRefreshTask(refreshMode);

		refreshTask.execute();
	}
	
	abstract protected AsyncTask<Void, Void, Boolean> getDefaultRefreshTask(int refreshMode);
}
