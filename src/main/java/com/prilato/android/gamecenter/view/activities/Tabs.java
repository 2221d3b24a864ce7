/*
 * Hosts the app's three-tab screen, where each tab's content is a separate group activity
 * (TabGroup1, TabGroup2, TabGroup3) and each indicator is an inflated custom view with an icon,
 * background and label. A tab selected by the user through the change listener, or from code
 * through SetCurrentTab, reaches SwitchTabs, which repaints all three indicators so only the
 * selected one is highlighted. Intents delivered to the running activity go through onNewIntent,
 * which can open a game search in the first group, a queue screen in the third group, or a game
 * detail screen in whichever group is selected, through the static tabGroup fields of those
 * classes.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.entities.Game;

import java.util.ArrayList;

public class Tabs extends TabActivity {
	private Intent queryIntent;
	private boolean isSearch;
	TabHost tabHost;
	private View tabGames;
	private ImageView tabGamesImage;
	private View tabGamesView;
	private TextView tabGamesText;
	private View tabNews;
	private ImageView tabNewsImage;
	private View tabNewsView;
	private TextView tabNewsText;
	private View tabPrilaTo;
	private ImageView tabPrilaToImage;
	private View tabPrilaToView;
	private TextView tabPrilaToText;
	/**
	 * Set in onCreate to the instance being created, so other code can reach the live tab screen;
	 * it holds whichever instance was created last.
	 */
	public static Tabs tabs;
	private String classIntent = "";
	private static final int FACEBOOK_LOGIN_RESULT = 1;
	/**
	 * A result code that makes onActivityResult ignore the result, whatever the request code.
	 */
	private static final int BACK_CANCELLED = 10;
	private ArrayList<Game> games = null;
	private static final int FACEBOOK_MESSAGE_PUBLISHED = 2;
	/**
	 * The last addedGameId that opened a queue screen; -1 matches no id, so the first nonzero id
	 * always opens one.
	 */
	private int priorAddedGameId = -1;
	private static final int TWITTER_LOGIN_RESULT = 3;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabs);
		tabs = this;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tabGames = inflater.inflate(R.layout.tabgames, null);
		tabGamesView = tabGames.findViewById(R.id.tabGamesView);
		// Only the games indicator gets its highlighted look here, matching SwitchTabs case 0; the
		// other two get only a gray label and keep their layout's image and background until the
		// first switch.
		tabGamesView.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.tabbackhi));
		tabGamesImage = (ImageView) tabGames.findViewById(R.id.tabGamesImage);
		tabGamesImage.setImageDrawable(getResources().getDrawable(
				R.drawable.games_on));
		tabGamesText = (TextView) tabGames.findViewById(R.id.tabGamesText);
		tabGamesText.setTextColor(Color.WHITE);
		tabNews = inflater.inflate(R.layout.tabnews, null);
		tabNewsImage = (ImageView) tabNews.findViewById(R.id.tabNewsImage);
		tabNewsView = tabNews.findViewById(R.id.tabNewsView);
		tabNewsText = (TextView) tabNews.findViewById(R.id.tabNewsText);
		tabNewsText.setTextColor(Color.GRAY);
		tabPrilaTo = inflater.inflate(R.layout.tabgamefly, null);
		tabPrilaToImage = (ImageView) tabPrilaTo
				.findViewById(R.id.tabPrilaToImage);
		tabPrilaToView = tabPrilaTo.findViewById(R.id.tabPrilaToView);
		tabPrilaToText = (TextView) tabPrilaTo.findViewById(R.id.tabPrilaToText);
		tabPrilaToText.setTextColor(Color.GRAY);
		tabHost = getTabHost();
		Intent home = new Intent(this, TabGroup1.class);
		// Extras that launched this activity are handed on to the first tab's group.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			home.putExtras(extras);

		// Tags must be "0", "1" and "2" in the order tabs are added, because the listener parses
		// each tag as the tab index.
		tabHost.addTab(tabHost.newTabSpec("0").setIndicator(tabGames)
				.setContent(home));
		tabHost.addTab(tabHost
				.newTabSpec("1")
				.setIndicator(tabNews)
				.setContent(
						new Intent(this, TabGroup2.class)));
		tabHost.addTab(tabHost.newTabSpec("2").setIndicator(tabPrilaTo)
				.setContent(new Intent(this, TabGroup3.class)));
		// Turns the tag back into an index and restyles the indicators; a non-numeric tag would
		// throw NumberFormatException here.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				tabHost.setCurrentTab(Integer.parseInt(tabId));
				SwitchTabs(Tabs.this, Integer.parseInt(tabId));
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Code-driven counterpart of the listener: selects the tab by index and repaints the
	 * indicators.
	 */
	public void SetCurrentTab(int tabType) {
		tabHost.setCurrentTab(tabType);
		SwitchTabs(this, tabType);
	}

	/**
	 * Each case sets all three indicators, so the result does not depend on the previous state; an
	 * index other than 0 to 2 leaves every indicator unchanged.
	 */
	public void SwitchTabs(Context context, int tabType) {
		switch (tabType) {
		case 0:
			tabGamesImage.setImageDrawable(context.getResources().getDrawable(
					R.drawable.games_on));
			tabGamesView.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.tabbackhi));
			tabGamesText.setTextColor(Color.WHITE);
			tabNewsImage.setImageDrawable(context.getResources().getDrawable(
					R.drawable.news_off));
			tabNewsView.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.tabbacku));
			tabNewsText.setTextColor(Color.GRAY);
			tabPrilaToImage.setImageDrawable(context.getResources().getDrawable(
					R.drawable.q_off));
			tabPrilaToView.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.tabbacku));
			tabPrilaToText.setTextColor(Color.GRAY);
			break;
		case 1:
			tabGamesImage.setImageDrawable(context.getResources().getDrawable(
					R.drawable.games_off));
			tabGamesView.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.tabbacku));
			tabGamesText.setTextColor(Color.GRAY);
			tabNewsImage.setImageDrawable(context.getResources().getDrawable(
					R.drawable.news_on));
			tabNewsView.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.tabbackhi));
			tabNewsText.setTextColor(Color.WHITE);
			tabPrilaToImage.setImageDrawable(context.getResources().getDrawable(
					R.drawable.q_off));
			tabPrilaToView.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.tabbacku));
			tabPrilaToText.setTextColor(Color.GRAY);
			break;
		case 2:
			tabGamesImage.setImageDrawable(context.getResources().getDrawable(
					R.drawable.games_off));
			tabGamesView.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.tabbacku));
			tabGamesText.setTextColor(Color.GRAY);
			tabNewsImage.setImageDrawable(context.getResources().getDrawable(
					R.drawable.news_off));
			tabNewsView.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.tabbacku));
			tabNewsText.setTextColor(Color.GRAY);
			tabPrilaToImage.setImageDrawable(context.getResources().getDrawable(
					R.drawable.q_on));
			tabPrilaToView.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.tabbackhi));
			tabPrilaToText.setTextColor(Color.WHITE);
			break;
		}
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		String intentName = null;
		Bundle extras = newIntent.getExtras();
		// Search branch: only runs when the extras carry keyWords, and uses searchName as the id
		// of the activity in the first group.
		if (extras != null && extras.containsKey("keyWords")) {
			String intentKeyWords = null;
			intentKeyWords = extras.getString("keyWords");
			// A search with a searchName already known to the first group's activity manager is
			// not started again and the tab is not switched.
			if (TabGroup1.tabGroup1.getLocalActivityManager().getActivity(
					extras.getString("searchName")) == null) {
				Intent searchIntent = new Intent(this, SearchGames.class);
				Bundle searchExtras = new Bundle();
				searchExtras.putString("keyWords", intentKeyWords);
				searchIntent.putExtras(searchExtras);
				String randomIntentName = extras.getString("searchName");
				View curView = TabGroup1.tabGroup1.getLocalActivityManager()
						.startActivity(randomIntentName, searchIntent)
						.getDecorView();
				TabGroup1.tabGroup1.replaceView(curView, randomIntentName);
				SetCurrentTab(0);
			}

		}
		// Defaults apply when a key is absent: 0 means no game was added and -1 is passed on as
		// the error code.
		int addedGameId = 0;
		int errorCodeId = -1;
		if (extras != null) {

			if (extras.containsKey("addedGameId"))
				addedGameId = extras.getInt("addedGameId");
			if (extras.containsKey("errorCodeId"))
				errorCodeId = extras.getInt("errorCodeId");

			// Skips a repeat of the same id, so ids 5 then 5 open one queue screen, while 5, 7, 5
			// open three.
			if (addedGameId != 0 && addedGameId != priorAddedGameId) {
				Intent queueIntent = new Intent(this, QueueActivity.class);
				Bundle queueExtras = new Bundle();
				queueExtras.putInt("addedGameId", addedGameId);
				queueExtras.putInt("errorCodeId", errorCodeId);
				queueIntent.putExtras(queueExtras);
				// A random suffix gives each start its own id, for example "Search" plus
				// "417.38..." from a random value of 0.41738, so earlier queue screens are not
				// reused. The tab is selected first: that creates its group if it was never opened.
				SetCurrentTab(2);
				View curView = TabGroup3.tabGroup3
						.getLocalActivityManager()
						.startActivity(
								"Search"
										+ Double.toString(Math.random() * 1000),
								queueIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView();
				TabGroup3.tabGroup3.replaceView(curView);
				priorAddedGameId = addedGameId;
			}

		}
		Uri data = newIntent.getData();
		// Detail branch: any data URI starting with GAMEDETAIlCALLBACKURL opens the detail screen,
		// with the whole new intent passed as the activity's intent.
		if (data != null && (data.toString().startsWith(GAMEDETAIlCALLBACKURL))) {
			// A random suffix makes each id distinct, for example a random value of 0.25 gives
			// "GameDetail250.0".
			intentName = "GameDetail"
					+ Double.toString(Math.random() * 1000);
			// The detail screen goes into the group of the selected tab, found by checking each
			// indicator view's selected state in order; if none is selected nothing is started.
			if (this.getTabWidget().getChildTabViewAt(0).isSelected()) {
				View curView = TabGroup1.tabGroup1.getLocalActivityManager()
						.startActivity(intentName, newIntent).getDecorView();
				TabGroup1.tabGroup1.replaceView(curView, intentName);

			} else if (this.getTabWidget().getChildTabViewAt(1).isSelected()) {
				View curView = TabGroup2.tabGroup2
						.getLocalActivityManager()
						.startActivity(intentName,
								newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView();
				// Tab groups 2 and 3 call back() before showing the detail view when it shows more
				// than its first screen (back() on that one closes the group); the first tab group
				// only replaces its view.
				if (TabGroup2.tabGroup2.getHistoryCount() > 1)
					TabGroup2.tabGroup2.back();
				TabGroup2.tabGroup2.replaceView(curView, intentName);

			} else if (this.getTabWidget().getChildTabViewAt(2).isSelected()) {
				View curView = TabGroup3.tabGroup3
						.getLocalActivityManager()
						.startActivity(intentName,
								newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView();
				if (TabGroup3.tabGroup3.getHistoryCount() > 1)
					TabGroup3.tabGroup3.back();
				TabGroup3.tabGroup3.replaceView(curView, intentName);

			}
			if (data != null && (data.toString().startsWith(TWITTERCALLBACKURL)))
				startActivity(newIntent);

		}

	}

	/**
	 * Overrides key handling for the whole tab screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// The back key is consumed here
			return true;
		} else {

			// You have to call super otherwise the other buttons won't work
			return super.onKeyDown(keyCode, event);
		}

	}

	public void onDestroy() {
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Only the Facebook login request has an effect: it sends a broadcast with the
		// FaceBookLogin action so registered receivers can react; the Twitter request and other
		// codes do nothing.
		if (resultCode != BACK_CANCELLED) {
			switch (requestCode) {
			case FACEBOOK_LOGIN_RESULT:
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.prilato.android.gamecenter.intent.action.FaceBookLogin");
				sendBroadcast(broadcastIntent);
				break;
			case TWITTER_LOGIN_RESULT:
				break;
			}

		}

	}

	/**
	 * URI prefixes compared against the start of the new intent's data string; the comparison is
	 * case sensitive.
	 */
	private static String GAMEDETAIlCALLBACKURL = "GameCenter://details";
	private static String TWITTERCALLBACKURL = "GameCenter://settings";
}
