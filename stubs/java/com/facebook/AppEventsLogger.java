// Stand-in for the Facebook SDK (sign-in service): app event logging. It sends no events; it
// only notes the app id, which the in-memory Graph keeps scores under.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context, String applicationId) {
        Graph.appId = applicationId;
    }
}
