/*
 * Shows a game's unlockables as a vertical list of inflated rows, one title-and-description row
 * per parsed entry. onCreate reads the Game parcel from the intent, builds the filter map from its
 * product id and parses the feed directly, so gameCheats is filled before the row loop runs. A
 * broadcast receiver registered at the end of onCreate and released in onDestroy rebuilds the
 * shared header whenever the custom action arrives. onResume records this class as the top
 * game-module activity in the application context, and onStart reports the page view to both
 * analytics services using the game's platform.
 */
package com.prilato.android.gamecenter.view.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.BaseParserFactory;
import com.prilato.android.gamecenter.model.FilterMaps;
import com.prilato.android.gamecenter.model.GameCheatUnlockableParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.ResourceUtility;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.GameCheatUnlockable;

import java.util.ArrayList;
import java.util.Hashtable;

public class GameCheatsUnlockablesActivity extends BaseActivity {

	/**
	 * Set only by loadFeed; stays null if parsing throws, in which case onCreate adds no rows and
	 * the page shows just the header and title.
	 */
	private ArrayList<GameCheatUnlockable> gameCheats;
	private LayoutInflater mInflater;
	private Hashtable<String, String> filters;
	private Game game;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.gamecheats);

		game = (Game) getIntent().getExtras().getParcelable("game");
		String gameId = Integer.toString(game.getProductId());

		filters = FilterMaps.GetCheatUnlockablesMap(gameId);
		// Must come after filters is assigned, because loadFeed hands filters to the parser
		// factory; the parse runs inside onCreate itself, unlike the description page, which goes
		// through LoadFeedTask.
		loadFeed(ParserType.CHEATUNLOCKABLES);

		mInflater = LayoutInflater.from(this);
		ResourceUtility.BuildCommonHeader(this, mInflater, game);

		LinearLayout pageContainer;
		pageContainer = (LinearLayout) findViewById(R.id.pageContainer);

		TextView header = (TextView) findViewById(R.id.cheattitle);
		header.setText("Unlockables");
		// Create a new row to be added.
		if (gameCheats != null) {
			for (GameCheatUnlockable unlock : gameCheats) {

				// Inflated with a null parent, so the row gets its layout params only when addView
				// attaches it to pageContainer.
				LinearLayout unlockRow = (LinearLayout) mInflater.inflate(
						R.layout.gamecheatunlockablerow, null);
				// Given the full list and the current entry together with the row; the flag is
				// true for every row built here.
				ResourceUtility
						.SetRoundedCorners(gameCheats, unlock, unlockRow, true);
				TextView unlockHeader = (TextView) unlockRow
						.findViewById(R.id.header);
				unlockHeader.setText(unlock.getTitle());

				TextView unlockDescription = (TextView) unlockRow
						.findViewById(R.id.description);
				unlockDescription.setText(unlock.getDescription());

				pageContainer.addView(unlockRow);

			}
		}

		// Registered after the header is first built so later broadcasts of this action redraw it;
		// it is paired with the unregister in onDestroy.
		registerReceiver(onLoggedInStatusChanged, new IntentFilter(
				"com.prilato.android.gamecenter.intent.action.ARRG"));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the receiver registered in onCreate so the system stops delivering broadcasts
		// to this destroyed activity.
		unregisterReceiver(onLoggedInStatusChanged);
	}

	BroadcastReceiver onLoggedInStatusChanged = new BroadcastReceiver() {

		public static final String CUSTOM_INTENT = "com.prilato.android.gamecenter.intent.action.ARRG";

		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent filter already admits only this action, so the check repeats it; the
			// header is rebuilt with the inflater and game set in onCreate.
			if (intent.getAction().equals(CUSTOM_INTENT)) {
				ResourceUtility.BuildCommonHeader(
						GameCheatsUnlockablesActivity.this, mInflater, game);
			}

		}

	};

	@Override
	public void onResume() {
		super.onResume();
		GCApplicationContext context = (GCApplicationContext) getApplicationContext();
		// Each game-module activity stores its own class here on resume, so the application
		// context holds whichever one was resumed last.
		context.setTopGameModulesActivityClassInStack(GameCheatsUnlockablesActivity.class);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Google Analytics
		tracker.trackPageView(String.format(
				getString(R.string.platform_game_unlockables_google),
				game.getPlatform(), Integer.toString(game.getProductId())));

		// Flurry Analytics
		FlurryAgent.onEvent(String.format(
				getString(R.string.platform_game_unlockables_flurry),
				game.getPlatform()));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The factory result is cast to GameCheatUnlockableParser, so parserType must map to that
	 * class; a failed cast or parse is caught, leaving gameCheats unchanged.
	 */
	private void loadFeed(ParserType parserType) {
		try {

			GameCheatUnlockableParser parser = (GameCheatUnlockableParser) BaseParserFactory
					.getParser(this, parserType, filters);

			gameCheats = parser.parse();
		} catch (Throwable t) {

		}

	}

}
