package com.purplebrain.adbuddiz.sdk;

/** Stand-in for AdBuddiz's log levels (AdBuddiz SDK not served). */
public enum AdBuddizLogLevel { Info, Silent }
