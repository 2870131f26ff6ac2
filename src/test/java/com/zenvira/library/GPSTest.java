/*
 * These Robolectric tests cover the distance tracker the game drives through CoreActivity.gps,
 * using the commands "start", "get", "reset" and "stop". Each test launches the app and switches
 * the GPS and network providers on or off on the shadow LocationManager. It then injects fixes
 * through fix and compares the total that "get" returns with sums of Location.distanceTo over the
 * same fixes. The shared time field makes every fix newer than the one before. tearDown destroys
 * any activity a test leaves in app.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.zenvira.springer.Springer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class GPSTest extends AppTest {
    private static final String GPS = LocationManager.GPS_PROVIDER;
    private static final String NET = LocationManager.NETWORK_PROVIDER;
    private ActivityController<Springer> app;
    /**
     * Clock for the injected fixes, in milliseconds. Each fix adds 10000, so the first fix is
     * stamped 1010000 ms and the next one 1020000 ms.
     */
    private long time = 1000000;

    /** Destroying the activity drops the static tracker, so no test sees another's. */
    @After
    public void tearDown() {
        if (app != null) {
            app.pause().stop().destroy();
        }
    }

    /**
     * Launches the app with an empty key list and keeps the controller in app so tearDown can
     * destroy it. It returns the shadow so the caller can inject fixes for the chosen providers.
     */
    private ShadowLocationManager open(boolean gps, boolean net) {
        app = start("");
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(GPS, gps);
        lm.setProviderEnabled(NET, net);
        return lm;
    }

    /** Sends a fix 10 s after the previous one and returns it. */
    private Location fix(ShadowLocationManager lm, String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        time += 10000;
        l.setTime(time);
        // This is the same instant in nanoseconds: 1010000 ms becomes 1010000000000 ns.
        l.setElapsedRealtimeNanos(time * 1000000L);
        lm.simulateLocation(l);
        // Runs pending main-looper work so the listener has taken the fix before the caller reads
        // the total.
        idle();
        return l;
    }

    @Test
    public void sumsTheLegsBetweenFixesUntilResetOrStop() {
        ShadowLocationManager lm = open(true, false);
        CoreActivity.initApp("gps");
        CoreActivity.gps("start");
        idle();
        // With GPS on, start shows no dialog asking for location settings.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // An L-shaped walk: the sum of both legs, not the straight line from the first fix.
        Location a = fix(lm, GPS, 51.5000, -0.1200);
        Location b = fix(lm, GPS, 51.5020, -0.1200);
        Location c = fix(lm, GPS, 51.5020, -0.1170);
        // 0.002° of latitude is about 222 m, and 0.003° of longitude at 51.5° N is about 208 m.
        // The sum is near 430 m, which falls inside the 420 ± 20 check.
        float legs = a.distanceTo(b) + b.distanceTo(c);
        assertEquals(legs, CoreActivity.gps("get"), 0.01f);
        assertEquals(420f, legs, 20f);

        // Reset zeroes and forgets the last fix: the next fix only starts a new leg.
        CoreActivity.gps("reset");
        assertEquals(0f, CoreActivity.gps("get"), 0f);
        Location d = fix(lm, GPS, 51.5040, -0.1170);
        assertEquals(0f, CoreActivity.gps("get"), 0f);
        Location e = fix(lm, GPS, 51.5040, -0.1140);
        assertEquals(d.distanceTo(e), CoreActivity.gps("get"), 0.01f);

        // Stopped: later fixes change nothing.
        CoreActivity.gps("stop");
        // Lets the stop take effect before the next fixes arrive.
        idle();
        fix(lm, GPS, 51.5100, -0.1100);
        fix(lm, GPS, 51.5200, -0.1000);
        assertEquals(d.distanceTo(e), CoreActivity.gps("get"), 0.01f);
    }

    @Test
    public void pauseStopsAndResumeRestartsUpdatesOnTheNetworkProvider() {
        // Only the network provider is on, and start must accept it without a dialog.
        ShadowLocationManager lm = open(false, true);
        CoreActivity.gps("start");
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Location a = fix(lm, NET, 48.8500, 2.3500);
        Location b = fix(lm, NET, 48.8530, 2.3500);
        // Pausing removes the updates, so the next fix never reaches the tracker.
        app.pause();
        fix(lm, NET, 48.8600, 2.3600);
        assertEquals(a.distanceTo(b), CoreActivity.gps("get"), 0.01f);

        // The way travelled while paused is not counted: only legs after resume add.
        app.resume();
        Location c = fix(lm, NET, 48.8700, 2.3600);
        Location d = fix(lm, NET, 48.8700, 2.3640);
        // The leg from b to c is absent from the total, so the fix held before the pause is not
        // joined to c.
        assertEquals(a.distanceTo(b) + c.distanceTo(d), CoreActivity.gps("get"), 0.01f);
    }

    @Test
    public void startWithEveryProviderOffOffersTheLocationSettings() {
        open(false, false);
        CoreActivity.gps("start");
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        // The dialog also offers a negative button to decline.
        assertNotNull(alert.getButton(DialogInterface.BUTTON_NEGATIVE));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(app.get()).getNextStartedActivity().getAction());
        // The tracker exists, since "get" returns 0 and not -1, but with no provider it has
        // counted nothing.
        assertEquals(0f, CoreActivity.gps("get"), 0f);
    }

    @Test
    public void noTrackerGivesMinusOne() {
        app = start("");
        app.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        app = null;
        // With no tracker, "get" answers -1. "reset" returns 0 and does not create a tracker, as
        // the next -1 shows.
        assertEquals(-1f, CoreActivity.gps("get"), 0f);
        assertEquals(0f, CoreActivity.gps("reset"), 0f);
        assertEquals(-1f, CoreActivity.gps("get"), 0f);
    }
}
