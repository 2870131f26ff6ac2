/*
 * These tests read each service's state before and after initApp to check what its comma-separated
 * keys switch on. They also cover the photo sizes set by the screen-size keys and the rejection of
 * a non-numeric gameMatchProtocol. activateApp must leave an interstitial ready to show.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** initApp starts the service each key names; activateApp loads the interstitial. */
public class InitAppTest extends AppTest {

    @Test
    public void eachKeyStartsItsService() {
        CoreActivity activity = start("").get();
        CoreActivity.setupSound("missing.ogg");
        // Before soundmixer is started, an unknown sound reports status 0. Afterwards it reports
        // 3.
        assertEquals(0, CoreActivity.getSoundStatus("missing.ogg"));
        // -1 means no GPS tracker exists yet.
        assertEquals(-1f, CoreActivity.gps("get"), 0f);
        assertFalse(CoreActivity.isGameAvailable("facebook"));

        assertTrue(CoreActivity.initApp("soundmixer,downloader,gps,gameservices,facebook,small,"
                + "analytics,analyticsId=UA-1,screenlockDisabled"));

        CoreActivity.setupSound("missing.ogg");
        assertEquals(3, CoreActivity.getSoundStatus("missing.ogg"));
        assertEquals(0f, CoreActivity.gps("get"), 0f);
        assertTrue(CoreActivity.isGameAvailable("facebook"));
        // The small key gives a 32-pixel thumbnail and a 256-pixel photo, while tablet gives 128
        // and 1024.
        assertEquals(32, FacebookHelper.thumbnailSize);
        assertEquals(256, GPlusHelper.photoSize);
        // Nothing listens on port 1, and only the queuing of the request is checked, not its
        // completion.
        CoreActivity.requestDownload("http://127.0.0.1:1/none", CoreActivity.getCachePath() + "none");
        assertTrue(CoreActivity.getDownloads().contains("http://127.0.0.1:1/none"));
        CoreActivity.sendGAView("menu");
        assertFalse(ShadowLog.getLogsForTag("GAv4").isEmpty());
        // screenlockDisabled sets FLAG_DISMISS_KEYGUARD on the window.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
    }

    @Test
    public void photoSizesFollowTheScreenKeys() {
        start("");
        CoreActivity.initApp("facebook,tablet");
        assertEquals(1024, GPlusHelper.photoSize);
        assertEquals(128, FacebookHelper.thumbnailSize);
    }

    @Test
    public void aBadMatchProtocolFailsInitApp() {
        start("");
        assertTrue(CoreActivity.initApp("gameservices,gameMatchProtocol=2"));
        // A numeric protocol is accepted, while a non-numeric value makes initApp return false.
        assertFalse(CoreActivity.initApp("gameMatchProtocol=two"));
    }

    @Test
    public void activateAppLoadsTheInterstitialWhenAsked() {
        // The interstitial key is passed at launch, and the ad unit is set before activateApp.
        start("interstitial");
        CoreActivity.initAdInterstitial("unit-1");
        idle();
        CoreActivity.activateApp();
        idle();
        assertTrue(CoreActivity.showAdInterstitial());
    }
}
