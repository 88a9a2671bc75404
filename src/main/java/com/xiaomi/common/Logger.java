/*
 * Static entry point for logging. getLogger returns the implementation passed to registerLogger,
 * or else a lazily created AndroidLogger shared by all callers. Registering null falls back to the
 * AndroidLogger.
 */
package com.xiaomi.common;

public final class Logger {
    public static interface ILog {
        int Log(LogLevel level, String tag, String msg, Throwable tr);

        int Log(LogLevel level, String tag, Throwable tr);

        int Log(LogLevel level, String tag, String msg);
    }

    private static ILog mExternalLogger = null;
    private static ILog mAndroidLogger = null;
    private static Object mLock = "lock";

    public static enum LogLevel{
        LOG_DEBUG,
        LOG_ERROR,
        LOG_INFO,
        LOG_VERBOSE,
        LOG_WARNING
    }

    public static void registerLogger(ILog logger) {
        mExternalLogger = logger;
    }

    public final static ILog getLogger() {
        if (mExternalLogger != null)
            return mExternalLogger;
        if (mAndroidLogger == null){
            synchronized (mLock) {
                mAndroidLogger = new AndroidLogger();
            }
        }

        return mAndroidLogger;
    }

}
