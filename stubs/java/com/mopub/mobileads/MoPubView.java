// Stand-in for the MoPub SDK (ad service): a banner view that shows a plain solid placeholder
// colour in place of a served ad.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {

    /** Told how a banner load went (on the main looper). */
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BannerAdListener mListener;
    private String mAdUnitId;
    private boolean mTesting;
    private boolean mAutorefresh = true;
    private boolean mDestroyed;

    public MoPubView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setTesting(boolean testing) {
        mTesting = testing;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public boolean getAutorefreshEnabled() {
        return mAutorefresh;
    }

    /**
     * Only stored here; this stub never refreshes, unlike MoPub, which reloads banners on a timer
     * when enabled.
     */
    public void setAutorefreshEnabled(boolean enabled) {
        mAutorefresh = enabled;
    }

    /** Loads the placeholder ad: it loads when an ad unit id is set, else fails. */
    public void loadAd() {
        mHandler.post(new Runnable() {
            public void run() {
                if (mDestroyed || mListener == null) {
                    return;
                }
                if (mAdUnitId != null && mAdUnitId.length() > 0) {
                    mListener.onBannerLoaded(MoPubView.this);
                } else {
                    mListener.onBannerFailed(MoPubView.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                }
            }
        });
    }

    /** What was served: names the ad unit. */
    public String getResponseString() {
        return "placeholder banner for ad unit '" + mAdUnitId + "'" + (mTesting ? " (testing)" : "");
    }

    /** Stops callbacks and takes the view out of its parent. */
    public void destroy() {
        mDestroyed = true;
        mListener = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
