package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Stand-in for the YouTube Android Player API's YouTubeIntents (not served): intents for the YouTube app. */
public final class YouTubeIntents {
    private YouTubeIntents() {}

    /** Opens the user's channel in the YouTube app; starting it throws ActivityNotFoundException when that app is absent. */
    public static Intent createUserIntent(Context context, String userName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/" + userName))
                .setPackage("com.google.android.youtube");
    }
}
