/*
 * Dispatches broadcasts for the reader's home-screen widgets. The first receive call in the
 * process initializes the image cache; unless the timer is already set, it also refreshes the
 * LIANZAI data and schedules a repeating alarm that sends ACTION_LIANZAI_UPDATE back. Media-mount
 * and widget-update broadcasts redraw the widget through the controller. Any other action, the
 * alarm's included, goes to controller.startReaderBook, and the alarm action refreshes the LIANZAI
 * data first.
 */
package com.xiaomi.reader.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.xiaomi.reader.util.ReaderImageCacheProvider;

public class Listener {
	private static final String ACTION_LIANZAI_UPDATE = "android.intent.action.BOOK_LIANZAI_UPDATE";
	public static boolean mIsTimerSet = false;
	/**
	 * 120 * 60 * 1000 ms is 7,200,000 ms, so the alarm fires about every two hours.
	 */
	private static final int LAINZAI_UPADAT_TIMER = 120 * 60 * 1000;
	
	private static boolean mInited = false;
	
	public static void receive(Context context, Intent intent, ViewController controller) {
		String action = intent.getAction();
		
		// mInited and mIsTimerSet are static fields, so they start over as false each time the
		// process is recreated.
		if (!mInited) {
			init(context);
			mInited = true;
		}
		
		if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			controller.updateWidget(context);
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE
				.equals(action)) {
			controller.updateWidget(context);
		} else {
			if(ACTION_LIANZAI_UPDATE.equals(action)) {
				updateLianzai(context);
			}
			controller.startReaderBook(intent, context);
		}
	}
	
	public static void updateLianzai(Context context) {
    	AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		
		// The 4x4 widget takes precedence: if any are placed, only that size is refreshed and the
		// 2x4 lookup is skipped.
		int[] widgetIds = mgr.getAppWidgetIds(new ComponentName(context, 
				Widget_4x4.class));
		if (widgetIds != null && widgetIds.length > 0) {
			WidgetRefresh.updateLianzai(context, DataManager.WIDGET_4X4);
			return;
		}
		
		widgetIds = mgr.getAppWidgetIds(new ComponentName(context,
				Widget_2x4.class));
		if (widgetIds != null && widgetIds.length > 0) {
			WidgetRefresh.updateLianzai(context, DataManager.WIDGET_2X4);
		}
    }
	
	public static void init(Context context) {
		ReaderImageCacheProvider.instance().initialize();
		
		if (!mIsTimerSet) {
			updateLianzai(context);
			setUpdateTimer(context);
		}
	}

	
	private static void setUpdateTimer(Context context) {
		Intent intent = new Intent();
		intent.setAction(ACTION_LIANZAI_UPDATE);
		// Request code 0 with FLAG_UPDATE_CURRENT makes later calls reuse and update the same
		// PendingIntent.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// ELAPSED_REALTIME does not wake the device, and inexact repeating lets the system batch
		// the alarm; the first firing comes one interval from now.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 
				SystemClock.elapsedRealtime() + LAINZAI_UPADAT_TIMER,
				LAINZAI_UPADAT_TIMER, sender);
		mIsTimerSet = true;
	}
}
