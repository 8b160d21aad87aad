package com.uservoice.uservoicesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Stand-in for the UserVoice SDK (not served): launching opens the configured site in a browser. */
public class UserVoice {
    private static Config config;

    public static void init(Config config, Context context) { UserVoice.config = config; }

    public static void launchUserVoice(Context context) {
        if (config == null) return;
        String site = config.getSite();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(site.contains("://") ? site : "https://" + site));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
