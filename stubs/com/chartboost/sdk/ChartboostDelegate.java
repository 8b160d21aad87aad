package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/** Stand-in for the Chartboost SDK's delegate (SDK not served): callbacks the app overrides, all empty. */
public abstract class ChartboostDelegate {
    public void didInitialize() {}
    public void didCacheInterstitial(String location) {}
    public void didDisplayInterstitial(String location) {}
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {}
    public void didClickInterstitial(String location) {}
    public void didDismissInterstitial(String location) {}
    public void didCloseInterstitial(String location) {}
    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {}
}
