/*
 * Stand-in for the Google Analytics (com.google.android.gms.analytics) entry point, written for
 * this project. It is not that library: it only hands out the stand-in Tracker, which sends nothing.
 * Offered so the app class can obtain its tracker the usual way (getInstance(context).newTracker(..)).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    /** The real call takes an XML configuration resource; here only its id is recorded. */
    public Tracker newTracker(int configResId) {
        return new Tracker("res:" + configResId);
    }
}
