package com.apptracker.android.track;

import android.content.Context;

import com.apptracker.android.listener.AppModuleListener;

/** Stand-in for Leadbolt's AppTracker (not served): it never has an ad ready; loading reports a failure. */
public final class AppTracker {
    private static AppModuleListener listener;

    private AppTracker() {}

    public static void setModuleListener(AppModuleListener moduleListener) { listener = moduleListener; }

    public static boolean isAdReady(String location) { return false; }

    /**
     * Reports a failure at once, and isAdReady is always false. The AppTracker SDK instead loads
     * ads from its network.
     */
    public static void loadModule(Context context, String location) {
        if (listener != null) listener.onModuleFailed(location, "No ad available", false);
    }
}
