/*
 * Runs a Twitter OAuth sign-in through the signpost library and keeps the resulting access token
 * pair in shared preferences. AllowDeny fetches a request token and opens
 * SettingsTwitterOAuthActivity with the authorization URL. When the callback intent comes back,
 * ProcessIntent trades its verifier for an access token, saves the pair with StoreReturnedKeys and
 * returns a jtwitter session. Both steps must run on the same instance, because the request token
 * lives in the consumer and provider fields between them. Later, GetTokenedSession rebuilds a
 * session from the stored pair, and SetEmptyTokens blanks the pair so that no session is built.
 */
package com.prilato.android.gamecenter.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.prilato.android.gamecenter.view.activities.SettingsTwitterOAuthActivity;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import winterwell.jtwitter.OAuthSignpostClientNew;
import winterwell.jtwitter.Twitter;

public class TwitterOAuthUtility {

	Context mContext;
	
	SharedPreferences prefs;
	String mCallBackURI;
	
	/**
	 * Key names in the preferences file used by the store, read and clear methods; renaming one
	 * leaves values saved under the old name unread.
	 */
	public static final String PREFS_NAME 				= "GameCenterPreferencesFile";
	public static final String PREFS_TWITTERTOKEN 		= "twittertoken";
	public static final String PREFS_TWITTERTOKENSECRET	= "twittertokensecret";

	public static String JTWITTER_OAUTH_KEY 		= "YOUR_TWITTER_CONSUMER_KEY";
	public static String JTWITTER_OAUTH_SECRET 		= "YOUR_TWITTER_CONSUMER_SECRET";
	
	
   
    /**
     * Holds the request token between AllowDeny and ProcessIntent and the access token after that,
     * so a fresh instance cannot finish a sign-in that another instance started.
     */
    OAuthConsumer consumer = new DefaultOAuthConsumer(JTWITTER_OAUTH_KEY, JTWITTER_OAUTH_SECRET);  
    OAuthProvider provider = new DefaultOAuthProvider("http://twitter.com/oauth/request_token", "http://twitter.com/oauth/access_token", "http://twitter.com/oauth/authorize");  
    
    HttpClient client = new DefaultHttpClient();
    Twitter twitter;
	
	
	public TwitterOAuthUtility(Context ctx, String callBackURI) {
		mContext = ctx;
		mCallBackURI = callBackURI;
	}
	
	public void AllowDeny(){
		String authUrl = "";		
		try {
			// On success the request token stays in consumer; each of the four failures below is
			// only logged and leaves authUrl empty.
			authUrl = provider.retrieveRequestToken(consumer, mCallBackURI);
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		}
		// An empty URL means no request token was obtained, so no activity is started and the
		// caller gets no signal beyond the logged trace.
		if (!authUrl.equals("")) {
			Intent intent = new Intent(mContext, SettingsTwitterOAuthActivity.class);
			Bundle bundle = new Bundle(); 
	        bundle.putString("authUrl", authUrl);  
		    // NO_HISTORY keeps the authorization screen off the back stack once the user leaves
		    // it.
		    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY); 
		    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); 
		    intent.putExtras(bundle);			
			mContext.startActivity(intent);
		}		
	}
	
	public Twitter ProcessIntent(Intent intent){		
		// The verifier comes as a query parameter on the callback URI that AllowDeny passed to the
		// provider.
		String verifier = intent.getData().getQueryParameter("oauth_verifier");
		
		try {
			// Every failure returns null with nothing stored, so callers must treat null as a
			// failed sign-in.
			provider.retrieveAccessToken(consumer, verifier);
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
			return null;
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
			return null;
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
			return null;
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
			return null;
		}
		OAuthSignpostClientNew client = new OAuthSignpostClientNew(JTWITTER_OAUTH_KEY, JTWITTER_OAUTH_SECRET, 
				consumer.getToken(),
				consumer.getTokenSecret());
		Twitter twitter = new Twitter(null, client);
		StoreReturnedKeys(consumer.getToken(), consumer.getTokenSecret());
		return twitter;
	}
	
	public void StoreReturnedKeys(String Token, String TokenSecret)
	{	
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_TWITTERTOKEN, Token);
		editor.putString(PREFS_TWITTERTOKENSECRET, TokenSecret);
		editor.commit();
	}
	
	public String getToken()
	{
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);		
	    // Returns "n/a" when nothing was ever stored, which GetTokenedSession reads as signed out.
	    return settings.getString(PREFS_TWITTERTOKEN, "n/a");
	}

	public String getTokenSecret()
	{	
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);		
	    return settings.getString(PREFS_TWITTERTOKENSECRET, "n/a");
	}
	
	public void SetEmptyTokens()
	{	
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREFS_TWITTERTOKEN, "");
		editor.putString(PREFS_TWITTERTOKENSECRET, "");
		editor.commit();
	}
	
	public Twitter GetTokenedSession()
	{
		Twitter twitter;
		// Both "n/a" (never stored) and "" (cleared by SetEmptyTokens) mean there is no usable
		// pair, so null is returned instead of a session.
		if(getToken().equals("n/a")||getTokenSecret().equals("n/a")||getToken().equals("")||getTokenSecret().equals(""))
		{
			twitter = null;
		}else{
			OAuthSignpostClientNew client = new OAuthSignpostClientNew(JTWITTER_OAUTH_KEY, JTWITTER_OAUTH_SECRET, 
					getToken(),
					getTokenSecret());
			twitter = new Twitter(null, client);
		}		
		
		return twitter;
	}
	
	
}
