package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/** Stand-in for Crashlytics (not served): its log and non-fatal reports go to android.util.Log. */
public class Crashlytics extends Kit {
    public static void log(int priority, String tag, String msg) { Log.println(priority, tag, msg); }

    /**
     * Only writes a warning to logcat; Crashlytics records it as a non-fatal report for upload.
     */
    public static void logException(Throwable throwable) { Log.w("Crashlytics", "Non-fatal", throwable); }
}
