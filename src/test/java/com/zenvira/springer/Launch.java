package com.zenvira.springer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zenvira.library.CoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Springer on its host, Robolectric. Run as
 * mvn -q test -Dtest=Launch -Dspringer.defines=... -Dspringer.params=...
 * It does the host's part (the installer's grants, the launch) and then what the native game does
 * first: initApp with its params, then activateApp.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // App logs go to the console, since this run only prints.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Below target 23 the installer grants every permission the manifest asks for.
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);

        // setup() takes the activity through create, start and resume, as a launch would.
        Robolectric.buildActivity(Springer.class).setup();
        String params = System.getProperty("springer.params", "");
        boolean started = CoreActivity.initApp(params);
        CoreActivity.activateApp();
        // Runs any work posted to the main thread before the summary is printed.
        shadowOf(Looper.getMainLooper()).idle();

        // There is no assertion: this run fails only by throwing.
        System.out.println(CoreActivity.getAppName() + " " + CoreActivity.getAppVersion() + " started with defines \""
                + CoreActivity.getDefines() + "\"; initApp(\"" + params + "\") = " + started);
    }
}
