/*
 * Base class for tests that run under Robolectric and build a real Springer activity. start clears
 * CoreActivity's shared params, so no test inherits another test's params. It sets the defines
 * property before setup runs the activity through create, start and resume. idle drains queued
 * main-looper work, and grant gives the app runtime permissions.
 */
package com.zenvira.library;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvira.springer.Springer;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts Springer the way Android does, with the defines the native side answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static ActivityController<Springer> start(String defines) {
        CoreActivity.mParams.clear();
        System.setProperty("springer.defines", defines);
        return Robolectric.buildActivity(Springer.class).setup();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }
}
