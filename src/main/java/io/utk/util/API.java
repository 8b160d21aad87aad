/*
 * Holds URL templates for the portal API host, the CDN hosts and an external avatar host, each
 * built by prefixing Constants.PROTOCOL and filled in with positional format specifiers: %1$d for
 * whole numbers and %1$s for strings. getUrl moves a URL between its cached and no-cache forms by
 * removing or inserting the "nocache/" path segment. Its two-argument overload passes
 * changeDefault as false, so it can only remove the segment. The three-argument form can also
 * insert it after "portal.example". Both overloads lower-case the whole URL first.
 */
package io.utk.util;

import io.utk.Constants;

public class API {
    /**
     * Release and debug builds use separate version endpoints; the debug one is the release path
     * plus "/debug", and neither takes placeholders.
     */
    public static final String URL_APK_VERSION_RELEASE = Constants.PROTOCOL + "api.portal.example/apk/version";
    public static final String URL_APK_VERSION_DEBUG = Constants.PROTOCOL + "api.portal.example/apk/version/debug";

    /**
     * APK downloads come from the CDN host, so getUrl never inserts "nocache/" into them, because
     * that insertion looks for "portal.example".
     */
    public static final String URL_APK_DOWNLOAD_RELEASE = Constants.PROTOCOL + "s.cdn.example/apk/download";
    public static final String URL_APK_DOWNLOAD_DEBUG = Constants.PROTOCOL + "s.cdn.example/apk/download/debug";

    /**
     * These four paths already contain "nocache/", so getUrl with wantCache false returns them
     * only lower-cased; AccountUtils.blockingHeartbeat loads this one with multipart fields "me"
     * and "token" and counts a JSON "success" of 1 or more as success.
     */
    public static final String URL_USER_HEARTBEAT = Constants.PROTOCOL + "api.portal.example/nocache/user/heartbeat";
    public static final String URL_USER_LOGIN = Constants.PROTOCOL + "api.portal.example/nocache/user/login";
    public static final String URL_USER_REGISTER = Constants.PROTOCOL + "api.portal.example/nocache/user/register";
    public static final String URL_USER_RESET_PASSWORD = Constants.PROTOCOL + "api.portal.example/nocache/user/password/reset";
    /**
     * The update endpoints lack "nocache/"; only getUrl(url, false, true) turns, for example,
     * api.portal.example/user/update/bio into api.portal.example/nocache/user/update/bio.
     */
    public static final String URL_USER_UPDATE_AVATAR = Constants.PROTOCOL + "api.portal.example/user/update/avatar";
    public static final String URL_USER_UPDATE_BANNER = Constants.PROTOCOL + "api.portal.example/user/update/banner";
    public static final String URL_USER_UPDATE_BIO = Constants.PROTOCOL + "api.portal.example/user/update/bio";
    public static final String URL_USER_UPDATE_EMAIL = Constants.PROTOCOL + "api.portal.example/user/update/email";
    public static final String URL_USER_UPDATE_PASSWORD = Constants.PROTOCOL + "api.portal.example/user/update/password";
    /**
     * %1$d needs a whole-number argument such as an int or long; formatting it with a String makes
     * the formatter throw IllegalFormatConversionException.
     */
    public static final String URL_USER_GET_RANK = Constants.PROTOCOL + "api.portal.example/user/%1$d/rank/get";
    public static final String URL_USER_SET_RANK = Constants.PROTOCOL + "api.portal.example/user/%1$d/rank/set";
    public static final String URL_USER_SUSPEND = Constants.PROTOCOL + "api.portal.example/user/%1$d/suspend";

    /**
     * Image URLs on the CDN host; with 42 as the argument the avatar path becomes
     * s.cdn.example/user/42/avatar.
     */
    public static final String URL_USER_AVATAR = Constants.PROTOCOL + "s.cdn.example/user/%1$d/avatar";
    public static final String URL_USER_BANNER = Constants.PROTOCOL + "s.cdn.example/user/%1$d/banner";
    public static final String URL_USER_RANK_BADGE = Constants.PROTOCOL + "s.cdn.example/user/ranks/%1$d/badge";

    /**
     * No placeholders, so these can be loaded without formatting.
     */
    public static final String URL_USER_MESSAGING_CONVERSATIONS = Constants.PROTOCOL + "api.portal.example/user/messaging/conversations";
    public static final String URL_USER_MESSAGING_GET = Constants.PROTOCOL + "api.portal.example/user/messaging/get";
    public static final String URL_USER_MESSAGING_ADD = Constants.PROTOCOL + "api.portal.example/user/messaging/add";

    public static final String URL_MODERATION_GET_LOG = Constants.PROTOCOL + "api.portal.example/content/moderation/log";
    public static final String URL_MODERATION_GET_REPORTED = Constants.PROTOCOL + "api.portal.example/content/moderation/reports";

    /**
     * These take a string for %1$s and point at an external host that has no "portal.example", so
     * getUrl never inserts a segment here; if one is passed through getUrl after formatting, the
     * substituted string is lower-cased too.
     */
    public static final String URL_GET_PLAYER_SKIN = Constants.PROTOCOL + "crafatar.com/skins/%1$s";
    public static final String URL_GET_PLAYER_HEAD = Constants.PROTOCOL + "crafatar.com/avatars/%1$s";
    public static final String URL_GET_TEMPLATE_TEXTUREPACK = Constants.PROTOCOL + "s.cdn.example/texturepacks/download/template/%1$d";

    /**
     * Takes two numbers: formatting with 12 and 3 yields s.cdn.example/skins/12/preview/3.png,
     * while the _ALL variant uses only the first.
     */
    public static final String URL_GET_SKIN_PREVIEW = Constants.PROTOCOL + "s.cdn.example/skins/%1$d/preview/%2$d.png";
    public static final String URL_GET_SKIN_PREVIEW_ALL = Constants.PROTOCOL + "s.cdn.example/skins/%1$d/preview/all.png";

    public static final String URL_GET_VIDEO = Constants.PROTOCOL + "api.portal.example/%1$s/video";
    /**
     * Takes three numbers in order; the path already contains "nocache/", which getUrl(url, true)
     * removes.
     */
    public static final String URL_GET_FEED = Constants.PROTOCOL + "api.portal.example/nocache/%1$d/%2$d/feed/%3$d";
    public static final String URL_FOLLOW = Constants.PROTOCOL + "api.portal.example/user/%1$d/follow";
    public static final String URL_GET_USER_REWARDS = Constants.PROTOCOL + "api.portal.example/user/%1$d/diamonds/rewards";
    public static final String URL_GET_USER_REWARDS_AVAILABLE = Constants.PROTOCOL + "api.portal.example/user/%1$d/diamonds/rewards/available";
    public static final String URL_SEND_DIAMONDS = Constants.PROTOCOL + "api.portal.example/user/%1$d/diamonds/send";
    public static final String URL_GET_USER_INFO = Constants.PROTOCOL + "api.portal.example/user/%1$d/info";
    public static final String URL_GET_USER_FOLLOWINGS = Constants.PROTOCOL + "api.portal.example/user/%1$d/followings/%2$d";
    public static final String URL_GET_USER_FOLLOWERS = Constants.PROTOCOL + "api.portal.example/user/%1$d/followers/%2$d";
    /**
     * The third number goes after a literal "page=" inside the path rather than into a query
     * string; the arguments 7, 2 and 0 give user/7/content/2/page=0.
     */
    public static final String URL_GET_USER_CONTENT = Constants.PROTOCOL + "api.portal.example/user/%1$d/content/%2$d/page=%3$d";
    /**
     * Served from the download host under "nocache/"; getUrl(url, true) still removes that
     * segment, because its check ignores the host.
     */
    public static final String URL_CONTENT_DOWNLOAD = Constants.PROTOCOL + "dl.cdn.example/nocache/%1$d/%2$d/download/version=%3$d";
    /**
     * Content actions share the /%1$d/%2$d/ prefix, and both arguments must be numbers in this
     * order.
     */
    public static final String URL_CONTENT_DELETE = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/delete";
    public static final String URL_CONTENT_REPORT = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/report";
    public static final String URL_CONTENT_LIKE = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/like";
    public static final String URL_CONTENT_LIKERS = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/likers/%3$d";
    public static final String URL_CONTENT_VERSIONS = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/versions";

    /**
     * The comment listing puts its third number at the end, while the report and delete variants
     * put it before the action segment.
     */
    public static final String URL_CONTENT_COMMENTS = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/comments/%3$d";
    public static final String URL_CONTENT_COMMENT_CREATE = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/comments/create";
    public static final String URL_CONTENT_COMMENT_REPORT = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/comments/%3$d/report";
    public static final String URL_CONTENT_COMMENT_DELETE = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/comments/%3$d/delete";

    /**
     * These take the same two numbers and differ only in the last segment; none of them contains
     * "nocache/".
     */
    public static final String URL_CONTENT_SET_VISIBILITY = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/update/visibility";
    public static final String URL_CONTENT_UPDATE_NAME = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/update/name";
    public static final String URL_CONTENT_UPDATE_DESCRIPTION = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/update/description";
    public static final String URL_CONTENT_UPDATE_VIDEO = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/update/video";
    public static final String URL_CONTENT_UPDATE_SCREENSHOTS = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/update/screenshots";
    public static final String URL_CONTENT_UPDATE_BANNER = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/update/banner";
    public static final String URL_CONTENT_UPDATE = Constants.PROTOCOL + "api.portal.example/%1$d/%2$d/update";
    /**
     * The search term fills %1$s directly, and formatting does no URL encoding, so the term goes
     * into the path as given; getUrl would also lower-case it.
     */
    public static final String URL_CONTENT_SEARCH = Constants.PROTOCOL + "api.portal.example/search/%1$s/%2$d";

    /**
     * Each content category repeats one layout. The list takes three numbers. Featured, top and
     * top-new take one. Trending and single-item lookups sit under "nocache/" and take one. Submit
     * sits under "nocache/" and takes none.
     */
    public static final String URL_MAPS_GET_LIST = Constants.PROTOCOL + "api.portal.example/maps/list/%1$d/%2$d/%3$d";
    public static final String URL_MAPS_GET_FEATURED = Constants.PROTOCOL + "api.portal.example/maps/featured/%1$d";
    public static final String URL_MAPS_GET_TOP = Constants.PROTOCOL + "api.portal.example/maps/top/all/%1$d";
    public static final String URL_MAPS_GET_TOP_NEW = Constants.PROTOCOL + "api.portal.example/maps/top/new/%1$d";
    /**
     * Trending and single lookups are no-cache by default; getUrl(url, true) gives the cached
     * form, so api.portal.example/nocache/maps/5 becomes api.portal.example/maps/5.
     */
    public static final String URL_MAPS_GET_TRENDING = Constants.PROTOCOL + "api.portal.example/nocache/maps/trending/%1$d";
    public static final String URL_MAP_GET = Constants.PROTOCOL + "api.portal.example/nocache/maps/%1$d";
    public static final String URL_MAP_SUBMIT = Constants.PROTOCOL + "api.portal.example/nocache/maps/add";

    /**
     * Same layout as the map URLs, under mods.
     */
    public static final String URL_MODS_GET_FEATURED = Constants.PROTOCOL + "api.portal.example/mods/featured/%1$d";
    public static final String URL_MODS_GET_TOP = Constants.PROTOCOL + "api.portal.example/mods/top/all/%1$d";
    public static final String URL_MODS_GET_TOP_NEW = Constants.PROTOCOL + "api.portal.example/mods/top/new/%1$d";
    public static final String URL_MODS_GET_TRENDING = Constants.PROTOCOL + "api.portal.example/nocache/mods/trending/%1$d";
    public static final String URL_MODS_GET_LIST = Constants.PROTOCOL + "api.portal.example/mods/list/%1$d/%2$d/%3$d";
    public static final String URL_MOD_GET = Constants.PROTOCOL + "api.portal.example/nocache/mods/%1$d";
    public static final String URL_MOD_SUBMIT = Constants.PROTOCOL + "api.portal.example/nocache/mods/add";

    /**
     * Same layout, under seeds.
     */
    public static final String URL_SEEDS_GET_FEATURED = Constants.PROTOCOL + "api.portal.example/seeds/featured/%1$d";
    public static final String URL_SEEDS_GET_TOP = Constants.PROTOCOL + "api.portal.example/seeds/top/all/%1$d";
    public static final String URL_SEEDS_GET_TOP_NEW = Constants.PROTOCOL + "api.portal.example/seeds/top/new/%1$d";
    public static final String URL_SEEDS_GET_TRENDING = Constants.PROTOCOL + "api.portal.example/nocache/seeds/trending/%1$d";
    public static final String URL_SEEDS_GET_LIST = Constants.PROTOCOL + "api.portal.example/seeds/list/%1$d/%2$d/%3$d";
    public static final String URL_SEED_GET = Constants.PROTOCOL + "api.portal.example/nocache/seeds/%1$d";
    public static final String URL_SEED_SUBMIT = Constants.PROTOCOL + "api.portal.example/nocache/seeds/add";

    /**
     * Same layout, under servers.
     */
    public static final String URL_SERVERS_GET_FEATURED = Constants.PROTOCOL + "api.portal.example/servers/featured/%1$d";
    public static final String URL_SERVERS_GET_TOP = Constants.PROTOCOL + "api.portal.example/servers/top/all/%1$d";
    public static final String URL_SERVERS_GET_TOP_NEW = Constants.PROTOCOL + "api.portal.example/servers/top/new/%1$d";
    public static final String URL_SERVERS_GET_TRENDING = Constants.PROTOCOL + "api.portal.example/nocache/servers/trending/%1$d";
    public static final String URL_SERVERS_GET_LIST = Constants.PROTOCOL + "api.portal.example/servers/list/%1$d/%2$d/%3$d";
    public static final String URL_SERVER_GET = Constants.PROTOCOL + "api.portal.example/nocache/servers/%1$d";
    public static final String URL_SERVER_SUBMIT = Constants.PROTOCOL + "api.portal.example/nocache/servers/add";

    /**
     * Same layout, under skins; preview images use the separate CDN templates above.
     */
    public static final String URL_SKINS_GET_FEATURED = Constants.PROTOCOL + "api.portal.example/skins/featured/%1$d";
    public static final String URL_SKINS_GET_TOP = Constants.PROTOCOL + "api.portal.example/skins/top/all/%1$d";
    public static final String URL_SKINS_GET_TOP_NEW = Constants.PROTOCOL + "api.portal.example/skins/top/new/%1$d";
    public static final String URL_SKINS_GET_TRENDING = Constants.PROTOCOL + "api.portal.example/nocache/skins/trending/%1$d";
    public static final String URL_SKINS_GET_LIST = Constants.PROTOCOL + "api.portal.example/skins/list/%1$d/%2$d/%3$d";
    public static final String URL_SKIN_GET = Constants.PROTOCOL + "api.portal.example/nocache/skins/%1$d";
    public static final String URL_SKIN_SUBMIT = Constants.PROTOCOL + "api.portal.example/nocache/skins/add";

    /**
     * Same layout, under texturepacks; the template download above is a separate CDN URL.
     */
    public static final String URL_TEXTUREPACKS_GET_FEATURED = Constants.PROTOCOL + "api.portal.example/texturepacks/featured/%1$d";
    public static final String URL_TEXTUREPACKS_GET_TOP = Constants.PROTOCOL + "api.portal.example/texturepacks/top/all/%1$d";
    public static final String URL_TEXTUREPACKS_GET_TOP_NEW = Constants.PROTOCOL + "api.portal.example/texturepacks/top/new/%1$d";
    public static final String URL_TEXTUREPACKS_GET_TRENDING = Constants.PROTOCOL + "api.portal.example/nocache/texturepacks/trending/%1$d";
    public static final String URL_TEXTUREPACKS_GET_LIST = Constants.PROTOCOL + "api.portal.example/texturepacks/list/%1$d/%2$d/%3$d";
    public static final String URL_TEXTUREPACK_GET = Constants.PROTOCOL + "api.portal.example/nocache/texturepacks/%1$d";
    public static final String URL_TEXTUREPACK_SUBMIT = Constants.PROTOCOL + "api.portal.example/nocache/texturepacks/add";

    /**
     * Delegates with changeDefault false, so this overload can remove "nocache/" but never add it;
     * a URL without the segment comes back only lower-cased.
     */
    public static String getUrl(String url, boolean wantCache) {
        return API.getUrl(url, wantCache, false);
    }

    /**
     * Adds or strips the no-cache path segment of an API URL.
     * 
     * @param url           The full API URL
     * @param wantCache     Whether the cached variant of the URL is wanted
     * @param changeDefault Whether a URL without the no-cache segment gets it when no cache is wanted
     * @return The lower-cased, adjusted URL
     */
    public static String getUrl(String url, boolean wantCache, boolean changeDefault) {
        // Lower-casing runs first on the whole string, so every result is lower-case even when no
        // segment changes.
        String adjustedUrl = url.toLowerCase();

        // URLs containing "nocache/" bypass the cache
        if (adjustedUrl.contains("nocache/")) {
            // Strip the no-cache segment when the cached variant is wanted
            if (wantCache) {
                // String.replace removes every occurrence, and the contains check ignores the
                // host, so CDN download URLs lose the segment too.
                adjustedUrl = adjustedUrl.replace("nocache/", "");
            }
        } else if (!adjustedUrl.contains("nocache/") && !wantCache && changeDefault) {
            // Reached only when no cache is wanted and the caller opts in; replace inserts the
            // segment after each "portal.example", so hosts without it, such as s.cdn.example,
            // stay unchanged.
            adjustedUrl = adjustedUrl.replace("portal.example", "portal.example/nocache");
        }

        // Returned changed only in case when the URL has "nocache/" and the cache is not wanted,
        // or when it lacks the segment and either the cache is wanted or changeDefault is false.
        return adjustedUrl;
    }
}
