/*
 * Stand-in for the Google Analytics (com.google.android.gms.analytics) Tracker, written for this
 * project. It is not that library: hits are kept in memory (the most recent ones) and logged;
 * nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "AnalyticsTracker";
    private static final int MAX_KEPT_HITS = 100;

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>();
        if (screenName != null) {
            hit.put("screenName", screenName);
        }
        if (params != null) {
            hit.putAll(params);
        }
        synchronized (hits) {
            if (hits.size() >= MAX_KEPT_HITS) {
                hits.remove(0);
            }
            hits.add(hit);
        }
        Log.d(TAG, "hit for " + trackingId + " (not sent): " + hit);
    }
}
