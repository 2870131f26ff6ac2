// Stand-in for the MoPub SDK (ad service): a full-screen ad that shows a plain placeholder dialog
// in place of a served ad.
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MoPubInterstitial {

    /** Told how the interstitial goes (on the main looper). */
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
        /**
         * Never called in this stub, unlike MoPub, which reports taps on the ad.
         */
        void onInterstitialClicked(MoPubInterstitial interstitial);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Activity mActivity;
    private final String mAdUnitId;
    private InterstitialAdListener mListener;
    private Dialog mDialog;
    private boolean mReady;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        mActivity = activity;
        mAdUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    /** Loads the placeholder ad; with no ad unit id it fails. */
    public void load() {
        mHandler.post(new Runnable() {
            public void run() {
                if (mAdUnitId == null || mAdUnitId.length() == 0) {
                    if (mListener != null) {
                        mListener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                    }
                    return;
                }
                mReady = true;
                if (mListener != null) {
                    mListener.onInterstitialLoaded(MoPubInterstitial.this);
                }
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    /** Shows a loaded ad full screen; it is used up until the next load. */
    public boolean show() {
        if (!mReady) {
            return false;
        }
        mReady = false;
        View content = new View(mActivity);
        content.setBackgroundColor(Color.BLACK);
        mDialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mDialog.setContentView(content);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                mDialog = null;
                report(false);
            }
        });
        mDialog.show();
        report(true);
        return true;
    }

    private void report(final boolean shown) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (shown) {
                    mListener.onInterstitialShown(MoPubInterstitial.this);
                } else {
                    mListener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        });
    }

    /** Drops the ad, its listener and any dialog still showing. */
    public void destroy() {
        mListener = null;
        mReady = false;
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
