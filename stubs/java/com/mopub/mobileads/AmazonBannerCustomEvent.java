// Stand-in for the Amazon banner adapter of the MoPub SDK (ad service): only the two settings the
// project writes before a banner loads.
package com.mopub.mobileads;

import com.amazon.device.ads.AdSize;

public class AmazonBannerCustomEvent {

    /** Ask for test ads. */
    public static boolean testing = false;

    /** Size of the Amazon banners asked for. */
    public static AdSize adSize = AdSize.SIZE_320x50;
}
