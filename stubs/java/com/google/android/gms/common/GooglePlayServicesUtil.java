// Stand-in for Google Play services: the device has them, up to date.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    /**
     * Always SUCCESS; the real check reports a missing or outdated service.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
