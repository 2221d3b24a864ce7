/*
 * Shows a game's text description under the common header. onCreate reads the Game parcel, builds
 * the header, stores the filter map and starts LoadFeedTask, whose doInBackground parses the feed
 * into the description field and whose onPostExecute calls RenderDetails to place that text in the
 * view. A receiver registered in onCreate and removed in onDestroy rebuilds the header on the
 * custom action; onResume records this class in the application context and onStart reports
 * analytics.
 */
package com.prilato.android.gamecenter.view.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.BaseParserFactory;
import com.prilato.android.gamecenter.model.FilterMaps;
import com.prilato.android.gamecenter.model.GameDescriptionParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.ResourceUtility;
import com.prilato.android.gamecenter.model.UserTask;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;

import java.util.Hashtable;

public class GameDescriptionActivity extends BaseActivity {

	private LayoutInflater mInflater;
	private Hashtable<String, String> filters;
	/**
	 * Written by LoadFeedTask and read by RenderDetails; stays null if parsing throws, which
	 * leaves the description view empty.
	 */
	private String description;
	private Game game;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.gamedescription);

		game = (Game) getIntent().getExtras().getParcelable("game");
		mInflater = LayoutInflater.from(this);
		ResourceUtility.BuildCommonHeader(this, mInflater, game);

		String gameId = Integer.toString(game.getProductId());

		// Must be set before the task starts, because doInBackground passes filters to the parser
		// factory.
		this.filters = FilterMaps.GetGameDescriptionMap(gameId);

		// Started after the header is built, so the header is already shown while the description
		// feed loads.
		new LoadFeedTask().execute();

		registerReceiver(onLoggedInStatusChanged, new IntentFilter(
				"com.prilato.android.gamecenter.intent.action.ARRG"));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the receiver registered in onCreate, matching that single registration.
		unregisterReceiver(onLoggedInStatusChanged);
	}

	BroadcastReceiver onLoggedInStatusChanged = new BroadcastReceiver() {

		public static final String CUSTOM_INTENT = "com.prilato.android.gamecenter.intent.action.ARRG";

		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds the header with the inflater and game kept from onCreate whenever the
			// custom action is received.
			if (intent.getAction().equals(CUSTOM_INTENT)) {
				ResourceUtility.BuildCommonHeader(
						GameDescriptionActivity.this, mInflater, game);
			}

		}

	};

	@Override
	public void onResume() {
		super.onResume();
		GCApplicationContext context = (GCApplicationContext) getApplicationContext();
		// Stores this class as the most recently resumed game-module activity in the shared
		// application context.
		context.setTopGameModulesActivityClassInStack(GameDescriptionActivity.class);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Google Analytics
		tracker.trackPageView(String.format(
				getString(R.string.platform_game_description_google),
				game.getPlatform(), Integer.toString(game.getProductId())));

		// Flurry Analytics
		FlurryAgent.onEvent(String.format(
				getString(R.string.platform_game_description_flurry),
				game.getPlatform()));
	}

	/**
	 * Called only from onPostExecute; if the layout has no description view it sets nothing.
	 */
	private void RenderDetails() {
		mInflater = LayoutInflater.from(this);

		TextView textDescription= (TextView)findViewById(R.id.description);
		if (textDescription != null){
			textDescription.setText(description);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private class LoadFeedTask extends UserTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Void... params) {
			// Any error is caught, so the task still returns "Done" and onPostExecute renders
			// whatever description holds, possibly null.
			try {

				GameDescriptionParser parser = (GameDescriptionParser) BaseParserFactory
						.getParser(GameDescriptionActivity.this,
								ParserType.GAMEDESCRIPTION, filters);
				description = parser.parse();

			} catch (Throwable t) {

			}

			return "Done";
		}

		@Override
		protected void onPostExecute(String result) {
			// The only caller of RenderDetails, so the description text appears once the task
			// finishes.
			RenderDetails();
		}
	}

}
