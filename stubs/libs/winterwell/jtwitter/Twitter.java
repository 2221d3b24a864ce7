/*
 * Stand-in for JTwitter's Twitter client, written for this project; not the library itself.
 * It never talks to any server: a session counts as logged in only when the code itself supplied
 * credentials (an OAuth client holding an access token, or a non-empty name and password), and
 * status updates are only logged.
 */
package winterwell.jtwitter;

import android.util.Log;

public class Twitter {
    private static final String TAG = "Twitter";

    private final String name;
    private final boolean hasCredentials;

    /** Old name/password login; nothing is verified. */
    public Twitter(String name, String password) {
        this.name = name;
        this.hasCredentials = OAuthSignpostClientNew.notEmpty(name) && OAuthSignpostClientNew.notEmpty(password);
    }

    public Twitter(String name, OAuthSignpostClientNew client) {
        this.name = name;
        this.hasCredentials = client != null && client.hasAccessToken();
    }

    public boolean isValidLogin() {
        return hasCredentials;
    }

    public void updateStatus(String statusText) {
        if (!hasCredentials) {
            Log.w(TAG, "status not posted, no credentials: " + statusText);
            return;
        }
        Log.i(TAG, "status not posted (stand-in, no network)" + (name != null ? " for " + name : "") + ": " + statusText);
    }
}
