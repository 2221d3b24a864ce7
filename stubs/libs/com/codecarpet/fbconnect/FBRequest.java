/*
 * Stand-in for the fbconnect FBRequest class, written for this project; not the library itself.
 * No request is ever sent: call() reports a failure to the delegate straight away.
 */
package com.codecarpet.fbconnect;

import android.util.Log;

import java.util.Map;

public class FBRequest {
    private static final String TAG = "FBRequest";

    /** Receives the outcome of a request; the default methods do nothing. */
    public abstract static class FBRequestDelegate {
        public FBRequestDelegate() {
        }

        public void requestDidLoad(FBRequest request, Object result) {
        }

        public void requestDidFailWithError(FBRequest request, Throwable error) {
        }
    }

    private final FBRequestDelegate delegate;

    private FBRequest(FBRequestDelegate delegate) {
        this.delegate = delegate;
    }

    public static FBRequest requestWithDelegate(FBRequestDelegate delegate) {
        return new FBRequest(delegate);
    }

    public void call(String method, Map<String, String> params) {
        Log.d(TAG, "request not sent (stand-in, no network): " + method + " " + params);
        if (delegate != null) {
            delegate.requestDidFailWithError(this,
                    new IllegalStateException("Not connected; request " + method + " was not sent"));
        }
    }
}
