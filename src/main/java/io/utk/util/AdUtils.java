/*
 * Chooses and shows one interstitial ad from four ad SDKs, limited by a minimum gap between ads
 * and a cap on ads per session. loadAdSettings fetches a JSON config in the background. That
 * config replaces the default limits and fills a list of networks sorted by position. Until the
 * config loads, every network lookup returns an enabled default and showSomeAds tries the networks
 * in a fixed order. Each availability check registers a callback object with its SDK; those
 * callbacks advance the shared last-shown time, raise the session counter held by UTKApplication,
 * and report events through trackAdView.
 */
package io.utk.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.purplebrain.adbuddiz.sdk.AdBuddiz;
import com.purplebrain.adbuddiz.sdk.AdBuddizDelegate;
import com.purplebrain.adbuddiz.sdk.AdBuddizError;

import io.utk.UTKApplication;
import io.utk.ui.activity.UTKActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle ad display using leadbolt, chartboost, adbuddiz and admob
 */
public class AdUtils {

    /**
     * Each name is passed to Chartboost as a location string, and its index is the AD_LOCATION int
     * that callers pass in. The Chartboost path indexes this array directly, so that path needs a
     * value from 0 to 5.
     */
    public static final String[] AD_LOCATIONS = {
            "During Download", // Index 0
            "After Upload", // Index 1
            "Skin Apply", // Index 2
            "Texture Pack Apply", // Index 3
            "Skin Editor", // Index 4
            "Texture Pack Editor" // Index 5
    };

    /**
     * These defaults of 10 ads and 60 seconds apply until a successful settings load overwrites
     * them.
     */
    private static int max_ads_per_session = 10;
    private static int min_seconds_between_ads = 60;

    /**
     * Admob Ad Holders
     */
    public static ArrayList<InterstitialAd> adMobAds;

    /**
     * Starts at 0, so the first showSomeAds call always passes the time check. Only the display
     * callbacks update it, never the show calls themselves.
     */
    private static long last_ad_showed_time;

    /**
     * Load ad settings from pastebin and save them
     */
    public static void loadAdSettings(final Context ctx) {
        // The request runs asynchronously and noCache forces a fresh fetch. Any showSomeAds call
        // made before the callback fires still uses the default limits and the legacy order.
        Ion.with(ctx).load("https://pastebin.com/raw.php?i=inuZnXdJ")
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Settings are applied only when there is no error and the body is
                        // non-empty; otherwise the previous values stay in place.
                        if(e == null && !TextUtils.isEmpty(result)) {
                            try {
                                JSONObject settings = new JSONObject(result);

                                // A missing or mistyped key makes getInt throw JSONException. Any
                                // assignment made before that point is kept, so a failure at
                                // "networks" still leaves the two new limits in effect.
                                max_ads_per_session = settings.getInt("max_ads_per_session");
                                min_seconds_between_ads = settings.getInt("min_seconds_between_ads");

                                JSONArray networks = settings.getJSONArray("networks");
                                // The new list is assigned before it is filled. A parse failure
                                // partway through therefore leaves adNetworks partly filled and
                                // not yet sorted.
                                adNetworks = new ArrayList<AdNetwork>();
                                for(int i = 0; i < networks.length(); i++) {
                                    JSONObject network = networks.getJSONObject(i);
                                    adNetworks.add(new AdNetwork(
                                            network.getInt("id"),
                                            network.getString("name"),
                                            network.getString("key"),
                                            network.getInt("position"),
                                            network.getInt("frequency"),
                                            network.getBoolean("enabled")
                                    ));
                                }
                                // Sorting by position sets the preference order that showSomeAds
                                // walks. The first enabled network with an ad ready wins.
                                Collections.sort(adNetworks, AdNetwork.sort);

                                JSONArray servers = settings.getJSONArray("servers");
                                serverAds = new ArrayList<ServerAd>();
                                for(int i = 0; i < servers.length(); i++) {
                                    JSONObject server = servers.getJSONObject(i);
                                    serverAds.add(new ServerAd(
                                            server.getInt("id"),
                                            server.getString("name"),
                                            server.getString("host"),
                                            server.getInt("port"),
                                            server.getInt("who"),
                                            server.getBoolean("enabled")
                                    ));
                                }

                                // Runs only after both arrays have parsed without an exception.
                                initServerAds(ctx);

                            } catch (JSONException jsone) {
                                LogUtils.log(AdUtils.class, "Failed to parse ad settings, falling back to default", jsone);
                            }
                        } else {
                            LogUtils.log(AdUtils.class, "Failed to load ad settings, falling back to default", e);
                        }
                    }
                });
    }

    /**
     * Takes no action beyond writing a log line, so the parsed serverAds list is only stored.
     */
    private static void initServerAds(Context ctx) {
        LogUtils.log(AdUtils.class, "Not main utk app, aborting server ads");
    }

    /**
     * Stays null until the first settings load succeeds. getAdNetwork and showSomeAds both treat
     * null or empty as "no settings".
     */
    private static ArrayList<AdNetwork> adNetworks;

    private static ArrayList<ServerAd> serverAds;

    /**
     * Holds one "networks" entry from the settings. The id picks the SDK in showSomeAds: 1
     * Leadbolt, 2 AdBuddiz, 3 Chartboost, 4 AdMob. The callbacks also build instances with id 0
     * just to carry a name into trackAdView.
     */
    public static class AdNetwork {
        private int id;
        private String name;
        private String key;
        private int position;
        private int frequency;
        private boolean enabled;

        public AdNetwork(int id, String name, String key, int position, int frequency, boolean enabled) {
            this.id = id;
            this.name = name;
            this.key = key;
            this.position = position;
            this.frequency = frequency;
            this.enabled = enabled;
        }

        public int getId() {
            return this.id;
        }

        /**
         * The default is enabled. When settings are absent or lack an id, the per-network checks
         * therefore never block a network.
         */
        public static AdNetwork getDefault() {
            return new AdNetwork(0, "Default", "", 0, 0, true);
        }

        /**
         * Orders two networks by their position field, using Helper.compare.
         */
        public static Comparator<AdNetwork> sort = new Comparator<AdNetwork>() {
            @Override
            public int compare(AdNetwork lhs, AdNetwork rhs) {
                return Helper.compare(lhs.getPosition(), rhs.getPosition());
            }
        };

        public String getName() {
            return this.name;
        }

        public int getPosition() {
            return this.position;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        @Override
        public String toString() {
            return "AdNetwork{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", key='" + key + '\'' +
                    ", position=" + position +
                    ", frequency=" + frequency +
                    ", enabled=" + enabled +
                    '}';
        }
    }

    /**
     * Holds one "servers" entry from the settings. Its fields are private and appear only through
     * toString.
     */
    public static class ServerAd {
        private int id;
        private String name;
        private String host;
        private int port;
        private int who;
        private boolean enabled;

        public ServerAd(int id, String name, String host, int port, int who, boolean enabled) {
            this.id = id;
            this.name = name;
            this.host = host;
            this.port = port;
            this.who = who;
            this.enabled = enabled;
        }

        public static final String[] who_one = {"us", "de", "ru", "gb", "it", "kr", "fr", "ca", "nl", "pl",
                "ua", "at", "sa", "cz", "au", "jp", "hu", "gr", "be", "sg",
                "za", "ie", "nz", "ae", "il", "ch", "hr", "lv", "lt", "hk",
                "sk", "fi", "no", "se", "tw", "ee", "dk", "qa", "sl", "kw",
                "bh", "om", "lu", "mt", "is", "li"};

        @Override
        public String toString() {
            return "ServerAd{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", host='" + host + '\'' +
                    ", port=" + port +
                    ", who=" + who +
                    ", enabled=" + enabled +
                    '}';
        }
    }


    public static final class Keys {
        public static final class AdMob {
            /**
             * Locations 0 to 3 each map to their own unit. Any other value, including 4, 5 and
             * negatives, returns the same unit as location 0.
             */
            public static String getAdUnit(int AD_LOCATION) {
                if (AD_LOCATION == 0) {
                    return "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_0";
                } else if (AD_LOCATION == 1) {
                    return "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_1";
                } else if (AD_LOCATION == 2) {
                    return "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_2";
                } else if (AD_LOCATION == 3) {
                    return "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_3";
                } else {
                    return "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_ID_0";
                }
            }
        }
    }

    /**
     * Whether a chartboost ad is currently available at a specific location
     */
    public static boolean isChartboostAdAvailable(final Context ctx, int AD_LOCATION) {

        // Id 3 is Chartboost. If no settings are loaded, getAdNetwork returns the enabled default,
        // so this check passes.
        if(!getAdNetwork(3).isEnabled()) {
            LogUtils.log(AdUtils.class, "Chartboost ads disabled");

            return false;
        }

        // For location 0, this returns true if any of the six location names has a cached
        // interstitial. This branch returns before setDelegate, so whatever delegate was set
        // before stays active.
        if(AD_LOCATION == 0) {
            // Check the Fallback location
            for (String location : AD_LOCATIONS) {
                if (Chartboost.hasInterstitial(location)) {
                    return true;
                }
            }

            // Otherwise return false
            return false;
        }

        // Set Callbacks
        Chartboost.setDelegate(new ChartboostCallbacks(ctx));

        // Indexes AD_LOCATIONS directly, so a location above 5 or below 0 reaches this line with
        // no bounds check.
        return Chartboost.hasInterstitial(AD_LOCATIONS[AD_LOCATION]);
    }

    /**
     * Converts Chartboost events into counter updates and analytics events. It keeps the context
     * passed at check time, because incrementAdCounter and trackAdView need it to find
     * UTKApplication.
     */
    private static class ChartboostCallbacks extends ChartboostDelegate {
        private Context context;

        public ChartboostCallbacks(Context context) {
            this.context = context;
        }

        @Override
        public void didInitialize() {
            super.didInitialize();
        }

        @Override
        public void didCacheInterstitial(String location) {
            super.didCacheInterstitial(location);
        }

        @Override
        public void didDisplayInterstitial(String location) {
            // Only a display counts as shown. It sets the throttle time and raises the session
            // counter before tracking, so the tracked value already includes this ad.
            super.didDisplayInterstitial(location);

            last_ad_showed_time = System.currentTimeMillis();
            incrementAdCounter(context);

            trackAdView(context, new AdNetwork(0, "Chartboost", "", 0, 0, true), null);
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            super.didFailToLoadInterstitial(location, error);

            // The enum name of the impression error becomes the event label, which sends the event
            // down the error branch of trackAdView.
            trackAdView(context, new AdNetwork(0, "Chartboost", "", 0, 0, true), error.name());
        }

        @Override
        public void didClickInterstitial(String location) {
            super.didClickInterstitial(location);

            trackAdView(context, new AdNetwork(0, "Chartboost", "", 0, 0, true), "Click");
        }

        @Override
        public void didDismissInterstitial(String location) {
            super.didDismissInterstitial(location);

            trackAdView(context, new AdNetwork(0, "Chartboost", "", 0, 0, true), "Dismiss");
        }

        @Override
        public void didCloseInterstitial(String location) {
            super.didCloseInterstitial(location);

            trackAdView(context, new AdNetwork(0, "Chartboost", "", 0, 0, true), "Close");
        }
    }

    /**
     * Whether an Admob ad is currently available at a specific location
     */
    public static boolean isAdMobAdAvailable(final Context ctx, int AD_LOCATION) {
        // Id 4 is AdMob; the same enabled-default rule as the other networks applies.
        if(!getAdNetwork(4).isEnabled()) {
            LogUtils.log(AdUtils.class, "AdMob ads disabled");
            return false;
        }

        // The bounds come from the adMobAds list, not from AD_LOCATIONS, so only slots that exist
        // in that list are accepted.
        if (AD_LOCATION < 0 || AD_LOCATION >= adMobAds.size()) {
            LogUtils.log(AdUtils.class, "Invalid ad location for admob specified");
            return false;
        }

        // A fresh listener is attached on every check. Events for this slot then report against
        // the latest context.
        adMobAds.get(AD_LOCATION).setAdListener(new AdMobCallbacks(ctx));

        // Only a loaded ad can be shown; one still loading is not available yet.
        return adMobAds.get(AD_LOCATION).isLoaded();
    }

    /**
     * Mirrors the Chartboost callbacks. onAdOpened is the display event, and closes, errors and
     * clicks are tracked as labels.
     */
    private static class AdMobCallbacks extends AdListener {
        private Context context;

        public AdMobCallbacks(Context context) {
            this.context = context;
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();

            trackAdView(context, new AdNetwork(0, "AdMob", "", 0, 0, true), "Closed");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);

            // The numeric AdMob error code is added to the label, for example "Error: 3".
            trackAdView(context, new AdNetwork(0, "AdMob", "", 0, 0, true), "Error: " + errorCode);
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();

            trackAdView(context, new AdNetwork(0, "AdMob", "", 0, 0, true), "Click");
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();

            // As with the other networks, the display advances the throttle time and the counter.
            last_ad_showed_time = System.currentTimeMillis();
            incrementAdCounter(context);

            trackAdView(context, new AdNetwork(0, "AdMob", "", 0, 0, true), null);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();

            LogUtils.log(AdUtils.class, "AdMob ad loaded.");
        }
    }

    /**
     * Whether a rewarded chartboost ad is currently available
     */
    public static boolean isRewardedVideoAvailable(final Context ctx, String AD_LOCATION) {
        // Rewarded videos skip the enabled flag, the time gap and the session cap, and no callback
        // is registered here.
        return Chartboost.hasRewardedVideo(AD_LOCATION);
    }

    /**
     * Shows a rewarded chartboost video at a location
     */
    public static void showRewardedVideo(final Context ctx, String AD_LOCATION) {
        Chartboost.showRewardedVideo(AD_LOCATION);
    }

    /**
     * Whether a LeadBolt ad is currently available
     */
    public static boolean isLeadboltAdAvailable(Context ctx) {
        // Id 1 is Leadbolt.
        if(!getAdNetwork(1).isEnabled()) {
            LogUtils.log(AdUtils.class, "Leadbolt ads disabled");
            return false;
        }

        // The listener is set before isAdReady so that a module loaded right after this check
        // reports to it. A NullPointerException from the SDK is turned into "not available".
        try {
            // Set Callbacks
            AppTracker.setModuleListener(new LeadboltCallbacks(ctx));

            // Do actual check to see if an ad is ready
            return AppTracker.isAdReady("inapp");
        } catch (NullPointerException npe) {
            // Something went wrong, return false in this case.
            LogUtils.log(AdUtils.class, "Failed to check if ad is ready", npe);
            return false;
        }
    }

    private static class LeadboltCallbacks implements AppModuleListener {
        private Context context;

        public LeadboltCallbacks(Context context) {
            this.context = context;
        }

        /**
         * A loaded module is treated as a display. It sets the throttle time and counts toward the
         * session cap.
         */
        @Override
        public void onModuleLoaded(String location) {
            last_ad_showed_time = System.currentTimeMillis();
            incrementAdCounter(context);

            trackAdView(context, new AdNetwork(0, "Leadbolt", "", 0, 0, true), null);
        }

        @Override
        public void onModuleFailed(String location, String error, boolean isCache) {
            // Error events carry the SDK's error text, for example "Error: " followed by that
            // text. Cache failures are reported the same way.
            trackAdView(context, new AdNetwork(0, "Leadbolt", "", 0, 0, true), "Error: " + error);
        }

        @Override
        public void onMediaFinished(boolean viewCompleted) {}

        @Override
        public void onModuleClosed(String location) {
            trackAdView(context, new AdNetwork(0, "Leadbolt", "", 0, 0, true), "Closed");
        }

        @Override
        public void onModuleCached(String location) {
            LogUtils.log(AdUtils.class, "Leadbolt ad cached");
        }

        @Override
        public void onModuleClicked(String location) {
            trackAdView(context, new AdNetwork(0, "Leadbolt", "", 0, 0, true), "Click");
        }
    }

    /**
     * Whether an AdBuddiz ad is currently available
     */
    public static boolean isAdBuddizAdAvailable(Activity activity) {
        // Id 2 is AdBuddiz. The callers pass an Activity here because both the readiness check and
        // showAd need one.
        if(!getAdNetwork(2).isEnabled()) {
            LogUtils.log(AdUtils.class, "AdBuddiz ads disabled");
            return false;
        }

        // Set Callbacks
        AdBuddiz.setDelegate(new AdBuddizCallbacks(activity));

        return AdBuddiz.isReadyToShowAd(activity);
    }

    private static class AdBuddizCallbacks implements AdBuddizDelegate {
        private Context context;

        public AdBuddizCallbacks(Context context) {
            this.context = context;
        }

        @Override
        public void didCacheAd() {
            LogUtils.log(AdUtils.class, "AdBuddiz ad cached");
        }

        /**
         * Same bookkeeping as the other display callbacks: set the time, raise the count, then
         * send an event with no error.
         */
        @Override
        public void didShowAd() {
            last_ad_showed_time = System.currentTimeMillis();
            incrementAdCounter(context);

            trackAdView(context, new AdNetwork(0, "AdBuddiz", "", 0, 0, true), null);
        }

        @Override
        public void didFailToShowAd(AdBuddizError error) {
            // The AdBuddiz error name becomes the event label.
            trackAdView(context, new AdNetwork(0, "AdBuddiz", "", 0, 0, true), error.getName());
        }

        @Override
        public void didClick() {
            trackAdView(context, new AdNetwork(0, "AdBuddiz", "", 0, 0, true), "Click");
        }

        @Override
        public void didHideAd() {
            trackAdView(context, new AdNetwork(0, "AdBuddiz", "", 0, 0, true), "Hide");
        }
    }

    /**
     * Shows some advertisement based on availability and pre-defined order of preference
     */
    public static void showSomeAds(final Context ctx, final int AD_LOCATION) {
        // A null context returns at once. Every later step needs the context to reach the SDKs or
        // the application.
        if(ctx == null) {
            return;
        }

        // Check the last ad shown time
        if((System.currentTimeMillis() - last_ad_showed_time) <= min_seconds_between_ads * 1000) {
            // Reached when the gap is at most the minimum. With the default of 60 seconds, an ad
            // shown 45 s ago gives 45000 <= 60000 and stops here; one shown 61 s ago gives 61000
            // and passes.
            LogUtils.log(AdUtils.class, "Ads last shown " + ((System.currentTimeMillis() - last_ad_showed_time) / 1000) + " seconds ago, not showing anything now.");

            return;
        }

        // Check the maximum ads for this session
        if (getAdsShownCount(ctx) >= max_ads_per_session) {
            // The count comes from getAdsShownCount, which returns 0 for contexts that are not
            // Activities. For such a context this cap never stops a call.
            LogUtils.log(AdUtils.class, "Trying to show ad No " + getAdsShownCount(ctx) + ", that's too much (max: " + max_ads_per_session + ")");

            return;
        }

        // With settings loaded, only the networks in the list are tried, in position order. A
        // network left out of the settings is never shown on this path.
        if(adNetworks != null && !adNetworks.isEmpty()) {
            // We have settings, do smart ordered load/show
            for(AdNetwork network : adNetworks) {
                // Each availability check also installs that SDK's callbacks, so trying a network
                // that turns out not to be ready still replaces its earlier delegate.
                if(network.isEnabled()) {
                    if(network.getId() == 1) {
                        if(isLeadboltAdAvailable(ctx)) {
                            AppTracker.loadModule(ctx.getApplicationContext(), "inapp");
                            return;
                        }
                    } else if(network.getId() == 2) {
                        // AdBuddiz is skipped, not treated as an error, when the context is not an
                        // Activity.
                        if(ctx instanceof Activity && isAdBuddizAdAvailable((Activity) ctx)) {
                            AdBuddiz.showAd((Activity) ctx);
                            return;
                        }
                    } else if(network.getId() == 3) {
                        // AD_LOCATION doubles as the Chartboost location index, so it has to stay
                        // within AD_LOCATIONS here.
                        if(isChartboostAdAvailable(ctx, AD_LOCATION)) {
                            Chartboost.showInterstitial(AD_LOCATIONS[AD_LOCATION]);
                            return;
                        }
                    } else if(network.getId() == 4) {
                        // showSomeAdMobAds checks availability again before showing, which
                        // re-attaches the listener a second time.
                        if(isAdMobAdAvailable(ctx, AD_LOCATION)) {
                            showSomeAdMobAds(ctx, AD_LOCATION);
                            return;
                        }
                    }
                }
            }
        } else {
            // We don't have settings, do legacy load/show
            if(isLeadboltAdAvailable(ctx)) {
                // Show using module loader
                AppTracker.loadModule(ctx.getApplicationContext(), "inapp");
            } else if(ctx instanceof Activity && isAdBuddizAdAvailable((Activity) ctx)) {
                AdBuddiz.showAd((Activity) ctx);
            } else if(isChartboostAdAvailable(ctx, AD_LOCATION)) {
                Chartboost.showInterstitial(AD_LOCATIONS[AD_LOCATION]);
            } else if(isAdMobAdAvailable(ctx, AD_LOCATION)) {
                showSomeAdMobAds(ctx, AD_LOCATION);
            } else {
                LogUtils.log(AdUtils.class, "No ad available to show");
            }
        }
    }

    /**
     * Shows the loaded ad for this slot and then starts loading the next one. A later call can
     * then find a loaded ad once the request completes.
     */
    private static void showSomeAdMobAds(Context ctx, int AD_LOCATION) {
        if (!isAdMobAdAvailable(ctx, AD_LOCATION)) {
            LogUtils.log(AdUtils.class, "No admob available for this location");

            return;
        }

        adMobAds.get(AD_LOCATION).show();
        // Loading right after show is what refills the slot. Without this line, isLoaded would
        // stay false for this location after the first display.
        adMobAds.get(AD_LOCATION).loadAd(new AdRequest.Builder().build());
    }

    /**
     * The count is read from UTKApplication, either through a UTKActivity's utkApplication field
     * or through an Activity's getApplication(). The count therefore persists across Activities
     * for as long as the application object lives.
     */
    private static int getAdsShownCount(Context ctx) {
        if (ctx instanceof UTKActivity) {
            return ((UTKActivity) ctx).utkApplication.adsShownThisSession;
        } else if (ctx instanceof Activity && ((Activity) ctx).getApplication() instanceof UTKApplication) {
            return ((UTKApplication) ((Activity) ctx).getApplication()).adsShownThisSession;
        }

        return 0;
    }

    /**
     * Uses the same two lookup routes as getAdsShownCount. Contexts that match neither route only
     * log, so their displays are not counted.
     */
    private static void incrementAdCounter(Context ctx) {
        if (ctx instanceof UTKActivity) {
            ((UTKActivity) ctx).utkApplication.adsShownThisSession++;
        } else if (ctx instanceof Activity && ((Activity) ctx).getApplication() instanceof UTKApplication) {
            ((UTKApplication) ((Activity) ctx).getApplication()).adsShownThisSession++;
        } else {
            LogUtils.log(AdUtils.class, "Failed to increment ads shown counter");
        }
    }

    /**
     * Returns the first network with a matching id, scanning in sorted order. A missing id or
     * missing settings yields a new enabled default, so callers never receive null.
     */
    private static AdNetwork getAdNetwork(int id) {
        if(adNetworks != null && !adNetworks.isEmpty()) {
            for(AdNetwork network : adNetworks) {
                if(network.getId() == id) {
                    return network;
                }
            }

            LogUtils.log(AdNetwork.class, "No AdNetwork with id " + id + " found.");
        } else {
            LogUtils.log(AdUtils.class, "No AdNetworks found");
        }

        return AdNetwork.getDefault();
    }

    /**
     * Calls getApplicationContext on ctx, so the context must be non-null. Events are sent only
     * when the application context is a UTKApplication.
     */
    private static void trackAdView(Context ctx, AdNetwork network, String error) {
        if (ctx.getApplicationContext() instanceof UTKApplication) {
            UTKApplication app = (UTKApplication) ctx.getApplicationContext();

            // A null or empty error marks a display and is sent as action "Interstitial" with the
            // network name as label. Any other text is an event such as "Click": action
            // "Chartboost", label "Click", value the current session count, for example 3.
            if(TextUtils.isEmpty(error)) {
                app.getTracker().send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Ads")
                                .setAction("Interstitial")
                                .setLabel(network.getName())
                                .setValue(getAdsShownCount(ctx))
                                .build());
            } else {
                app.getTracker().send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Ads")
                                .setAction(network.getName())
                                .setLabel(error)
                                .setValue(getAdsShownCount(ctx))
                                .build());
            }
        } else {
            // Contexts from other applications only log, and no analytics event is sent.
            LogUtils.log(AdUtils.class, "Can't get Google Analytics, because context doesn't resolve to UTKApplication");
        }
    }

}
