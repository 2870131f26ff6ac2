// Stand-in for Google Analytics v4 (analytics service): reports an uncaught exception as an
// exception hit, then hands it on to the handler it wraps.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker mTracker;
    private final Thread.UncaughtExceptionHandler mNext;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler next, Context context) {
        mTracker = tracker;
        mNext = next;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "exception");
        hit.put("&exd", ex.getClass().getSimpleName() + " (@" + thread.getName() + "): " + ex.getMessage());
        hit.put("&exf", "1");
        mTracker.send(hit);
        if (mNext != null) {
            mNext.uncaughtException(thread, ex);
        }
    }
}
