/*
 * Stand-in for the Flurry analytics FlurryAgent, written for this project; not the library
 * itself. The served Flurry artifact no longer has these old session/event calls; here they only
 * write to android.util.Log and nothing is sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session start: " + (context != null ? context.getClass().getSimpleName() : "null"));
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end: " + (context != null ? context.getClass().getSimpleName() : "null"));
    }

    public static void onEvent(String eventId) {
        Log.d(TAG, "event (not sent): " + eventId);
    }
}
