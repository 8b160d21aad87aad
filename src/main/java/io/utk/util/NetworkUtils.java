/*
 * Offers a connectivity check and an empty ad hook for fragments; neither one keeps any state.
 */
package io.utk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

public class NetworkUtils {

    public static boolean isOnline(Context ctx) {
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The active network info is null when there is no default network, and isConnected is
        // true only once the network can carry data, not while it is still connecting.
        return info != null && info.isConnected();
    }

    /**
     * Does nothing: AdUtils only offers interstitials, and no screen has a place for a banner.
     */
    public static void loadAds(Fragment f) {
    }
}
