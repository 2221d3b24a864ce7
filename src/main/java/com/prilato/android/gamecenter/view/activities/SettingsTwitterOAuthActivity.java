package com.prilato.android.gamecenter.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prilato.android.gamecenter.R;

/**
 * Shows Twitter's authorise page (extra "authUrl"). When Twitter sends the browser back to the
 * callback ("GameCenter://twitt?oauth_verifier=..."), the callback goes to
 * SettingsTwitterLoginActivity, which finishes the sign-in, and this page closes.
 */
public class SettingsTwitterOAuthActivity extends Activity {
	static final String CALLBACK = "GameCenter://twitt";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitteroauth);

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// schemes may come back lower-cased
				if (url.regionMatches(true, 0, CALLBACK, 0, CALLBACK.length())) {
					Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK + url.substring(CALLBACK.length())),
							SettingsTwitterOAuthActivity.this, SettingsTwitterLoginActivity.class);
					callback.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(callback);
					finish();
					return true;
				}
				return false;
			}
		});
		webview.loadUrl(getIntent().getExtras().getString("authUrl"));
	}
}
