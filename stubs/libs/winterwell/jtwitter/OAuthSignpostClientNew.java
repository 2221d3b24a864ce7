/*
 * Stand-in for JTwitter's OAuth (signpost) client, written for this project; not the library
 * itself. It only holds the consumer key/secret and the access token/secret it is given; it makes
 * no network calls.
 */
package winterwell.jtwitter;

public class OAuthSignpostClientNew {
    private final String consumerKey;
    private final String consumerSecret;
    private final String accessToken;
    private final String accessTokenSecret;

    public OAuthSignpostClientNew(String consumerKey, String consumerSecret,
                                  String accessToken, String accessTokenSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
    }

    /** True when an access token and its secret were supplied (nothing is checked online). */
    boolean hasAccessToken() {
        return notEmpty(consumerKey) && notEmpty(consumerSecret)
                && notEmpty(accessToken) && notEmpty(accessTokenSecret);
    }

    static boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }
}
