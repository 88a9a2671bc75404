/*
 * Forwards each log call to the android.util.Log method for the given Logger.LogLevel and returns
 * that method's result. The three overloads cover message with throwable, throwable alone and
 * message alone. Each overload throws IllegalArgumentException for a level outside its five cases.
 */
package com.xiaomi.common;

import android.util.Log;

public class AndroidLogger implements Logger.ILog {

	public AndroidLogger() {
	}

	@Override
	public int Log(Logger.LogLevel level, String tag, String msg, Throwable tr) {
		int lResult = 0;

		switch (level) {
		case LOG_DEBUG:
			lResult = Log.d(tag, msg, tr);
			break;
		case LOG_VERBOSE:
			lResult = Log.v(tag, msg, tr);
			break;
		case LOG_INFO:
			lResult = Log.i(tag, msg, tr);
			break;
		case LOG_WARNING:
			lResult = Log.w(tag, msg, tr);
			break;
		case LOG_ERROR:
			lResult = Log.e(tag, msg, tr);
			break;
		default:
			throw new IllegalArgumentException("level");
		}

		return lResult;
	}

	@Override
	public int Log(Logger.LogLevel level, String tag, Throwable tr) {
		int lResult = 0;

		switch (level) {
		case LOG_DEBUG:
			lResult = Log.d(tag, tr.toString());
			break;
		case LOG_VERBOSE:
			lResult = Log.v(tag, tr.toString());
			break;
		case LOG_INFO:
			lResult = Log.i(tag, tr.getMessage(), tr);
			break;
		case LOG_WARNING:
			lResult = Log.w(tag, tr);
			break;
		case LOG_ERROR:
			lResult = Log.e(tag, tr.getMessage(), tr);
			break;
		default:
			throw new IllegalArgumentException("level");
		}

		return lResult;
	}

	@Override
	public int Log(Logger.LogLevel level, String tag, String msg) {
		int lResult = 0;

		switch (level) {
		case LOG_DEBUG:
			lResult = Log.d(tag, msg);
			break;
		case LOG_VERBOSE:
			lResult = Log.v(tag, msg);
			break;
		case LOG_INFO:
			lResult = Log.i(tag, msg);
			break;
		case LOG_WARNING:
			lResult = Log.w(tag, msg);
			break;
		case LOG_ERROR:
			lResult = Log.e(tag, msg);
			break;
		default:
			throw new IllegalArgumentException("level");
		}

		return lResult;
	}

}
