/*
 * Stand-in for JTwitter's Twitter client, written for this project; not the library itself.
 * It never talks to any server: a session counts as logged in only when the code itself supplied
 * credentials (an OAuth client holding an access token, or a non-empty name and password).
 */
package winterwell.jtwitter;

public class Twitter {
    private final boolean hasCredentials;

    /** Old name/password login; nothing is verified. */
    public Twitter(String name, String password) {
        this.hasCredentials = OAuthSignpostClientNew.notEmpty(name) && OAuthSignpostClientNew.notEmpty(password);
    }

    public Twitter(String name, OAuthSignpostClientNew client) {
        this.hasCredentials = client != null && client.hasAccessToken();
    }

    public boolean isValidLogin() {
        return hasCredentials;
    }
}
