package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Model.CBError;

/** Stand-in for the Chartboost SDK (not served): it never has an ad to show; showing reports NO_AD_FOUND. */
public final class Chartboost {
    private static ChartboostDelegate delegate;

    private Chartboost() {}

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        if (delegate != null) delegate.didInitialize();
    }

    public static void onCreate(Activity activity) {}
    public static void onStart(Activity activity) {}
    public static void onResume(Activity activity) {}
    public static void onPause(Activity activity) {}
    public static void onStop(Activity activity) {}
    public static void onDestroy(Activity activity) {}

    /** True when an ad consumed the back press; no ad is ever shown. */
    public static boolean onBackPressed() { return false; }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) { delegate = chartboostDelegate; }

    public static boolean hasInterstitial(String location) { return false; }

    /**
     * Tells the delegate NO_AD_FOUND at once, and hasInterstitial is always false. The Chartboost
     * SDK fetches and displays ads from its servers.
     */
    public static void showInterstitial(String location) {
        if (delegate != null) delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
    }

    public static boolean hasRewardedVideo(String location) { return false; }

    public static void cacheRewardedVideo(String location) { showRewardedVideo(location); }

    public static void showRewardedVideo(String location) {
        if (delegate != null) delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
    }
}
