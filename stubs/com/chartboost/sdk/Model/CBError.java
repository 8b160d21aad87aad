package com.chartboost.sdk.Model;

/** Stand-in for Chartboost's CBError (Chartboost SDK not served): the impression error reported. */
public final class CBError {
    /**
     * Only NO_AD_FOUND here; the SDK's enum has many more values.
     */
    public enum CBImpressionError { NO_AD_FOUND }
}
