/*
 * Shows a game's controls page by loading a built URL into a WebView with JavaScript enabled.
 * onCreate reads the Game parcel, builds the filter map from its product id, picks a base content
 * URL from the screen density and joins it with the controls feed and filters. onResume records
 * this class as the top game-module activity, and onStart sends analytics events for the game's
 * platform.
 */
package com.prilato.android.gamecenter.view.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.BaseParserFactory;
import com.prilato.android.gamecenter.model.FilterMaps;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;

import java.util.Hashtable;

public class GameControlsActivity extends BaseActivity {

	private Hashtable<String, String> filters;

	private Game game;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.gamecontrols);

		game = (Game) getIntent().getExtras().getParcelable("game");
		String gameId = Integer.toString(game.getProductId());

		filters = FilterMaps.GetGameControlsMap(gameId);

		WebView webview = (WebView)findViewById(R.id.webview);
		// Enabled before loadUrl so the page's scripts can run from the first load.
		webview.getSettings().setJavaScriptEnabled(true);
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Fills metrics from the default display; only densityDpi is read afterwards.
		wm.getDefaultDisplay().getMetrics(metrics);

		// Default base URL; any density other than the three tested below, such as extra-high,
		// keeps it.
		String currentBaseUrl = BaseParserFactory.baseContentUrl;
				
		// High-density screens get the HD content
		int screenDensity = metrics.densityDpi;
		// Low and medium both keep the standard base, so only DENSITY_HIGH switches to HD: a 240
		// dpi screen gets the HD content while a 160 dpi screen gets the standard one.
		if (screenDensity == DisplayMetrics.DENSITY_LOW) {
			currentBaseUrl = BaseParserFactory.baseContentUrl;
		} else if (screenDensity == DisplayMetrics.DENSITY_MEDIUM) {
			currentBaseUrl = BaseParserFactory.baseContentUrl;
		} else if (screenDensity == DisplayMetrics.DENSITY_HIGH) {
			currentBaseUrl = BaseParserFactory.baseContentUrlHD;
		}
		

		// Combines the chosen base, the controls feed name and the game's filter map into the
		// address the WebView loads.
		String controlsUrl = BaseParserFactory.GetUrl(currentBaseUrl, BaseParserFactory.feedGameControls, filters);
		
		webview.loadUrl(controlsUrl);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		GCApplicationContext context = (GCApplicationContext) getApplicationContext();
		// Stores this class as the most recently resumed game-module activity in the shared
		// application context.
		context.setTopGameModulesActivityClassInStack(GameControlsActivity.class);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Google Analytics
		tracker.trackPageView(String.format(
				getString(R.string.platform_game_controls_google),
				game.getPlatform(), Integer.toString(game.getProductId())));

		// Flurry Analytics
		FlurryAgent.onEvent(String.format(
				getString(R.string.platform_game_controls_flurry),
				game.getPlatform()));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
}
