package io.fabric.sdk.android;

import android.content.Context;

/** Stand-in for the Fabric SDK (not served): starts no kit and sends nothing. */
public class Fabric {
    private Fabric() {}

    public static Fabric with(Context context, Kit... kits) { return new Fabric(); }
}
