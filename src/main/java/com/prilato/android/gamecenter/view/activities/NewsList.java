/*
 * Shows game news articles in tabs: an ALL tab plus one tab per platform listed in shared
 * preferences. Selecting a tab either shows the articles cached for it or starts
 * LoadNewsArticlesTask. That task parses articles off the main thread with that platform's filters
 * and, on success, caches them and shows them through NewsAdapter if the tab is still selected.
 * The static newsArticles and platform hold the current selection, and the adapter's click
 * listeners read them to open NewsArticleActivity with the whole list and the row's position. Row
 * images come from a tile cache or from LoadNewsTileImageTask, whose callback finds the attached
 * row by article id, and scrolling updates a date header from the first visible article.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.BaseParserFactory;
import com.prilato.android.gamecenter.model.Enums;
import com.prilato.android.gamecenter.model.FilterMaps;
import com.prilato.android.gamecenter.model.NewsArticlesParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.UserTask;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.LoadNewsTileImageTask;
import com.prilato.android.gamecenter.model.entities.NewsArticle;
import com.prilato.android.gamecenter.model.entities.NewsTileImage;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Implements LoadPhoto so tile image tasks can report back through onLoadPhoto, and
 * OnScrollListener so onScroll can keep the date header in step with the list.
 */
public class NewsList extends ListActivity implements
		LoadNewsTileImageTask.LoadPhoto, AbsListView.OnScrollListener {
	private View navAll;
	private ArrayList<View> navItems;
	private LayoutInflater mInflater;

	/**
	 * The list currently shown. It is static so the static NewsAdapter and its click listeners can
	 * read it, and it is replaced on each successful load or cache hit.
	 */
	static ArrayList<NewsArticle> newsArticles = null;
	private ProgressDialog dialog;
	private LinearLayout list;
	private ScrollView scrollView;
	private Hashtable<String, LinearLayout> scrollViewCache;
	/**
	 * Keyed by a tab's platform tag. A platform present here is shown again without a network
	 * load.
	 */
	private Hashtable<String, ArrayList<NewsArticle>> articlesCache;
	/**
	 * Query filters for the next load. LoadNewsArticlesTask copies them when it is constructed, so
	 * replacing them later does not affect a running load.
	 */
	private Hashtable<String, String> filters;
	private SharedPreferences settings;
	public static final String PREFS_NAME = "GameCenterPreferencesFile";

	private WindowManager mWindowManager;
	private TextView mDialogText;
	private boolean mShowing;
	/**
	 * Gates onScroll. It is false from onPause until onResume, and until the Runnable posted at
	 * the end of onCreate has run.
	 */
	private boolean mReady;

	private RemoveWindow mRemoveWindow = new RemoveWindow();
	Handler mHandler = new Handler();

	// id of the alert dialog shown when the connection fails
	private static final int DIALOG_CONNECTION_ERROR = 0;
	// id of the progress dialog shown while loading news
	private static final int PROGRESS_LOADINGNEWS = 1;
	// preferences key of the string of the platforms (i.e. PC,360,PS3, etc), used to remember the previous selection
	public static final String PREFS_PLATFORMSNEWS = "platformsNews";
	// placeholder for the string of the platforms (i.e. PC,360,PS3, etc)
	private String retrievedPlatforms;
	// default platforms (i.e. PC,360,PS3, etc)
	private static final String defaultPlatformList = "PC,X360,PS3,Wii,DS,PS2,PSP";
	// placeholder for the retrieved platforms (i.e. PC,360,PS3, etc)
	private String storedPlatforms;
	// used for google analytics event tracking
	GoogleAnalyticsTracker tracker;
	// used to access the metrics
	static DisplayMetrics metrics;
	// holds the string of the current platform (i.e. ALL, PC, PS3, X360, etc)
	static String platform;

	@Override
	public void onCreate(Bundle icicle) {
		// Order matters: BuildNav must fill the nav container and navItems before the ALL tab is
		// looked up, and SelectNav sets platform and filters, which the load task snapshots.
		super.onCreate(icicle);
		setContentView(R.layout.news);
		navAll = findViewById(R.id.NavAll);

		android.os.Process.myPid();

		GCApplicationContext applicationContext = (GCApplicationContext) getApplicationContext();

		// Starts Google Analytics Tracker
		tracker = GoogleAnalyticsTracker.getInstance();
		// The tracker is started here only when getInstance returned one; onStart starts it again
		// if sending a page view throws.
		if (tracker != null) {
			tracker.start(getString(R.string.google_analytics_code), this);
		}
		navItems = new ArrayList<View>();
		navItems.add(navAll);

		filters = new Hashtable<String, String>();
		articlesCache = new Hashtable<String, ArrayList<NewsArticle>>();

		mInflater = LayoutInflater.from(this);

		list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);

		scrollView = (ScrollView) findViewById(R.id.ScrollView01);
		scrollViewCache = new Hashtable<String, LinearLayout>();

		//Creates the NAV bar
		BuildNav();
		
		//Selects NAV ALL
		navAll = ((LinearLayout) findViewById(R.id.navContainer))
		.findViewWithTag("ALL");
		SelectNav(navAll);

		//Sets the On Scroll Listener
		getListView().setOnScrollListener(this);
		
		//Builds the header
		LayoutInflater systemService = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDialogText = (TextView) findViewById(R.id.header);

		// SelectNav above starts a load when ALL is not yet cached. When it stored a task, this
		// branch only rebinds that task to this activity instead of starting a second load.
		if (loadNewsArticlesTask == null) {
			loadNewsArticles();
		} else {
			loadNewsArticlesTask.onScreenLoad(this);
		}

		// Posting defers mReady until the main looper reaches this Runnable, which is after
		// onCreate has returned.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mReady = true;
			}
		});

	}

	// Creates the NAV bar
	private void BuildNav() {
		// Get current platforms from stored prefs
		navItems = new ArrayList<View>();
		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		retrievedPlatforms = settings.getString(PREFS_PLATFORMSNEWS, defaultPlatformList);
		// Remembered so onResume can tell when the saved platform list has changed and rebuild the
		// tabs.
		storedPlatforms = retrievedPlatforms;

		// Example: with no saved value, the default list gives eight tabs, ALL followed by PC,
		// X360, PS3, Wii, DS, PS2 and PSP, each tagged with its own text.
		String[] results = retrievedPlatforms.split(",");

		// Initialize the ordered list
		LinearLayout navContainer = (LinearLayout) findViewById(R.id.navContainer);

		// Remove everything first
		navContainer.removeAllViews();

		// Add the All Tab
		LinearLayout t = (LinearLayout) mInflater.inflate(R.layout.navitem, null);
		// The tag is the platform key that SelectNav uses for the cache and the filters, and
		// callers find the ALL tab by this tag after each rebuild.
		t.setTag("ALL");
		TextView navTitle = (TextView) t.findViewById(R.id.navText);
		navTitle.setText("ALL");
		navContainer.addView(t);

		// navItems is recreated at the top of this method, so it holds only the current tabs,
		// which SelectNav unselects.
		navItems.add(t);

		// Loop through string and build tabs
		for (String plat : results) {
			t = (LinearLayout) mInflater.inflate(R.layout.navitem, null);
			t.setTag(plat);
			navTitle = (TextView) t.findViewById(R.id.navText);
			navTitle.setText(plat);
			navContainer.addView(t);
			navItems.add(t);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Selects whatever view it receives, so the tag of v decides the platform.
	 */
	public void navAllClickHandler(View v) {
		SelectNav(v);
	}

	// Selects a nav item and shows its articles
	private void SelectNav(View v) {
		// Every tab is cleared first so that only v is highlighted afterwards.
		for (View item : navItems) {
			UnselectNavItems(item);
		}

		SelectNavItems(v);

		// platform is static and is read later by the load task, the adapter's click listeners and
		// onStart.
		platform = v.getTag().toString();

		// Check to see if we have this in cache
		if (!articlesCache.containsKey(platform)) {
			filters.clear();
			String detailLevel, mediaType, pageSize, pageNumber;

			detailLevel = Enums.FilterDetail.Full.name();
			mediaType = Enums.FilterMedia.None.name();
			pageSize = "75";
			pageNumber = "1";
			
			filters = FilterMaps.GetNewsArticlesMap(platform, detailLevel, mediaType, pageSize, pageNumber);			
			loadNewsArticles();
		}
		else {
			newsArticles = articlesCache.get(platform);
			displayNewsArticles();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_analytics_code));

		tracker = GoogleAnalyticsTracker.getInstance();
		try {
			// The page view name is the platform_news string formatted with the current platform.
			// If the call throws, the tracker is started and the page view is sent again, and a
			// second failure propagates out of onStart.
			tracker.trackPageView(String.format(
					getString(R.string.platform_news), platform));
		} catch (Exception e) {
			// if the tracker wasn't initialized properly in the the onCreate
			// method then initialize it here
			tracker.start(getString(R.string.google_analytics_code), this);
			tracker.trackPageView(String.format(
					getString(R.string.platform_news), platform));
		}
		FlurryAgent.onEvent(String.format(getString(R.string.platform_news), platform));
	}

	// Builds the list for a particular platform
	private void MakeList(String platform, Hashtable<String, String> filters) {
		// Builds the rows straight into the scroll view rather than through the list adapter,
		// caching newsArticles and the built layout under platform. A date header is inserted
		// whenever an article's date differs from the previous row's, so dates A, A, B give header
		// A, row, row, header B, row.
		LinearLayout myList = new LinearLayout(this);
		myList.setOrientation(LinearLayout.VERTICAL);

		scrollView.removeAllViews();
		scrollView.addView(myList);

		if (articlesCache != null) {
			articlesCache.put(platform, newsArticles);

			String date = "";

			for (NewsArticle article : newsArticles) {
				View v = new View(this);

				v.setId(article.getArticleId());

				v = mInflater.inflate(R.layout.rowarticle, null);

				v.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent newsArticleDetail = new Intent(
								NewsList.this,
								NewsArticleActivity.class);

						Bundle bundleArticleDetail = new Bundle();

						NewsArticle descArticle = newsArticles.get(v
								.getId());
						int position = v.getId();
						bundleArticleDetail.putParcelable("newsArticle",
								descArticle);
						bundleArticleDetail.putInt("position", position);
						bundleArticleDetail.putParcelableArrayList(
								"newsArticles", newsArticles);
						bundleArticleDetail.putString("platform", NewsList.platform);
						bundleArticleDetail.putString("classIntent",
								"newsArticle");
						newsArticleDetail.putExtras(bundleArticleDetail);

						startActivity(newsArticleDetail);
					}

				});

				// The row id becomes the article's index in newsArticles, which the click listener
				// uses to fetch the article. indexOf returns the first equal entry, so duplicate
				// articles open the first copy.
				v.setId(newsArticles.indexOf(article));

				WebView webImageView = (WebView) v
						.findViewById(R.id.articlewebimage);
				webImageView.setBackgroundColor(0);
				webImageView.setClickable(false);
				TextView articleTitle = (TextView) v
						.findViewById(R.id.articletitle);
				TextView articleSummary = (TextView) v
						.findViewById(R.id.articlesummary);

				String imagepath = article.getImageUrl();

				// loadData treats the data as URL-encoded, so %25 becomes a literal percent sign
				// in the CSS width.
				String data = "<style type='text/css'> body, html{margin:0} .resize {width:100%25;height:auto;} </style><div><center><img class='resize' src='"
						+ encodeAttribute(imagepath) + "' ></center></div>";
				webImageView.loadData(data, "text/html", Xml.Encoding.US_ASCII.name());

				articleTitle.setText(article.getTitle());
				articleSummary.setText(article.getBodyContent());

				if (article.getTitle().equals(
						"Weekend Confirmed Episode 1"))
					;

				if (!date.equals(article.getDate())) {
					LinearLayout header = (LinearLayout) mInflater.inflate(
							R.layout.header, null);
					TextView headerText = (TextView) header
							.findViewById(R.id.header);
					headerText.setText(article.getDate());

					myList.addView(header);

					date = article.getDate();
				}

				myList.addView(v);

			}

			// Resets the scroll so a newly chosen platform starts at its top.
			scrollView.scrollTo(0, 0);

			scrollViewCache.put(platform, myList);
		} else {
			showDialog(DIALOG_CONNECTION_ERROR);
		}
	}

	// Encodes a value for use inside an HTML attribute passed to WebView.loadData
	private static String encodeAttribute(String value) {
		if (value == null) {
			return "";
		}
		// Order matters. htmlEncode runs first, and then every "#" is escaped, including any
		// produced by the encoding, so loadData does not cut the data at a fragment mark. For
		// example, "a&b#c" becomes "a&amp;b%23c".
		return TextUtils.htmlEncode(value).replace("#", "%23");
	}

	// Unselects a nav item
	private void UnselectNavItems(View item) {
		// Hides both pills and clears the text background; SelectNavItems reverses exactly these
		// three changes.
		ImageView navPill = (ImageView) item.findViewById(R.id.navPillLeft);
		navPill.setVisibility(ImageView.INVISIBLE);

		navPill = (ImageView) item.findViewById(R.id.navPillRight);
		navPill.setVisibility(ImageView.INVISIBLE);

		TextView text = ((TextView) item.findViewById(R.id.navText));
		text.setBackgroundColor(0);
	}

	// Selects a nav item
	private void SelectNavItems(View item) {
		ImageView navPill = (ImageView) item.findViewById(R.id.navPillLeft);
		navPill.setVisibility(ImageView.VISIBLE);

		navPill = (ImageView) item.findViewById(R.id.navPillRight);
		navPill.setVisibility(ImageView.VISIBLE);

		TextView text = ((TextView) item.findViewById(R.id.navText));
		text.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.pill_btn_middle));
	}

	// Creates the connection error and loading dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are built on getParent(), so this activity relies on being embedded in a parent
		// activity. An unknown id returns null.
		Dialog created = null;
		switch (id) {
		case DIALOG_CONNECTION_ERROR:
			created = new AlertDialog.Builder(getParent())
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("GameCenter had trouble connecting to the internet.")
					.setPositiveButton("Try Again",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									// Try Again always goes through the ALL tab, whichever tab
									// failed, and reloads only if ALL is not yet cached.
									SelectNav(navAll);
								}
							}).create();

			break;

		case PROGRESS_LOADINGNEWS:
			dialog = new ProgressDialog(getParent());
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			created = dialog;

			break;
		}

		return created;
	}

	@Override
	public void onResume() {
		super.onResume();
		mReady = true;

		// Re-Load preferences
		if (storedPlatforms != null) {
			// storedPlatforms is null only before BuildNav has run. The tabs are rebuilt and ALL
			// is reselected only when the saved list differs, and BuildNav then updates
			// storedPlatforms for the next comparison.
			retrievedPlatforms = settings.getString(PREFS_PLATFORMSNEWS,
					defaultPlatformList);
			if (!storedPlatforms.equals(retrievedPlatforms)) {
				BuildNav();
				navAll = ((LinearLayout) findViewById(R.id.navContainer))
				.findViewWithTag("ALL");
				SelectNav(navAll);
			}
		}

		GCApplicationContext appContext = (GCApplicationContext) getApplicationContext();
		appContext.setTopNewsModulesActivityClassInStack(NewsList.class);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			getParent().startSearch(null, false, null, false);
			return true;
		}
		// Menu opens SettingsActivity but does not return, so the event also reaches the
		// superclass through the final else.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Intent newIntent = new Intent(this, SettingsActivity.class);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(newIntent);
		}

		// Back is consumed, so the default back handling is skipped; Tabs.tabs is switched to
		// index 0 instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Tabs.tabs.SetCurrentTab(0);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);

		}
	}

	private void LoadFeed() {
		// Has the same effect as displayNewsArticles: a new adapter over the static newsArticles.
		NewsAdapter adapter = new NewsAdapter(this, newsArticles);

		setListAdapter(adapter);
	}
	
	/**
	 * The header shows the date of the first visible article and slides in only when that date
	 * changes. mPrevDate starts as the text Today, so a first article with exactly that date text
	 * does not animate.
	 */
	public void onScroll(final AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {

		int lastInScreen = firstVisibleItem + visibleItemCount - 1;

		if (mReady) {
			// Skips scroll events before any articles exist or past the end of the current list.
			if (newsArticles != null && firstVisibleItem < newsArticles.size()) {
				String articleDate = newsArticles.get(firstVisibleItem)
						.getDate();

				mDialogText.setText(articleDate);

				if (!articleDate.equals(mPrevDate)) {
					mDialogText.startAnimation(AnimationUtils.loadAnimation(
							this, R.anim.header_slide_down_in));
				}

				mPrevDate = articleDate;

				// Removing before posting keeps at most one pending RemoveWindow; with zero delay
				// it runs on the next pass of the main looper.
				mHandler.removeCallbacks(mRemoveWindow);
				mHandler.postDelayed(mRemoveWindow, 0);
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private void removeWindow() {
		// Hides the header only while mShowing is set, and clears the flag so repeated calls do
		// nothing.
		if (mShowing) {
			mShowing = false;
			mDialogText.setVisibility(View.INVISIBLE);
		}
	}

	private final class RemoveWindow implements Runnable {
		public void run() {
			removeWindow();

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused, the header is hidden and scroll handling stops; onResume sets mReady
		// again.
		removeWindow();
		mReady = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sends any tracking events still queued before the activity goes away.
		tracker.dispatch();
		mReady = false;
	}

	/**
	 * Date of the first visible article at the last onScroll, used to detect a date change.
	 */
	private String mPrevDate = "Today";
	// Adapter for the news article list
		static class NewsAdapter extends ArrayAdapter<NewsArticle> {
			/**
			 * Being static, the adapter reads the outer static newsArticles and platform directly
			 * and reaches the activity only through mContext.
			 */
			LayoutInflater mInflater;
			NewsList mContext;

			public NewsAdapter(NewsList context, ArrayList<NewsArticle> items) {
				super(context, 0, items);
				mContext = context;
				mInflater = LayoutInflater.from(context);			
			}

			public boolean areAllItemsEnabled() {
				return true;
			}
			
			public int getViewTypeCount() {
				return 1;
			}
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {	
				View v;
				final ViewHolder holder;
			
				// Rows are recycled: a new row gets a ViewHolder stored as its tag, a reused row
				// keeps its holder, and every field is rebound below so no stale content shows.
				if (convertView == null) {
					v = mInflater.inflate(R.layout.rownewsarticle, null);				
					
					holder = new ViewHolder();
					
					holder.imageView = (ImageView) v.findViewById(R.id.articleimage);						
					holder.articleTitle = (TextView) v.findViewById(R.id.articletitle);
					holder.articleSummary = (TextView) v.findViewById(R.id.articlesummary);
					holder.dateHeader = (TextView) v.findViewById(R.id.divider);
					
					v.setTag(holder);
					
				} else {
					v = convertView;
					holder = (ViewHolder) v.getTag();					
					
				}
									
				NewsArticle article = getItem(position);
				
				// onLoadPhoto matches on this id to find the row once the image arrives.
				holder.articleId = Integer.toString(article.getArticleId());
				
				holder.articleTitle.setText(article.getTitle());
				holder.articleSummary.setText(article.getBodyContent());

				// The date header appears only on the first article of each date, so the list
				// reads as date-grouped sections.
				if (article.getIsFirstOfDate() == false) {
					holder.dateHeader.setVisibility(View.GONE);
				} else if (article.getIsFirstOfDate() == true) {
					holder.dateHeader.setText(article.getDate());
					holder.dateHeader.setVisibility(View.VISIBLE);
				}

				v.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Intent newsArticleDetail = new Intent(
								mContext,
								NewsArticleActivity.class);

						Bundle bundleArticleDetail = new Bundle();
						
						// position is captured at each bind and indexes the static newsArticles,
						// which displayNewsArticles also hands to this adapter, so both refer to
						// the same list.
						NewsArticle descArticle = newsArticles.get(position);
						bundleArticleDetail.putParcelable("newsArticle", descArticle);
						bundleArticleDetail.putInt("position", position);
						bundleArticleDetail.putParcelableArrayList("newsArticles", newsArticles);
						bundleArticleDetail.putString("platform", platform);
						bundleArticleDetail.putString("classIntent", "newsArticle");
						newsArticleDetail.putExtras(bundleArticleDetail);

						mContext.startActivity(newsArticleDetail);
					}
					
				});
				
				// A cached tile is shown at once. Otherwise the boxart placeholder is shown and a
				// download is requested, and loadPhoto starts at most one download per article id
				// at a time.
				BitmapDrawable photo = NewsTileImage.quickGetImage(article.getImageUrl(), Integer.toString(article.getArticleId()), mContext);
				
				if (photo != null) {
					holder.imageView.setImageDrawable(photo);
				} else {
					holder.imageView.setImageResource(R.drawable.boxart);
					mContext.loadPhoto(Integer.toString(article.getArticleId()), article.getImageUrl());
				}
								
				return v;
			}
						
			static class ViewHolder {
				ImageView imageView;			
				String articleId;
				TextView articleTitle;
				TextView articleSummary;
				TextView dateHeader;	
				
				/**
				 * Equality by articleId lets onLoadPhoto find a row through findViewWithTag with a
				 * fresh holder, because that search compares tags with equals.
				 */
				public boolean equals(Object o) {	
					final ViewHolder holder = (ViewHolder) o;
					return holder != null && o instanceof ViewHolder && articleId.equals(holder.articleId);
				}
			}
			
		}
	

	// Shows the current articles in the list
	public void displayNewsArticles() {
		// A new adapter is set each time, so the list is rebuilt from the current newsArticles.
		setListAdapter(new NewsAdapter(this, newsArticles));
	}

	// ** Loading News Articles section **
	private LoadNewsArticlesTask loadNewsArticlesTask = null;

	// Starts the task that loads the articles from the API
	public void loadNewsArticles() {
		// The task is kept so onCreate can rebind it and onPostExecute can clear it after a
		// success.
		loadNewsArticlesTask = (LoadNewsArticlesTask) new LoadNewsArticlesTask(this).execute();
	}

	/**
	 * Runs one article load off the main thread for the platform and filters in effect when it was
	 * constructed.
	 */
	private class LoadNewsArticlesTask extends
			UserTask<Void, Void, String> {

		public NewsList context;
		ProgressDialog mdialog;
		// platform and filters selected when this load was started
		private final String taskPlatform = platform;
		/**
		 * Field initializers run when the task is created. Copying the table means a later
		 * SelectNav that replaces filters cannot change this load's query.
		 */
		private final Hashtable<String, String> taskFilters = new Hashtable<String, String>(filters);
		// articles parsed by this load, null if the load failed
		private ArrayList<NewsArticle> articles = null;

		public LoadNewsArticlesTask(NewsList context) {
			this.context = context;
		}

		public void onScreenLoad(NewsList context) {
			// Points the task at another NewsList so that its results are displayed there.
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			mdialog = new ProgressDialog(NewsList.this.getParent());
			mdialog.setIndeterminate(true);
			mdialog.setCancelable(true);
			mdialog.show();
			// Example: for PS3 the message reads Loading PS3 News.
			if (platform.equals("ALL")) {
				mdialog.setMessage("Loading News");
			} else {
				mdialog.setMessage("Loading " + platform + " News");
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// Any Throwable leaves articles null, which onPostExecute reports as a connection
			// error. The returned string is not read there.
			try {
				NewsArticlesParser newsArticlesParser = (NewsArticlesParser) BaseParserFactory
						.getParser(NewsList.this,
								ParserType.NEWS,
								taskFilters);
				// The parsed articles are kept by this task until onPostExecute.
				articles = (ArrayList<NewsArticle>) newsArticlesParser
						.parse();
				mdialog.dismiss();
			} catch (Throwable th) {
				mdialog.dismiss();
			}
			return "Done";
		}

		@Override
		protected void onPostExecute(String result) {
			if (articles == null) {
				showDialog(DIALOG_CONNECTION_ERROR);
			} else {
				// The result is cached under the platform selected when the load started. Later
				// selections of that tab then skip the network.
				articlesCache.put(taskPlatform, articles);
				// A load that finishes after the user has picked another tab is cached but not
				// shown. Example: start ALL, switch to PC before it ends, and ALL is cached while
				// the PC list stays on screen.
				if (taskPlatform.equals(platform)) {
					newsArticles = articles;
					context.displayNewsArticles();
				}
				context.loadNewsArticlesTask = null;
			}
		}

	}
	
	public void onTimeout(String articleId) {
		
		
	}
	
	/*****************************************START ASYNC IMAGE LOADING *********************************************/
	
	private HashMap<String, LoadNewsTileImageTask> loadNewsTileImageTasks = new HashMap<String, LoadNewsTileImageTask> ();

	/**
	 * Messages sent to this handler carry an article id in obj, which is passed on to onTimeout.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onTimeout((String) msg.obj);
		}
	};
	
	// Loading News Tile Images section
	
	public void loadPhoto(String articleId, String imagePath) {
		// The map holds one running task per article id, so rows bound again while scrolling do
		// not start duplicate downloads; onLoadPhoto removes the entry when the task reports back.
		if (!loadNewsTileImageTasks.containsKey(articleId)) {
			LoadNewsTileImageTask task = (LoadNewsTileImageTask) new LoadNewsTileImageTask(this, imagePath, articleId).execute(articleId);
			loadNewsTileImageTasks.put(articleId, task);
		}
	}

	public void onLoadPhoto(Drawable photo, Object articleId) {
		// The entry is removed first so the image can be requested again later. The photo is
		// applied only if a row for that article is still attached; otherwise it is dropped here
		// and a later bind looks it up again through NewsTileImage.
		loadNewsTileImageTasks.remove((String) articleId);
		
		NewsAdapter.ViewHolder holder = new NewsAdapter.ViewHolder();
		holder.articleId = (String) articleId;

		final View view = getListView().findViewWithTag(holder);
				
		if (view != null && photo != null) {
			ImageView articleImage = (ImageView) view.findViewById(R.id.articleimage);
			articleImage.setImageDrawable(photo);
		}
	}

	/*****************************************END ASYNC IMAGE LOADING *********************************************/

	@Override
	public Context getContext() {	
		// Returns the activity itself as the Context required by the LoadPhoto callback interface.
		return this;
	}

}
