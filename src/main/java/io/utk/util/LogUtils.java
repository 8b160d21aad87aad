/*
 * Sends log output to Crashlytics: a plain message goes to its log at DEBUG priority, while a
 * throwable is also written to logcat at error level and recorded as an exception.
 */
package io.utk.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class LogUtils {
    public static void logv(Class fromClass, String msg) {
    }
    public static void log(Class fromClass, String msg) {
        Crashlytics.log(Log.DEBUG, fromClass.getSimpleName(), msg);
    }
    public static void log(Class fromClass, String msg, Throwable throwable) {
        Log.e(fromClass.getSimpleName(), msg, throwable);
        Crashlytics.logException(throwable);
    }
}
