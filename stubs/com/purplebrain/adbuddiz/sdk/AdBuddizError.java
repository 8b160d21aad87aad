package com.purplebrain.adbuddiz.sdk;

/** Stand-in for AdBuddiz's error (AdBuddiz SDK not served): the one reason an ad is not shown here. */
public enum AdBuddizError {
    NO_MORE_AVAILABLE_ADS;

    public String getName() { return name(); }
}
