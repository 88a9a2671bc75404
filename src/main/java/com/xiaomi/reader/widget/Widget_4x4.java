package com.xiaomi.reader.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.xshare.common.Helper;

/**
 * Widget provider for the 4x4 layout. It keeps one ViewController for the process in a static
 * field and forwards every broadcast to Listener with that controller. It calls Listener.init when
 * the widget is first enabled, and on an update it redraws all 4x4 instances, but only if Helper
 * says one exists.
 */
public class Widget_4x4 extends AppWidgetProvider {
	private static final String TAG = "com.xiaomi.xshare.reader.widget_4x";
	/**
	 * Static because the system may create a new provider object for each broadcast; the
	 * controller and its DataManager outlive those objects.
	 */
	private static ViewController mViewController;

	public ViewController getViewController(Context context) {
		if (mViewController == null) {
			// The DataManager is built with whatever context the first caller passes, and fixed to
			// the 4x4 mode.
			mViewController = new ViewController(new DataManager(context,
					DataManager.WIDGET_4X4));
		}
		return mViewController;
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Listener.init(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class runs its standard dispatch first, then Listener sees the same intent,
		// including the book-click actions.
		super.onReceive(context, intent);
		Listener.receive(context, intent, getViewController(context));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// The given appWidgetIds are not used; updateWidget looks up every 4x4 instance itself.
		if (Helper.checkWidgetExist(context, Widget_4x4.class)) {
			getViewController(context).updateWidget(context);
		}
	}
}
