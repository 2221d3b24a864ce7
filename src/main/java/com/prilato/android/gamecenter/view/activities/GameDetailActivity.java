/*
 * Shows one game's detail page. It starts from the partial Game in the "game" extra and replaces
 * it with the fully parsed Game once LoadGameTask succeeds. onCreate starts the load and registers
 * a receiver, which rebuilds the header only after loaded is set. displayGame fills in the header,
 * a shortened description, the rating line, the images and trailer buttons, and one tappable row
 * per available sub-page. Each row hands the current game to the screen it opens.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.BaseParserFactory;
import com.prilato.android.gamecenter.model.Enums;
import com.prilato.android.gamecenter.model.FilterMaps;
import com.prilato.android.gamecenter.model.GameDetailParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.ResourceUtility;
import com.prilato.android.gamecenter.model.UserTask;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.Review;

import java.util.Hashtable;

/**
 * A game's page: the common header (with the rent / in-queue / at-home button), the start of the
 * description, and the ways on to the game's description, specifications, controls, reviews,
 * cheats, images, trailer and similar games. The game comes in the extra "game" (from a list,
 * or only its product id and rating from a search); the full game is loaded with GetGame.
 */
public class GameDetailActivity extends BaseActivity {
	/**
	 * These are parallel arrays. REVIEW_TITLES[i] labels the row for reviews whose type equals
	 * REVIEW_TYPES[i], and that type is also passed on as the "reviewType" extra, so both arrays
	 * must keep the same order and length.
	 */
	private static final String[] REVIEW_TYPES = { "MostHelpful", "Recent", "Critic" };
	private static final String[] REVIEW_TITLES = { "Most Helpful Reviews", "Recent Reviews", "Critic Reviews" };

	/**
	 * Holds the partial game from the intent until a load succeeds, then the parsed one. Click
	 * handlers read this field at click time, so they pass whichever game is current.
	 */
	Game game;
	private boolean loaded = false;
	private LayoutInflater mInflater;
	private ProgressDialog mDialog;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.gamedetail);
		mInflater = LayoutInflater.from(this);
		game = (Game) getIntent().getExtras().getParcelable("game");

		new LoadGameTask().execute();

		// Paired with unregisterReceiver in onDestroy, so the receiver does not outlive the
		// activity.
		registerReceiver(onLoggedInStatusChanged,
				new IntentFilter("com.prilato.android.gamecenter.intent.action.ARRG"));
	}

	// rebuilds the header when the user logs in or the queue changes
	BroadcastReceiver onLoggedInStatusChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (loaded)
				ResourceUtility.BuildCommonHeader(GameDetailActivity.this, mInflater, game);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(onLoggedInStatusChanged);
		// The load may still be running when the activity is destroyed, so a progress dialog that
		// is still showing is dismissed here.
		if (mDialog != null)
			mDialog.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
		GCApplicationContext appContext = (GCApplicationContext) getApplicationContext();
		appContext.setTopGameModulesActivityClassInStack(GameDetailActivity.class);
		// Stores whichever game object is current at resume time. A load that finishes later
		// replaces the field without updating this until the next resume.
		appContext.setLastRequestedGame(game);
	}

	@Override
	public void onStart() {
		super.onStart();
		// This runs before the load finishes, so it reads the platform and product id from the
		// game passed in the extra.
		tracker.trackPageView(String.format(getString(R.string.platform_game_overview_google), game.getPlatform(), Integer.toString(game.getProductId())));
		FlurryAgent.onEvent(String.format(getString(R.string.platform_game_overview_flurry), game.getPlatform()));
	}

	private class LoadGameTask extends UserTask<Void, Void, Game> {
		@Override
		protected void onPreExecute() {
			// When the activity runs inside a parent activity, the dialog is attached to the
			// parent; otherwise it is attached to this activity.
			mDialog = new ProgressDialog(getParent() != null ? getParent() : GameDetailActivity.this);
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
			mDialog.setMessage("Loading Game");
			mDialog.show();
		}

		@Override
		protected Game doInBackground(Void... params) {
			// Requests the full product with reviews and images, keyed by the product id of the
			// partial game.
			Hashtable<String, String> filters = FilterMaps.GetGameMap(Integer.toString(game.getProductId()),
					Enums.ReviewCategory.True.name(), Enums.FilterDetail.Full.name(), Enums.FilterMedia.Images.name());
			GameDetailParser parser = (GameDetailParser) BaseParserFactory.getParser(GameDetailActivity.this, ParserType.GAMEDETAIL, filters);
			return parser.parse();
		}

		@Override
		protected void onPostExecute(Game result) {
			mDialog.dismiss();
			// A null result means the fetch failed. The description area shows an error, the box
			// shot is hidden and loaded stays false, so broadcasts never rebuild the header.
			if (result == null) {
				((TextView) findViewById(R.id.gamedescriptionbody)).setText("GameCenter had trouble connecting to the internet. Please try again later.");
				findViewById(R.id.gameboxshot).setVisibility(View.GONE);
				return;
			}
			// the lists' category and the search's rating stay with the game
			if (result.getRating() < 0)
				result.setRating(game.getRating());
			// The category id from the extra always overwrites whatever the parser set. For
			// example, a parsed rating of -1 is replaced by the extra's rating, while a parsed 3.5
			// is kept.
			result.setCategoryId(game.getCategoryId());
			game = result;
			// Set before displayGame, so a broadcast arriving from now on rebuilds the header from
			// the full game.
			loaded = true;
			displayGame();
		}
	}

	void displayGame() {
		ResourceUtility.BuildCommonHeader(this, mInflater, game);

		TextView description = (TextView) findViewById(R.id.gamedescriptionbody);
		String text = android.text.Html.fromHtml(game.getDescription()).toString().trim();
		// The HTML is turned into plain text and trimmed first. A 450-character result shows its
		// first 300 characters plus "...", while a 300-character result shows in full.
		description.setText(text.length() > 300 ? text.substring(0, 300) + "..." : text);

		TextView rating = (TextView) findViewById(R.id.userratingnumber);
		// A rating of 0 or below, including -1 for none, leaves the line blank.
		rating.setText(game.getRating() > 0 ? String.format("User Rating: %.1f (%d ratings)", game.getRating(), game.getTotalRating()) : "");

		Button images = (Button) findViewById(R.id.buttonImages);
		// Hidden when the game has no image list or the list is empty.
		images.setVisibility(game.getImageUrls() != null && !game.getImageUrls().isEmpty() ? View.VISIBLE : View.GONE);
		images.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(GameDetailActivity.this, GameImageViewFlipper.class);
				intent.putExtra("game", game);
				startActivity(intent);
			}
		});
		Button trailer = (Button) findViewById(R.id.buttonTrailers);
		// Shown only when the game is not flagged as having no video and also has a video URL.
		trailer.setVisibility(game.getHasNoVideo() || game.getVideoUrl() == null ? View.GONE : View.VISIBLE);
		trailer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(GameDetailActivity.this, GameVideoActivity.class);
				intent.putExtra("game", game);
				startActivity(intent);
			}
		});

		LinearLayout pageContainer = (LinearLayout) findViewById(R.id.pageContainer);
		// Cleared first, so each call to displayGame replaces the rows instead of adding a second
		// set.
		pageContainer.removeAllViews();
		addLine(pageContainer, "Description", GameDescriptionActivity.class, null);
		if (game.getHasSpecs())
			addLine(pageContainer, "Specifications", GameSpecsActivity.class, null);
		if (game.getHasControls())
			addLine(pageContainer, "Controls", GameControlsActivity.class, null);
		if (game.getHasCheats())
			addLine(pageContainer, "Cheats", GameCheatsStatisticsActivity.class, null);
		if (game.getHasRecs())
			addLine(pageContainer, "Similar Games", GameRecs.class, null);

		// one line per kind of review the game has
		LinearLayout reviewSection = (LinearLayout) findViewById(R.id.reviewsection);
		reviewSection.removeAllViews();
		// Counts the reviews of each type. For example, two "Recent" reviews and one "Critic"
		// review give the rows "Recent Reviews (2)" and "Critic Reviews (1)", with no Most Helpful
		// row.
		for (int i = 0; i < REVIEW_TYPES.length; i++) {
			int count = 0;
			for (Review review : game.getReviews()) {
				if (review.getType().equals(REVIEW_TYPES[i]))
					count++;
			}
			if (count > 0)
				addLine(reviewSection, REVIEW_TITLES[i] + " (" + count + ")", GameReviewsActivity.class, REVIEW_TYPES[i]);
		}
	}

	/**
	 * Inflates one row showing text. A click opens target with the current game, the target's
	 * simple class name as "classIntent", and reviewType when it is not null.
	 */
	private void addLine(LinearLayout container, String text, final Class<?> target, final String reviewType) {
		LinearLayout oneliner = (LinearLayout) mInflater.inflate(R.layout.oneliner, null);
		((TextView) oneliner.findViewById(R.id.header)).setText(text);
		oneliner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(GameDetailActivity.this, target);
				Bundle b = new Bundle();
				b.putParcelable("game", game);
				b.putString("classIntent", target.getSimpleName());
				if (reviewType != null)
					b.putString("reviewType", reviewType);
				intent.putExtras(b);
				// The id appends a random number to the class name, so repeated clicks on the same
				// row pass different ids.
				ResourceUtility.OpenNewActivityInCorrectTab(GameDetailActivity.this, intent,
						target.getName() + Double.toString(Math.random() * 1000));
			}
		});
		container.addView(oneliner);
	}
}
