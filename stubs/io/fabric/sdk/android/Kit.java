package io.fabric.sdk.android;

/** Stand-in for Fabric's Kit (Fabric SDK not served): the base of the kits handed to Fabric.with. */
public abstract class Kit {
}
