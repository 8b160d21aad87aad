package com.apptracker.android.listener;

/** Stand-in for Leadbolt's AppModuleListener (AppTracker SDK not served): the callbacks the app implements. */
public interface AppModuleListener {
    void onModuleLoaded(String location);
    void onModuleFailed(String location, String error, boolean isCache);
    void onMediaFinished(boolean viewCompleted);
    void onModuleClosed(String location);
    void onModuleCached(String location);
    void onModuleClicked(String location);
}
