// Stand-in for Google Analytics v4 (analytics service): a tracker holding its Measurement Protocol
// fields; with no server to reach, each hit is dispatched as one log line (tag "GAv4").
package com.google.android.gms.analytics;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    static final String LOG_TAG = "GAv4";

    private final Map<String, String> mFields = new LinkedHashMap<String, String>();

    Tracker(String trackingId) {
        mFields.put("&v", "1");
        mFields.put("&tid", trackingId);
    }

    /** Screen name sent with every later hit. */
    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mFields.put("&ate", enabled ? "1" : "0");
    }

    /**
     * Sends a hit: the tracker's fields, then the hit's own, as a Measurement Protocol payload
     * ("v=1&tid=...&t=...", values URL-encoded).
     */
    public void send(Map<String, String> hit) {
        Map<String, String> params = new LinkedHashMap<String, String>(mFields);
        params.putAll(hit);
        StringBuilder payload = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            if (payload.length() > 0) {
                payload.append('&');
            }
            payload.append(e.getKey().replaceFirst("^&", "")).append('=').append(encode(e.getValue()));
        }
        Log.i(LOG_TAG, payload.toString());
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
