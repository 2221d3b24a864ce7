/*
 * Stand-in for the old Google Analytics tracker (com.google.android.apps.analytics), written for
 * this project. It is not that library: page views are kept in memory and logged; dispatch() only
 * clears them, nothing is sent anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private final List<String> pending = new ArrayList<String>();
    private String accountId;

    private GoogleAnalyticsTracker() {
    }

    /** Never returns null. */
    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void start(String accountId, Context context) {
        this.accountId = accountId;
        Log.d(TAG, "started for " + accountId);
    }

    public synchronized void trackPageView(String pageUrl) {
        pending.add(pageUrl);
        Log.d(TAG, "page view (not sent): " + pageUrl);
    }

    /** Drops the kept page views; returns false when there was nothing to drop. */
    public synchronized boolean dispatch() {
        boolean had = !pending.isEmpty();
        if (had) {
            Log.d(TAG, "dispatch (not sent) of " + pending.size() + " page view(s) for " + accountId);
            pending.clear();
        }
        return had;
    }

    public synchronized void stop() {
        Log.d(TAG, "stopped");
    }
}
