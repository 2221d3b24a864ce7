/*
 * Lets the user connect a Twitter account, mainly through an OAuth browser round trip that
 * TwitterOAuthUtility carries out. A click on the login button first asks the utility for a
 * session built from saved tokens and, if none exists, starts the authorization step. The browser
 * then returns to this activity through onNewIntent with the callback URI, and the utility turns
 * that intent into a session. A valid session closes the activity with a toast, while a failed one
 * resets the utility's tokens and leaves the screen open. Leaving with Back reports a distinct
 * result code to the caller.
 */
package com.prilato.android.gamecenter.view.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.TwitterOAuthUtility;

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

import winterwell.jtwitter.Twitter;

public class SettingsTwitterLoginActivity extends BaseActivity {
	
	SharedPreferences prefs;

	public static final String PREFS_NAME = "GameCenterPreferencesFile";
	public static final String PREFS_TWITTERUSERNAME = "twitterusername";
	public static final String PREFS_TWITTERPASSWORD = "twitterpassword";

	/**
	 * Both handed to TwitterOAuthUtility as the redirect target and used in onNewIntent as a
	 * case-sensitive prefix test on the whole URI string, so only that redirect is processed.
	 */
	private static String CALLBACKURL = "GameCenter://twitt";

	private static String JTWITTER_OAUTH_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static String JTWITTER_OAUTH_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	OAuthConsumer consumer = new DefaultOAuthConsumer(JTWITTER_OAUTH_KEY,
			JTWITTER_OAUTH_SECRET);
	OAuthProvider provider = new DefaultOAuthProvider(
			"http://twitter.com/oauth/request_token",
			"http://twitter.com/oauth/access_token",
			"http://twitter.com/oauth/authorize");

	TwitterOAuthUtility twitterUtils;
	Twitter twitter;
	private EditText textUserName;
	private EditText textPassword;
	/**
	 * Result code reported when the user leaves with Back, which lets the caller tell that exit
	 * apart from a finish after a successful login.
	 */
	private static final int BACK_CANCELED = 10;

	HttpClient client;
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {

		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
				// The event still goes on to super, so the default Back handling closes the
				// activity carrying this result.
				setResult(BACK_CANCELED);
		}
		return super.onKeyDown(keycode, e);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.twitterlogin);

		twitterUtils = new TwitterOAuthUtility(this, CALLBACKURL);

		textUserName = (EditText) findViewById(R.id.username);

		textPassword = (EditText) findViewById(R.id.password);
		
		client = new DefaultHttpClient();
	}

	@Override
	public void onStart() {
		super.onStart();
		
// Each start of the activity is recorded twice, as a page view and as an analytics event, both
// labelled with the same string resource.
tracker.trackPageView(String.format(getString(R.string.twitter_login)));
		
		FlurryAgent.onEvent(String.format(getString(R.string.twitter_login)));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Receives control back from the Twitter website via the callback URL.
	@Override
	public void onNewIntent(Intent intent) {
		Uri uri = intent.getData();

		if (uri != null && uri.toString().startsWith(CALLBACKURL)) {
			// A null result is handled like an invalid login and goes to the else branch.
			twitter = twitterUtils.ProcessIntent(intent);
			
			if(twitter != null && twitter.isValidLogin()) {
				//Success! We have a valid user object				
				Toast.makeText(SettingsTwitterLoginActivity.this,
						"You have successfully logged in.", Toast.LENGTH_LONG).show();
				finish();
			} else {
				// On an invalid or missing session the activity stays open, so the user can press
				// login again and start from reset tokens.
				twitterUtils.SetEmptyTokens();
				
			} 
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		super.onResume();
	}

	public void LoginClick_Handler(View v) throws OAuthMessageSignerException, OAuthNotAuthorizedException,
			OAuthExpectationFailedException, OAuthCommunicationException {
		
		// A non-null session from stored tokens skips authorization entirely. Otherwise AllowDeny
		// starts the browser step, and its result arrives later in onNewIntent rather than in this
		// method.
		twitter = twitterUtils.GetTokenedSession();
		
		if (twitter != null) 
		{			
			Toast.makeText(SettingsTwitterLoginActivity.this,
					"You have successfully logged in.", Toast.LENGTH_LONG).show();
			finish();
		} 
		else
		{
			twitterUtils.AllowDeny();
		}
	}
	
	/**
	 * Stores the raw text of both fields under the username and password keys; commit writes both
	 * values together before returning.
	 */
	private void SavePreferences() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(PREFS_TWITTERUSERNAME, textUserName.getText()
				.toString());
		editor.putString(PREFS_TWITTERPASSWORD, textPassword.getText()
				.toString());

		editor.commit();
	}

	/**
	 * Builds a session from the stored credentials, which default to "n/a" when absent. Every
	 * failure, whether the constructor throws or the login is not valid, resets both keys to
	 * "n/a", shows an error toast, makes the clicked view clickable again and returns.
	 */
	private void Login(View v) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		
		final String username = prefs.getString(PREFS_TWITTERUSERNAME, "n/a");
		final String password = prefs.getString(PREFS_TWITTERPASSWORD, "n/a");

		if (username != null && password != null) {

			boolean success = false;

			try {
				twitter = new Twitter(username, password);
			} catch (Exception e) {
				
				SharedPreferences.Editor editor = prefs.edit();

				editor.putString(PREFS_TWITTERUSERNAME, "n/a");
				editor.putString(PREFS_TWITTERPASSWORD, "n/a");

				editor.commit();

				Toast.makeText(
						SettingsTwitterLoginActivity.this,
						"Twitter Login Error. Please re-enter your login.",
						6).show(); 
				
				v.setClickable(true);
				return;
			}
			
			try {
				// An exception here is swallowed and leaves success false, so it takes the same
				// reset-and-retry branch as an invalid login.
				success = twitter.isValidLogin();
			} catch (Exception e) {
			}
			
			if (success) {

				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textUserName.getWindowToken(), 0);

				Toast.makeText(
						SettingsTwitterLoginActivity.this,
						"You have successfully logged in as " + username + ".",
						6).show(); 
				
				finish();
				
			} else {
				SharedPreferences.Editor editor = prefs.edit();

				editor.putString(PREFS_TWITTERUSERNAME, "n/a");
				editor.putString(PREFS_TWITTERPASSWORD, "n/a");

				editor.commit();

				Toast.makeText(
						SettingsTwitterLoginActivity.this,
						"Twitter Login Error. Please re-enter your login.",
						6).show(); 		
				
				v.setClickable(true);
				return;
			}
		}
	}

}
