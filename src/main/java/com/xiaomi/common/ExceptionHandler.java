/*
 * Installs itself as the process-wide default handler for uncaught exceptions, chaining to the
 * handler installed before it, and also offers a static way to log errors the app caught. Both
 * paths write one error entry through Logger under TAG: the uncaught path logs on the dying thread
 * and then delegates, while sendMessageAsync queues the entry on one shared background thread.
 */
package com.xiaomi.common;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Logs uncaught exceptions, with the UNID and channel of the app, and the errors the app reports,
 * through Logger. An uncaught exception is then handed on to the handler that was there before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "common/ExceptionHandler";
	/**
	 * One worker thread, so queued error entries are logged one at a time in the order they were
	 * submitted.
	 */
	private static final ExecutorService sLogThread = Executors.newSingleThreadExecutor();

	private final Thread.UncaughtExceptionHandler mPrevious;
	private final String mUnid;
	private final String mChannel;

	private ExceptionHandler(Thread.UncaughtExceptionHandler previous, String unid, String channel) {
		mPrevious = previous;
		mUnid = unid;
		mChannel = channel;
	}

	/**
	 * A second registration replaces the first one, so the UNID stays current and the handlers do
	 * not pile up.
	 */
	public static void registerExceptionHandler(Context context, String unid, String channel) {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof ExceptionHandler) {
			// Unwrapping keeps the chain one instance deep: the new handler points past the old
			// one to the first handler that is not an ExceptionHandler.
			previous = ((ExceptionHandler) previous).mPrevious;
		}
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(previous, unid, channel));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Logger.getLogger().Log(Logger.LogLevel.LOG_ERROR, TAG, "uncaught exception in thread "
				+ thread.getName() + ", unid " + mUnid + ", channel " + mChannel, ex);
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, ex);
		}
	}

	/**
	 * Logs an error the app caught, with its message, off the calling thread.
	 */
	public static void sendMessageAsync(final Thread thread, final Throwable ex, final int type,
			final String message) {
		sLogThread.execute(new Runnable() {
			@Override
			public void run() {
				Logger.getLogger().Log(Logger.LogLevel.LOG_ERROR, TAG, "error " + type
						+ " in thread " + thread.getName() + ": " + message, ex);
			}
		});
	}
}
