package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;

/** Stand-in for the AdBuddiz SDK (not served): it never has an ad ready; showing reports NO_MORE_AVAILABLE_ADS. */
public final class AdBuddiz {
    private static AdBuddizDelegate delegate;

    private AdBuddiz() {}

    public static void setDelegate(AdBuddizDelegate adBuddizDelegate) { delegate = adBuddizDelegate; }

    public static boolean isReadyToShowAd(Activity activity) { return false; }

    public static void showAd(Activity activity) {
        // Unlike AdBuddiz, shows nothing; fails synchronously, or silently without a delegate.
        if (delegate != null) delegate.didFailToShowAd(AdBuddizError.NO_MORE_AVAILABLE_ADS);
    }
}
