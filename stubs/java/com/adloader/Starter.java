// Stand-in for the ad loader SDK's entry point (an ad service, not rebuilt here): it is handed the
// activity once it is created and does nothing with it.
package com.adloader;

import android.app.Activity;

public class Starter {

    public static void start(Activity activity) {
    }
}
