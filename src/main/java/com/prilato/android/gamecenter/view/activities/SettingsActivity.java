/*
 * Builds the settings screen. Most rows just open another settings activity, and two rows handle
 * the account. showAccountItems reads the login state from the preferences file and shows exactly
 * one of the login and logout rows; it runs on every resume and right after logging out. Logging
 * out clears the stored values, drops the queue profile and sends the broadcast action that
 * GameDetailActivity listens for, so open game pages rebuild their headers.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;

/**
 * The settings menu: the order of the games and news platforms, logging in to or out of the
 * PrilaTo account, Twitter, recommending the app by e-mail, and About.
 */
public class SettingsActivity extends Activity {
	/**
	 * The logout handler and showAccountItems both use this file name and these keys, so a name
	 * changed in one place must be changed in both.
	 */
	private static final String PREFS_NAME = "GameCenterPreferencesFile";
	private static final String PREFS_GF_AUTHENTICATED_KEY = "gfauthenticatedkey";
	private static final String PREFS_GF_SESSION_KEY = "gfsessionkey";
	private static final String PREFS_GF_EMAIL = "gfemail";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		open(R.id.gamesplatformsettings, SettingsGamesActivity.class);
		open(R.id.newssplatformsettings, SettingsNewsActivity.class);
		open(R.id.twitter, SettingsTwitterLoginActivity.class);
		open(R.id.invitefriends, SendEmailActivity.class);
		open(R.id.about, SettingsAboutActivity.class);

		// logging in happens on the PrilaTo tab
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Tabs.tabs != null)
					Tabs.tabs.SetCurrentTab(2);
				// Finishing this screen leaves the tab switched to above in view.
				finish();
			}
		});
		findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
				editor.putString(PREFS_GF_AUTHENTICATED_KEY, "");
				editor.putString(PREFS_GF_SESSION_KEY, "");
				editor.putString(PREFS_GF_EMAIL, "");
				// commit writes synchronously, so the showAccountItems call below already reads
				// the cleared values.
				editor.commit();
				((GCApplicationContext) getApplicationContext()).setGameQueueProfile(null);
				Intent i = new Intent();
				i.setAction("com.prilato.android.gamecenter.intent.action.ARRG");
				i.putExtra("LoggedIn", false);
				// Receivers of this action, such as the one in GameDetailActivity, rebuild the
				// game header.
				sendBroadcast(i);
				showAccountItems();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		showAccountItems();
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_analytics_code));
		GoogleAnalyticsTracker.getInstance().trackPageView(getString(R.string.settings_overview));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	// "Log In" when logged out, "Log Out" when logged in
	private void showAccountItems() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Both the authenticated key and the session key must be non-empty; if either is empty,
		// the user counts as logged out.
		boolean loggedIn = !settings.getString(PREFS_GF_AUTHENTICATED_KEY, "").equals("")
				&& !settings.getString(PREFS_GF_SESSION_KEY, "").equals("");
		findViewById(R.id.login).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
		findViewById(R.id.logout).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each call gives one row a click listener that starts target with no extras.
	 */
	private void open(int id, final Class<?> target) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, target));
			}
		});
	}
}
