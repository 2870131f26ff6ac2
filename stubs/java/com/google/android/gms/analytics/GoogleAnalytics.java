// Stand-in for Google Analytics v4 (analytics service): Google's analytics server can't be had,
// so this small replacement makes trackers whose hits are written to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    /** The one analytics instance of the app. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** A tracker sending to the property with this tracking id ("UA-..."). */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
