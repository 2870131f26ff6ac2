// Stand-in for the MoPub SDK (ad service): why an ad could not be had.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /** No ad unit id was set. */
    MISSING_AD_UNIT_ID
}
