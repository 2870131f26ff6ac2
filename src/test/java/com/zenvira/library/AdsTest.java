/*
 * Launches Springer through AppTest.start with the given defines, turns analytics on, then drives
 * CoreActivity's static banner and interstitial calls and checks what they leave behind. The
 * banner is found by walking the activity's view tree for a MoPubView, and analytics hits are
 * counted from the "GAv4" log. Each test keeps its controller in app, and close tears down
 * whatever is still held there. The relaunch test destroys its first activity itself and clears
 * app, so close does not destroy it twice.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdSize;
import com.mopub.mobileads.AmazonBannerCustomEvent;
import com.mopub.mobileads.MoPubView;
import com.zenvira.springer.Springer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Banner and interstitial ads through CoreActivity's static methods. */
@Config(qualifiers = "xhdpi")
public class AdsTest extends AppTest {

    /**
     * The activity under test, or null once a test has torn it down itself.
     */
    private ActivityController<Springer> app;

    @After
    public void close() {
        // Skipped when a test has already destroyed and cleared its controller.
        if (app != null) {
            app.pause().stop().destroy();
        }
    }

    private ActivityController<Springer> launch(String defines) {
        app = start(defines);
        // Analytics starts only after setup. Calls made before initApp log no hits, so every hit
        // counted by a test comes from its own ad calls.
        CoreActivity.initApp("analytics,analyticsId=UA-1");
        return app;
    }

    private static MoPubView banner(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first MoPubView in child order, or null when the tree
     * holds none.
     */
    private static MoPubView find(View view) {
        if (view instanceof MoPubView) {
            return (MoPubView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                MoPubView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Count of analytics hits carrying this text. */
    private static int hits(String part) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            // Counts matching messages, not occurrences within one message. A part such as
            // "ec=ad_banner&ea=impression" also requires both parameters to sit next to each other
            // in that order.
            n += item.msg.contains(part) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void phoneBannerAtBottomPausesAndHides() {
        launch("");
        CoreActivity.showAdBanner("unit-1");
        idle();
        MoPubView view = banner(app.get());
        assertNotNull(view);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // 320x50 dp at scale 2
        assertEquals(640, lp.width);
        assertEquals(100, lp.height);
        // A set rule is stored as a nonzero value and an unset rule as 0, so these checks read as:
        // bottom set, top unset, centred horizontally.
        assertNotEquals(0, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(0, lp.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        assertNotEquals(0, lp.getRules()[RelativeLayout.CENTER_HORIZONTAL]);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1, hits("ec=ad_banner&ea=impression"));
        // The reported ad height is the banner's pixel height, 100, the same value as lp.height.
        assertEquals(100f, CoreActivity.getAdHeight(), 0f);

        assertFalse(CoreActivity.isAdPaused());
        CoreActivity.setAdPaused(true);
        assertTrue(CoreActivity.isAdPaused());
        // Pausing the ads turns off the banner's autorefresh.
        assertFalse(view.getAutorefreshEnabled());
        // Showing again resumes the same banner
        CoreActivity.showAdBanner("unit-1");
        idle();
        // The same view object is found again, so showing a paused banner reuses it rather than
        // adding a new one.
        assertSame(view, banner(app.get()));
        assertFalse(CoreActivity.isAdPaused());

        CoreActivity.hideAdBanner();
        idle();
        // Hiding detaches the view, clears the paused flag and drops the reported height to 0.
        assertNull(view.getParent());
        assertNull(banner(app.get()));
        assertFalse(CoreActivity.isAdPaused());
        assertEquals(0f, CoreActivity.getAdHeight(), 0f);

        // No ad unit: the banner fails and stays hidden
        CoreActivity.showAdBanner("");
        idle();
        // A view is still found, so the failed banner is added but left INVISIBLE.
        assertEquals(View.INVISIBLE, banner(app.get()).getVisibility());
        assertEquals(1, hits("ec=ad_banner&ea=failure"));
    }

    @Test
    public void tabletBannerAtTopAfterRelaunch() {
        // A banner shown in an activity that was since destroyed must not hold back the next one
        launch("tablet,adsTop,testing");
        CoreActivity.showAdBanner("unit-2");
        idle();
        // Destroyed by hand and cleared, so the next launch starts from a fresh activity and close
        // skips this one.
        app.pause().stop().destroy();
        app = null;

        launch("tablet,adsTop,testing");
        CoreActivity.showAdBanner("unit-2");
        idle();
        MoPubView view = banner(app.get());
        assertNotNull(view);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // 728x90 dp at scale 2 gives 1456x180 px, the size matched by SIZE_728x90.
        assertEquals(1456, lp.width);
        assertEquals(180, lp.height);
        assertNotEquals(0, lp.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(0, lp.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertSame(AdSize.SIZE_728x90, AmazonBannerCustomEvent.adSize);
        // The "testing" define reaches the Amazon banner event as its testing flag.
        assertTrue(AmazonBannerCustomEvent.testing);
    }

    @Test
    public void interstitialLoadsShowsAndReloads() {
        launch("");
        // Nothing has been set up yet, so showing fails.
        assertFalse(CoreActivity.showAdInterstitial());
        CoreActivity.initAdInterstitial("inter-1");
        idle();
        // Not loaded yet: asking to show loads it instead
        assertFalse(CoreActivity.showAdInterstitial());
        assertNull(ShadowDialog.getLatestDialog());
        idle();

        // Loaded by the earlier idle, so this call shows the ad as a dialog and logs one
        // impression.
        assertTrue(CoreActivity.showAdInterstitial());
        idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertEquals(1, hits("ec=ad_interstitial&ea=impression"));

        ad.dismiss();
        // Dismissal starts a new load, and the idle lets it finish before the next show.
        idle();
        // Reloaded after dismissal: ready to show again
        assertTrue(CoreActivity.showAdInterstitial());
        idle();
        assertEquals(2, hits("ec=ad_interstitial&ea=impression"));
    }
}
