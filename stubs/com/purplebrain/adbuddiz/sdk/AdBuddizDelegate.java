package com.purplebrain.adbuddiz.sdk;

/** Stand-in for AdBuddiz's delegate (AdBuddiz SDK not served): the callbacks the app implements. */
public interface AdBuddizDelegate {
    void didCacheAd();
    void didShowAd();
    void didFailToShowAd(AdBuddizError error);
    void didClick();
    void didHideAd();
}
