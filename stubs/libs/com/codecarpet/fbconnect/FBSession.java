/*
 * Stand-in for the fbconnect FBSession class, written for this project; not the library itself.
 * The session is never logged in: there is no stored session to resume and no network access, so
 * the delegate's sessionDidLogin is never called by this class.
 */
package com.codecarpet.fbconnect;

import android.content.Context;
import android.util.Log;

public class FBSession {
    private static final String TAG = "FBSession";

    /** Receives login / logout events; the default methods do nothing. */
    public abstract static class FBSessionDelegate {
        public FBSessionDelegate() {
        }

        public void sessionDidLogin(FBSession session, Long userid) {
        }

        public void sessionDidLogout(FBSession session) {
        }
    }

    private static FBSession session;

    private final String apiKey;
    private final String apiSecret;
    private final String getSessionProxy;
    private final FBSessionDelegate delegate;
    private Long uid;

    private FBSession(String apiKey, String apiSecret, String getSessionProxy, FBSessionDelegate delegate) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.getSessionProxy = getSessionProxy;
        this.delegate = delegate;
    }

    public static synchronized FBSession getSessionForApplication_secret(String key, String secret,
                                                                         FBSessionDelegate delegate) {
        session = new FBSession(key, secret, null, delegate);
        return session;
    }

    public static synchronized FBSession getSessionForApplication_getSessionProxy(String key, String getSessionProxy,
                                                                                  FBSessionDelegate delegate) {
        session = new FBSession(key, null, getSessionProxy, delegate);
        return session;
    }

    /** Would restore a saved session; there never is one here, so this returns false. */
    public boolean resume(Context context) {
        Log.d(TAG, "no saved session to resume");
        return false;
    }

    /** The logged-in user's id; always null because the session is never logged in. */
    public Long getUid() {
        return uid;
    }
}
