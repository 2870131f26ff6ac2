/*
 * Wraps MoPub banner and interstitial ads behind the underscore-prefixed hooks that CoreActivity
 * overrides expose, and keeps all ad state in static fields shared by every instance until
 * onDestroy clears them. _showAdBanner builds a MoPubView on the UI thread, sizes it from mParams
 * and places it in a full-screen RelativeLayout overlay; _hideAdBanner and onResume destroy it
 * again, and pausing maps onto autorefresh. Interstitials need _initAdInterstitial first, then
 * _loadAdInterstitial, then _showAdInterstitial, which reports true only when an ad was ready.
 * Listeners forward impressions, clicks and failures to sendGAEvent.
 */
package com.zenvira.ads;

import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdSize;
import com.mopub.mobileads.AmazonBannerCustomEvent;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.zenvira.library.CoreActivity;
import com.zenvira.library.Log;

public class AdActivity extends CoreActivity {

    private static final String TAG = AdActivity.class.getSimpleName();

    // ~~ Ad Vars

    // Ad Banner
    private static MoPubView mAdView;
    /**
     * Created on the first banner and reused by later ones; it belongs to one activity window, so
     * it is cleared in onDestroy rather than carried into the next activity.
     */
    private static RelativeLayout mAdContainer;

    // Ad Interstitial
    private static MoPubInterstitial mInterstitial;

    // ~~ Activity

    @Override
    protected void onResume() {
        Log.d(TAG, "Java::onResume");
        // Every resume throws the banner away, so a banner never survives a pause and the caller
        // must call _showAdBanner again to get a fresh one.
        if (mAdView != null) {
            // The container is never null here, because a banner is only added after the container
            // exists and onDestroy destroys the banner before clearing the container.
            mAdContainer.removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Java::onDestroy");
        // No removeView is needed, because the container goes away with this window.
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        // The container lives in this activity's window; the next activity makes its own.
        mAdContainer = null;
        if (mInterstitial != null) {
            mInterstitial.destroy();
            mInterstitial = null;
        }
        super.onDestroy();
    }

    // ~~ Ads from MoPub

    @Override
    protected float _getAdHeight() {
        // Height is in pixels. It is 0 with no banner, and also 0 before the view has been laid
        // out.
        return (mAdView != null) ? mAdView.getHeight() : 0.0f;
    }

    @Override
    protected void _initTracking() {
        Log.d(TAG, "Java::initConversionTrack - Disabled");
    }

    @Override
    protected boolean _isAdPaused() {
        if (mAdView != null) {
            Log.d(TAG, "Java::isAdPaused");
            // Paused means autorefresh is off. With no banner the answer is always false.
            return !mAdView.getAutorefreshEnabled();
        } else
            return false;
    }

    @Override
    protected void _setAdPaused(boolean adPaused) {
        if (mAdView != null) {
            Log.d(TAG, "Java::setAdPaused - " + adPaused);
            // With no banner this does nothing, so the paused state is not remembered for the next
            // banner, and _showAdBanner turns refresh back on.
            mAdView.setAutorefreshEnabled(!adPaused);
        }
    }

    @Override
    protected void _showAdBanner(final String adId) {
        Log.d(TAG, "Java::showBannerAd " + adId);

        // Views may only be touched on the UI thread, so this returns before the banner exists,
        // and checks of mAdView made just after it may still see null.
        mContext.runOnUiThread(new Runnable(){
            public void run(){
                try {
                    // An existing banner is reused as is: the adId passed now is ignored and only
                    // visibility and refresh are restored.
                    if (mAdView != null) {
                        Log.d(TAG, "Making visible");
                        mAdView.setVisibility(View.VISIBLE);
                        mAdView.setAutorefreshEnabled(true);
                    } else {
                        Log.d(TAG, "Adding new ad banner");
                        mAdView = new MoPubView(mContext);
                        mAdView.setAdUnitId(adId);

                        // Only the presence of each key counts. Any non-null value, even "false",
                        // turns the option on.
                        boolean bPhone = ((mParams.get("tablet") != null) ? false : true);
                        boolean bTesting = ((mParams.get("testing") != null) ? true : false);
                        boolean bTopAds = ((mParams.get("adsTop") != null) ? true : false);

                        if (bTesting) {
                            // TODO: Test ads for MoPub?
                            mAdView.setTesting(true);
                            // These Amazon settings are static and are never reset here, so they
                            // apply to every later banner.
                            AmazonBannerCustomEvent.testing = true;
                        }

                        // Sizes are in dp. Tablets get 728x90; at scale 1.5 that becomes 1092 by
                        // 135 px.
                        int nWidth = 320, nHeight = 50;
                        if (!bPhone) {
                            nWidth = 728;
                            nHeight = 90;
                            AmazonBannerCustomEvent.adSize = AdSize.SIZE_728x90;
                        }

                        // Setup ad size and position
                        float fScale = getScale();
                        // Adding 0.5 after scaling rounds the px size toward nearest. Example:
                        // 320 dp at scale 2.0 gives 640 px, and 50 dp gives 100 px.
                        int nAdWidth = (int) (nWidth * fScale + 0.5f);
                        int nAdHeight = (int) (nHeight * fScale + 0.5f);
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(nAdWidth, nAdHeight);
                        // The banner is pinned to the top or bottom edge of the full-screen
                        // container and centred across it.
                        lp.addRule((bTopAds) ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL );
                        mAdView.setLayoutParams(lp);

                        // Create container if needed
                        if (mAdContainer == null) {
                            mAdContainer = new RelativeLayout(mContext);
                            // addContentView lays the container over the existing content instead
                            // of replacing it, so the game view stays underneath.
                            mContext.addContentView(mAdContainer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        }

                        // Add ad view to container layout
                        mAdContainer.addView(mAdView);

                        // Add listener
                        mAdView.setBannerAdListener(new MoPubView.BannerAdListener() {

                            @Override
                            public void onBannerLoaded(MoPubView banner) {
                                Log.d(TAG, "Java::MoPub::onBannerLoaded loaded banner successfully.");
                                // Restores a banner that an earlier failure hid, so a later
                                // successful refresh makes it visible again.
                                banner.setVisibility(View.VISIBLE);

                                // Track with GA
                                sendGAEvent("ad_banner", "impression", "");
                            }

                            @Override
                            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                                Log.e(TAG, "Java::MoPub::onBannerFailed to load banner. Hiding banner.");
                                Log.d(TAG, "  Payload = " + banner.getResponseString());
                                // INVISIBLE keeps the banner's layout space, so _getAdHeight still
                                // reports its height while nothing is shown.
                                banner.setVisibility(View.INVISIBLE);

                                // Track with GA
                                sendGAEvent("ad_banner", "failure", "");

                            }

                            @Override
                            public void onBannerClicked(MoPubView banner) {
                                Log.e(TAG, "Java::MoPub::onBannerClicked.");

                                // Track with GA
                                sendGAEvent("ad_banner", "click", "");

                            }

                            @Override
                            public void onBannerExpanded(MoPubView banner) {
                                Log.e(TAG, "Java::MoPub::onBannerExpanded.");
                            }

                            @Override
                            public void onBannerCollapsed(MoPubView banner) {
                                Log.e(TAG, "Java::MoPub::onBannerCollapsed.");
                            }

                        });

                        // Load ad
                        mAdView.loadAd();
                    }

                } catch (Exception e) {
                    // Any failure while building the banner is only logged, and whatever fields
                    // were already set stay as they are.
                    Log.e(TAG, "Java::Exception showing ad banner " + e.getMessage());
                }
            }
        });
    }

    @Override
    protected void _hideAdBanner() {
        Log.d(TAG, "Java::hideBanner");
        // The outer check avoids posting work when there is no banner; the inner one repeats it
        // because the field can change before the runnable runs.
        if (mAdView != null) {
            mContext.runOnUiThread(new Runnable(){
                public void run(){
                    try {
                        if (mAdView != null) {
                            // Destroy the banner entirely rather than just hiding it
                            mAdContainer.removeView(mAdView);
                            mAdView.destroy();
                            mAdView = null;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Java::Exception making ad banner invisible " + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    protected void _initAdInterstitial(final String adId) {
        Log.d(TAG, "Java::initAdInterstitial " + adId);
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Only creates the ad object and sets its listener; nothing is fetched until
                    // _loadAdInterstitial calls load.
                    mInterstitial = new MoPubInterstitial(mContext, adId);
                    mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                        @Override
                        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                            Log.d(TAG, "Java::onInterstitialLoaded");
                        }

                        @Override
                        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                            Log.d(TAG, "Java::onInterstitialFailed");
                            // Track with GA
                            sendGAEvent("ad_interstitial", "failure", "");
                        }

                        @Override
                        public void onInterstitialShown(MoPubInterstitial interstitial) {
                            Log.d(TAG, "Java::onInterstitialShown");
                            // Track with GA
                            sendGAEvent("ad_interstitial", "impression", "");
                        }

                        @Override
                        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                            Log.d(TAG, "Java::onInterstitialDismissed - Reloading");
                            // Reloading right after dismissal means the next _showAdInterstitial
                            // can usually find an ad ready.
                            mInterstitial.load();
                        }

                        @Override
                        public void onInterstitialClicked(MoPubInterstitial interstitial) {
                            Log.d(TAG, "Java::onInterstitialClicked");
                            // Track with GA
                            sendGAEvent("ad_interstitial", "click", "");
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Java::Exception creating Ad Interstitial: " + e.getMessage());
                    // After a failure the field is null, so later load and show calls log "not
                    // configured" and do nothing.
                    mInterstitial = null;
                }
            }
        });
    }

    @Override
    protected void _loadAdInterstitial() {
        // These checks run on the caller's thread. Because _initAdInterstitial posts its work, a
        // call made right after it can still find the field null.
        if (mInterstitial == null) {
            Log.e(TAG, "Java::loadAdInterstitial - not configured");
        } else if (mInterstitial.isReady()){
            Log.d(TAG, "Java::loadAdInterstitial - already loaded");
        } else {
            Log.d(TAG, "Java::loadAdInterstitial - loading ad");
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // isReady was checked on the caller's thread, so the state may have
                        // changed by the time this runs.
                        mInterstitial.load();
                    } catch (Exception e) {
                        Log.e(TAG, "Java::Exception creating Ad Interstitial: " + e.getMessage());
                        mInterstitial = null;
                    }
                }
            });
        }
    }

    @Override
    protected boolean _showAdInterstitial() {
        // True means a show was posted to the UI thread. If show then throws, the error is only
        // logged and the caller still gets true.
        boolean bShown = false;
        if (mInterstitial == null) {
            Log.d(TAG, "Java::showAdInterstitial - not configured");
        } else {
            if (mInterstitial.isReady()) {
                mContext.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            Log.d(TAG, "Java::showAdInterstitial - Showing Ad");
                            mInterstitial.show();
                        } catch (Exception e) {
                            Log.e(TAG, "Java::Exception showing Ad Interstitial: " + e.getMessage());
                        }
                    }
                });
                bShown = true;
            } else {
                Log.d(TAG, "Java::showAdInterstitial - Ad not ready so reloading");
                // A show request with no ready ad starts a load through loadAdInterstitial and
                // returns false, so the caller can try again later.
                loadAdInterstitial();
            }
        }
        return bShown;
    }

}
