/*
 * Each call looks up the default SharedPreferences for the given context. Writes use apply, so a
 * read later in the same process already sees the new value, while the disk write happens in the
 * background.
 */
package io.utk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default SharedPreferences (the ones the settings screens use).
 */
public class PreferenceUtils {

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static void save(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static void save(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).apply();
    }

    public static void save(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    /** "" for a missing key. */
    public static String getSavedString(Context ctx, String key) {
        // Reading a key that was saved with a different type throws ClassCastException; the same
        // holds for the int and boolean getters.
        return prefs(ctx).getString(key, "");
    }

    public static int getSavedInt(Context ctx, String key, int defaultValue) {
        return prefs(ctx).getInt(key, defaultValue);
    }

    public static boolean getSavedBoolean(Context ctx, String key, boolean defaultValue) {
        return prefs(ctx).getBoolean(key, defaultValue);
    }

    public static boolean getSavedBoolean(Context ctx, String key) {
        return getSavedBoolean(ctx, key, false);
    }
}
