/*
 * Shows the game list for the platform picked in a bottom navigation bar whose order comes from a
 * comma-separated preference string. Picking a platform either shows that platform's cached games
 * or starts a background parse whose result is cached per platform and shown only if that platform
 * is still selected. GameAdapter binds each row and asks the activity for missing thumbnails.
 * Finished thumbnails come back through onLoadPhoto, which finds the matching row by comparing
 * ViewHolder tags. Broadcast receivers react to login changes, platform reordering and a ready
 * signal, and scrolling switches a category header between three labels.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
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
import com.prilato.android.gamecenter.model.GameCenterParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.UserTask;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.GameTileImage;
import com.prilato.android.gamecenter.model.entities.LoadGameTileImageTask;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Class: GameList
 * 
 * Purpose: Lists the games for the selected platform and builds the platform navigation.
 */
public class GameList extends ListActivity implements LoadGameTileImageTask.LoadsPhoto, AbsListView.OnScrollListener {
	private static final String PREFS_PLATFORMSGAMES = "platforms"; // for storing platforms
	private static final String PREFS_NAME = "GameCenterPreferencesFile";
	private static final String PREFS_GF_EMAIL = "gfemail";
	private static final String PREFS_GF_SESSION_KEY = "gfsessionkey";
	private static final String PREFS_GF_AUTHENTICATED_KEY = "gfauthenticatedkey";
	/**
	 * Fallback used by BuildNav and onCreate when the platforms preference is absent; items are
	 * split on commas and each becomes a navigation tag.
	 */
	private static final String defaultPlatformList = "X360,PS3,Wii,DS,PS2,PSP,XBOX,GC,GBA"; // default platform order
	private ProgressDialog dialog;
	GCApplicationContext appContext; // application context 
	
	/**
	 * Query filters for the next load; SelectNav replaces this map before loadGames, and
	 * LoadGamesTask takes its own copy.
	 */
	private Hashtable<String, String> filters;
	static DisplayMetrics metrics;

	private ArrayList<Game> games = null;
	private ArrayList<View> navItems;
	private SharedPreferences settings;

	private TextView mDialogText;

	
	private Hashtable<String, LinearLayout> scrollViewCache;
	private LayoutInflater mInflater; // for inflating nav items
	private String platform;
	private boolean loaded;
	private ScrollView scrollView;
  
	 private LoadGamesTask loadGamesTask = null;
	 private View navAll;
	  

	 /**
	  * Games keyed by navigation tag ("ALL" or a platform); a hit lets SelectNav redisplay without
	  * parsing again.
	  */
	 private Hashtable<String, ArrayList<Game>> gamesCache;
	 
	// track whether user is logged in or not
	private static boolean loggedIn = false;
	private String storedPlatforms; // platforms already known
	private String retrievedPlatforms; // platforms currently in preferences file

	private Calendar calendar;
	private SimpleDateFormat dateFormat;
	/**
	 * Midnight of the current day in milliseconds, compared against parsed release dates in
	 * GameAdapter.getView.
	 */
	private static long todaysDate;
	 
	private static final int DIALOG_CONNECTION_ERROR = 0;
	private static final int PROGRESS_LOADINGGAMES = 1;
	
		  
	/**
	 * Pending thumbnail tasks keyed by product id, so a product being fetched is not requested
	 * twice; onLoadPhoto removes the entry.
	 */
	private HashMap<String, LoadGameTileImageTask> loadGameTileImageTasks = new HashMap<String, LoadGameTileImageTask>();

	/**
	 * Passes the message's object, as a String, to onTimeout.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			onTimeout((String) msg.obj);
		}
	};
        
        GoogleAnalyticsTracker tracker;
        private boolean mShowing;
        private boolean mReady;

		private WindowManager mWindowManager;  
        

		private RemoveWindow mRemoveWindow = new RemoveWindow();
		Handler mHandler = new Handler();
		private char mPrevLetter = (char) 0;
		/**
		 * Category id of the first visible row at the previous scroll event; 0 means no category
		 * is known yet, so no header animation runs.
		 */
		private int mPrevCategoryId = 0;
		boolean mostPopular = false;
		boolean newReleases = false;
		boolean comingSoon = false;

		
		/* (non-Javadoc)
		 * @see android.app.Activity#onCreate(android.os.Bundle)
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Registers the process id, starts analytics, reads today's date and login state,
			// builds the navigation and selects "ALL", then registers the three receivers that
			// onDestroy unregisters.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);
			// register this process id with the application context
		    int myProcessId = android.os.Process.myPid();
		    appContext = (GCApplicationContext)getApplicationContext();
		    appContext.setPreviousTab("tabGames");
		    ArrayList<Integer> GCPids = appContext.getGCPids();
		    GCPids.add(myProcessId);
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start(getString(R.string.google_analytics_code), this); 
	        metrics =new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	        calendar = Calendar.getInstance();
	        dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	        // Formatting and parsing again with "MM/dd/yyyy" drops the time of day, so a game
	        // released today parses to the same value and counts as released.
	        todaysDate = Date.parse(dateFormat.format(calendar.getTime()));
	        
			((ImageView) findViewById(R.id.searchbutton)).setVisibility(View.VISIBLE);
			filters = new Hashtable<String, String>();
			gamesCache = new Hashtable<String, ArrayList<Game>>();
			mInflater = LayoutInflater.from(this);
			scrollView = (ScrollView) findViewById(R.id.ScrollView01);
			scrollViewCache = new Hashtable<String, LinearLayout>();

			// get the extras from the bundle
			// if no games passed from intent, set loaded to false; else set to true, and set platform
			// to all
			Bundle extras = getIntent().getExtras();
			// With no extras, getParcelableArrayList throws and loaded stays false; games passed
			// in are cached under "ALL" so the SelectNav call below shows them without a load.
			try {
				games = extras.getParcelableArrayList("games");
				if (games != null) {
					loaded = true;
					platform = "ALL";
					gamesCache.put(platform, games);
				}
			} catch (NullPointerException e) {
				loaded = false;
			}
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
			String auth_key=prefs.getString(PREFS_GF_AUTHENTICATED_KEY, "");
			String session_key=prefs.getString(PREFS_GF_SESSION_KEY, "");;
			// Logged in only when both the authenticated key and the session key are stored and
			// non-empty.
			if (!auth_key.equals("") && !session_key.equals(""))
				loggedIn= true;
			else
				loggedIn= false;
			
			// build the bottom navigation
			BuildNav();
			
			
			navAll = ((LinearLayout) findViewById(R.id.navContainer)).findViewWithTag("ALL");
			// Either shows cached "ALL" games or starts the first background load, depending on
			// what the intent supplied.
			SelectNav(navAll);

			getListView().setOnScrollListener(this); 
			
			mDialogText = (TextView) findViewById(R.id.header);
			// mReady becomes true only when this posted runnable runs after the current message,
			// so onScroll ignores scroll events fired before that.
			mHandler.post(new Runnable() {
				public void run() {
					mReady = true;
				}
			});
			tracker.trackPageView(String.format(getString(R.string.platform_games)	,Enums.FilterPlatform.All.name()));
			
			// BuildNav just set storedPlatforms to the preference value it read, so the navigation
			// is rebuilt here only when a second read of the preference returns a different
			// string.
			if (storedPlatforms != null) {
				retrievedPlatforms = settings.getString(PREFS_PLATFORMSGAMES, defaultPlatformList);
				if (!storedPlatforms.equals(retrievedPlatforms)) {
					BuildNav();
					navAll = ((LinearLayout) findViewById(R.id.navContainer)).findViewWithTag("ALL");
					SelectNav(navAll);
				}
			} 
			this.registerReceiver(onLoggedInStatusChanged, new IntentFilter(
					"com.prilato.android.gamecenter.intent.action.ARRG"));
			
			this.registerReceiver(onPlatformOrderChanged, new IntentFilter(
			 "com.prilato.android.gamecenter.intent.action.PlatformOrderChanged"));
			
			this.registerReceiver(makeReadyScrollListener, new IntentFilter(
			 "com.prilato.android.gamecenter.intent.action.READY"));
	    }
		
		@Override
		protected void onStop() {
			super.onStop();
		}
	    /**
	     * Function: loadGames
	     * 
	     * Purpose: Loads the list of games asynchronously
	     * 
	     */		
		public void loadGames() {
			// Each call starts a new task; it captures the platform and filters current at this
			// moment.
			loadGamesTask = (LoadGamesTask) new LoadGamesTask(this).execute();
		}
		
	    /**
	     * Function: displayGames
	     * 
	     * Purpose: Displays the list of games in a custom ArrayAdapter
	     * 
	     */	
		public void displayGames() {
			 // A new adapter is built over the current games list each time, so rows are rebound
			 // and re-read loggedIn.
			 setListAdapter(new GameAdapter(this, games));
		}
		
	    /**
	     * Function: loadPhoto
	     * 
	     * Purpose: Loads game image thumbs for the games list in the listview
	     * 
	     * @param productId <p>The product id for which you want the corresponding image</p>
	     */	
		public void loadPhoto(final String productId) {	
			// Keying by product id means rows that scroll back into view before their image
			// arrives do not start a second task.
			if (!loadGameTileImageTasks.containsKey(productId))
				loadGameTileImageTasks.put(productId,	(LoadGameTileImageTask) new LoadGameTileImageTask(this, "150x150", productId).execute(productId));
		 
		}
		
		/* 
		 * When a photo has been loaded, the ListView list is searched through for a view with 
		 * game that has the same product id of the loaded photo, and that view's image
		 * is set to the photo.
		 */	
		@Override
		public void onLoadPhoto(Drawable photo, Object tag) {			
			// The tag is the product id passed to the task, so removing it lets a later request
			// for that product start again.
			loadGameTileImageTasks.remove((String) tag);		
			// A probe holder carrying only the product id; findViewWithTag compares it to each
			// row's holder through ViewHolder.equals, so only a row currently bound to that
			// product matches.
			GameAdapter.ViewHolder holder = new GameAdapter.ViewHolder();
			holder.productId = (String)tag;
			View result = getListView().findViewWithTag(holder);

			// If the row was recycled for another game, or loading failed, nothing is set.
			if (result != null && photo != null) {
				ImageView imageView = (ImageView) result.findViewById(R.id.gameimage);	
				imageView.setImageDrawable(photo);	
			}
		}
		 
		 private class LoadGamesTask extends UserTask<Void, Void, String> {

			 public GameList context;
			 ProgressDialog mdialog;
			 // platform and filters selected when this load was started
			 private final String taskPlatform = platform;
			 private final Hashtable<String, String> taskFilters = new Hashtable<String, String>(filters);
			 // games parsed by this load, null if the load failed
			 private ArrayList<Game> loadedGames = null;
			 public LoadGamesTask(GameList context){
				 this.context = context;
			 }

			public void onScreenLoad(GameList context) {
				this.context = context;
			} 

			@Override
			protected void onPreExecute() {
			    // Built on the parent activity, as the other dialogs here are, and shown before
			    // the background work begins.
			    mdialog = new ProgressDialog(getParent());
		        mdialog.setIndeterminate(true);
		        mdialog.setCancelable(true);
		        mdialog.show();
		        if (platform.equals("ALL"))
		        	mdialog.setMessage("Loading Games");
		        else
		        	mdialog.setMessage("Loading " + platform + " Games");
			}

			/**
			 * Any failure is swallowed, so onPostExecute must check loadedGames for null.
			 */
			@Override
			protected String doInBackground(Void... params) {
				// parse the game list for the current filters
				try {
					// Uses the task's copy of the filters, not the shared map that SelectNav may
					// replace meanwhile.
					GameCenterParser parser = (GameCenterParser) BaseParserFactory.getParser(GameList.this, ParserType.GAMECENTER,
							taskFilters);
					loadedGames = (ArrayList<Game>) parser.parse(GameList.this);
				} 
				catch (Throwable t) {
				}
				return "Done";
			}

			@Override
			protected void onPostExecute(String result) {
				// The progress dialog is dismissed on both success and failure.
				mdialog.dismiss();
				if (loadedGames == null) {
					// onCreateDialog builds the connection-error alert. Its "Try Again" button
					// selects "ALL".
					showDialog(DIALOG_CONNECTION_ERROR);
					
				} else {
					// Cached under the platform selected when the load started.
					gamesCache.put(taskPlatform, loadedGames);
					// For example, if PS3 is selected and then Wii before the PS3 parse finishes,
					// the PS3 games are cached but the Wii list stays on screen.
					if (taskPlatform.equals(platform)) {
						games = loadedGames;
						context.displayGames();
					}
					// Cleared only after a successful load; a failed load leaves the field set.
					context.loadGamesTask=null;
				}
			}
		 }
		 
		

		public Context getContext() {
			return this;
		}

		public void onTimeout(String provider) {
		}
		private final class RemoveWindow implements Runnable {
			public void run() {
				removeWindow();
			}

		};

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		

				// Index of the last visible row; the header is driven by the first visible row
				// below.
				int i = firstVisibleItem + visibleItemCount - 1 ;
				
				if (mReady && this.games != null) {
					int categoryId = 0;

					try {
							// An out-of-range index or a null game is caught, leaving categoryId
							// at 0 so the header text is kept.
							categoryId = this.games.get(firstVisibleItem)
									.getCategoryId();
						

					} catch (Exception e) {

					}
					// Compares against the previous category to choose a direction: scrolling from
					// New Releases (2) back to Most Popular (1) slides the header down, going from
					// 1 to 2 slides it up.
					if (categoryId < mPrevCategoryId && mPrevCategoryId != 0) {
						mDialogText.startAnimation(AnimationUtils.loadAnimation(
								this, R.anim.header_slide_down_in));
					} else
					if (categoryId > mPrevCategoryId && mPrevCategoryId != 0) {
						mDialogText.startAnimation(AnimationUtils.loadAnimation(
								this, R.anim.header_slide_up_in));
					}

					switch (categoryId) {
					case 1: {
						mDialogText.setText("Most Popular");
						mPrevCategoryId = 1;
						break;
					}
					case 2: {
						mDialogText.setText("New Releases");
						mPrevCategoryId = 2;
						break;
					}
					case 3: {
						mDialogText.setText("Coming Soon");
						mPrevCategoryId = 3;
						break;
					}
					default: {
						break;
					}
					}

					// Any pending hide is cancelled and one is queued to run at once.
					mHandler.removeCallbacks(mRemoveWindow);
					mHandler.postDelayed(mRemoveWindow, 0);
					// Stores the raw id, so a 0 from a failed lookup also resets the animation
					// check for the next event.
					mPrevCategoryId = categoryId;
					
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			/**
			 * Hides the header only while mShowing is true, and clears the flag.
			 */
			private void removeWindow() {
				if (mShowing) {
					mShowing = false;
					mDialogText.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			protected void onPause() {
				super.onPause();
				removeWindow();
				// Scroll events are ignored until onResume or the READY broadcast sets the flag
				// again.
				mReady = false;
			}
			
			
			@Override
			protected void onDestroy() {
				super.onDestroy();
				// Pairs with the three registerReceiver calls in onCreate.
				unregisterReceiver(onLoggedInStatusChanged);
				unregisterReceiver(onPlatformOrderChanged);
				unregisterReceiver(makeReadyScrollListener);
				// Sends queued page views before the tracker is stopped.
				tracker.dispatch();
				tracker.stop();
				mReady = false;
			}
			
			
			/**
			 * Rebuilds the navigation bar from the platforms preference: clears the container,
			 * adds an "ALL" item and then one item per comma-separated entry, each tagged with its
			 * text for SelectNav and findViewWithTag.
			 */
			private void BuildNav() {
				
				navItems = new ArrayList<View>();
				settings = getSharedPreferences(PREFS_NAME,
						MODE_PRIVATE);
				retrievedPlatforms = settings.getString(PREFS_PLATFORMSGAMES, defaultPlatformList);
				
				// Remembers the string used for this build so onCreate can spot a later change.
				storedPlatforms = retrievedPlatforms;
				String[] results = retrievedPlatforms.split(",");

				LinearLayout navContainer = (LinearLayout) findViewById(R.id.navContainer);
				// first, delete anything in the container
				navContainer.removeAllViews();

				// set up the first nav item, 'All'
				LinearLayout navAllItem = (LinearLayout) mInflater.inflate(R.layout.navitem, null);
				navAllItem.setTag("ALL");
				TextView navAllText = (TextView) navAllItem.findViewById(R.id.navText);
				navAllText.setText("ALL");
				// navItems gets every item in the same order as the container, so SelectNav can
				// clear all pills.
				navContainer.addView(navAllItem);
				navItems.add(navAllItem);
				
				// get the density as xdpi for this phone
				int density = (int) metrics.xdpi;

				LinearLayout navItem;		
				// for each of the strings in results, we will put them in a linearlayout with the tag as the string
				for(String plat : results) {
					navItem = (LinearLayout) mInflater.inflate(R.layout.navitem, null);
					navItem.setTag(plat);
					TextView navTitle = (TextView) navItem.findViewById(R.id.navText);
					navTitle.setText(plat);

					// build the navItem and then add to the nav bar
					
					navContainer.addView(navItem);
					// add to the list of nav items
					navItems.add(navItem);
					
				}	
			}
		 
		    @Override
		    public void onConfigurationChanged(Configuration newConfig) {
		        super.onConfigurationChanged(newConfig);	      

		    }

			/**
			 * Click handler for navigation items; the clicked view's tag decides the platform.
			 */
			public void navAllClickHandler(View target) throws InterruptedException {
				SelectNav(target);
			}
			
			/**
			 * Clears the pill from every item, marks the target, takes its tag as the platform,
			 * then either shows cached games or builds the filters and starts a load; each
			 * selection is logged to both analytics services.
			 */
			private void SelectNav(View target) {
				// unselect all nav items
				for(View view : navItems) {
					UnselectNavItems(view);
				}
				
				// select this view so that it has the pill
				SelectNavItem(target);

				// set the current platform
				platform = target.getTag().toString();

				// set up the filters for the xml string
				if (!gamesCache.containsKey(platform)) {
					filters.clear();
					String withDetails = Enums.FilterDetail.Full.name();
					String withStatistic = Enums.FilterStatistic.Ratings.name();
					String filterCategory = Enums.FilterCategory.All.name();
					String withMedia = Enums.FilterMedia.Images.name();
					String pageSize = "";
					String pageNumber = "";
					String forGameIds = "None";
					// Requests full details, rating statistics, images and every category for the
					// selected platform, with empty paging values and no game id restriction.
					filters = FilterMaps.GetGamesMap(filterCategory, platform, withDetails,
							withStatistic, withMedia, pageSize, pageNumber,
							forGameIds);
					loadGames();
				}else{
					
					games = gamesCache.get(platform);
					displayGames();
				}
				// Logged on cache hits too, so each selection is counted even without a network
				// load.
				tracker.trackPageView(String.format(getString(R.string.platform_games)	,platform));	
				FlurryAgent.onEvent(String.format(getString(R.string.platform_games)	,platform));	
			}
			
			/**
			 * Hides both pill halves and clears the text background to show an item as unselected.
			 */
			private void UnselectNavItems(View target) {
				ImageView navPillLeft = (ImageView) target.findViewById(R.id.navPillLeft);
				navPillLeft.setVisibility(View.INVISIBLE);

				ImageView navPillRight = (ImageView) target.findViewById(R.id.navPillRight);
				navPillRight.setVisibility(View.INVISIBLE);

				TextView navText = (TextView) target.findViewById(R.id.navText);
					navText.setBackgroundColor(Color.TRANSPARENT);
			}
			
			/**
			 * Shows both pill halves and puts the middle pill image behind the text, the reverse
			 * of UnselectNavItems.
			 */
			private void SelectNavItem(View target) {
				ImageView navPillLeft = (ImageView) target.findViewById(R.id.navPillLeft);
				navPillLeft.setVisibility(View.VISIBLE);

				ImageView navPillRight = (ImageView) target.findViewById(R.id.navPillRight);
				navPillRight.setVisibility(View.VISIBLE);

				TextView navText = (TextView) target.findViewById(R.id.navText);
					navText.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.pill_btn_middle));
			}
			
			public void SearchClick_Handler(View target) {
				// Starts search through the parent activity, as the search key does in onKeyDown.
				this.getParent().startSearch(null, false, null, false);
			}

			@Override
			protected Dialog onCreateDialog(int id) {
				// showDialog calls this once per id and then reuses the returned dialog.
				Dialog created = null;
				// DIALOG_CONNECTION_ERROR (0) builds the connection-error alert with a retry button;
				// PROGRESS_LOADINGGAMES (1) builds an indeterminate, cancelable progress dialog.
				switch(id) {
				case DIALOG_CONNECTION_ERROR:
					created = new AlertDialog.Builder(getParent())
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("GameCenter had trouble connecting to the internet.")
					.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Retrying always goes back to "ALL", which starts a new load if "ALL"
							// is not cached.
							SelectNav(navAll);
						}
						})
					.create();
					break;
				case PROGRESS_LOADINGGAMES:
					dialog = new ProgressDialog(this);
					dialog.setIndeterminate(true);
					dialog.setCancelable(true);
					created = dialog;
					break;
				}
				return created;
			}
			
			BroadcastReceiver makeReadyScrollListener = new BroadcastReceiver() {
				public static final String CUSTOM_INTENT = "com.prilato.android.gamecenter.intent.action.READY";
				@Override
				public void onReceive(Context context, Intent intent) {
					// Lets onScroll update the header again after onPause cleared the flag.
					mReady = true;
					

				}

			};
			
			BroadcastReceiver onLoggedInStatusChanged = new BroadcastReceiver() {
				public static final String CUSTOM_INTENT = "com.prilato.android.gamecenter.intent.action.ARRG";
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(
							"com.prilato.android.gamecenter.intent.action.ARRG")) {
						
						// A missing extra counts as logged out.
						loggedIn = intent.getBooleanExtra("LoggedIn", false);
			 
						// redisplay the games so the availability line follows the login state (none when the load failed)
						if (games != null)
							displayGames();

					}

				}

			};
			
			
			
			@Override
			public void onResume() {
				super.onResume(); 
				// Lets scroll events drive the header again after onPause.
				mReady = true;
				GCApplicationContext appContext = (GCApplicationContext)getApplicationContext();
				// Records this class as the top activity of the game tab.
				appContext.setTopGameModulesActivityClassInStack(GameList.class);
			}
			
			BroadcastReceiver onPlatformOrderChanged = new BroadcastReceiver() {
				public static final String CUSTOM_INTENT = "com.prilato.android.gamecenter.intent.action.PlatformOrderChanged";
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(
							"com.prilato.android.gamecenter.intent.action.PlatformOrderChanged")) {
						
						// Rebuilds the bar, then reselects the current platform if it is still
						// listed, otherwise "ALL"; with a cached list this redisplays without a
						// new load.
						BuildNav();
						LinearLayout navContainer = (LinearLayout) findViewById(R.id.navContainer);
						View viewPlatform = navContainer.findViewWithTag(platform);
						if (viewPlatform == null) {
							viewPlatform = navContainer.findViewWithTag("ALL");
						}
						
						SelectNav(viewPlatform);

					}

				}

			};
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				
				// Consumed here so the search opens through the parent activity.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					this.getParent().startSearch(null, false, null, false); 
					return true;
				}

				// Opens settings but does not return, so the key still reaches super.onKeyDown.
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					Intent intent = new Intent(this,  SettingsActivity.class); 
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(intent);
				}

				// Back is always consumed; the confirmation dialog decides whether the app closes.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
			    	new AlertDialog.Builder(getParent())
			    		.setTitle("Exit App?")
			    		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    				// Finishes this activity, then asks ActivityManager to restart
			    				// this app's own package.
			    				finish();
			    				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			    				am.restartPackage("com.prilato.android.gamecenter");
			    		    }
			    		})
			    		.setNegativeButton("No", null)
			    		.show();
					return true;
				}
				
				return super.onKeyDown(keyCode, event);
			}

			/*
			 * Builds a rowgame.xml row for each game. Rows are reused through a ViewHolder tag,
			 * box art is loaded from the cache or requested asynchronously, and clicking a row
			 * opens the game's detail view.
			 */	
			static class GameAdapter extends ArrayAdapter<Game> {
			    LayoutInflater mInflater; // inflater to inflate layout
			    GameList context; // the gamelist context
			    /**
			     * Resource id 0 is passed because getView always inflates rowgame itself.
			     */
			    public GameAdapter(GameList context, ArrayList<Game> games) {
			        super(context, 0, games);
			        
			        this.context = context;
			        mInflater =  LayoutInflater.from(context);
			    }
			    
			    /**
			     * Caches a row's views and the product id currently bound to it; the id also lets
			     * onLoadPhoto find the row.
			     */
			    static class ViewHolder {
			    	ImageView imageView;
			    	WebView webView;
			    	TextView gameTitle;
			    	ImageView imageTV;
			    	TextView details;
			    	TextView category;
			    	String productId;
			    	      
			    	public boolean equals(Object holder) {
						ViewHolder other = (ViewHolder) holder;
						// Equality rests on the product id only, so a probe holder with just an id
						// matches the row showing that product.
						return other != null && other instanceof ViewHolder && productId.equals(other.productId);
					}
			    	
			    }
			    
			    @Override
			    public boolean areAllItemsEnabled()
			    {
			        return true;
			    }

			    @Override
			    public int getViewTypeCount()
			    {
			        return 1; 
			    }
			    		    
			    public View getView(int position, View convertView, ViewGroup parent) {
			        View v;
			        ViewHolder holder;
			        
			        // A recycled row keeps its holder, so views are looked up once per row.
			        if (convertView == null) {
			            v = mInflater.inflate(R.layout.rowgame, null); 

			            holder = new ViewHolder();  
			            holder.imageView = (ImageView)v.findViewById(R.id.gameimage);
			            holder.imageTV = (ImageView)v.findViewById(R.id.tvicon);
			            holder.webView = (WebView)v.findViewById(R.id.gamewebimage);
			            holder.gameTitle = (TextView)v.findViewById(R.id.gametitle);
			            holder.details = (TextView)v.findViewById(R.id.details);
			            holder.category=(TextView)v.findViewById(R.id.divider); 
			            
			            // add to the view 
			            v.setTag(holder);
			        } else {
			            v = convertView; 
			            holder = (ViewHolder)v.getTag();
			        }

			        final Game game = getItem(position);
			        // Set on every bind, since recycled rows change products and onLoadPhoto
			        // matches on this value.
			        holder.productId = Integer.toString(game.getProductId());
			        
			        // The divider shows only on the first game of a category; the first rows of
			        // categories 2 and 3 get their labels here.
			        if (!game.getIsFirstOfCategory()) {
			        	holder.category.setVisibility(View.GONE);
			        } else if (game.getCategoryId() == 2){
			        	holder.category.setText("New Releases");
			        	holder.category.setVisibility(View.VISIBLE);
			        } else if (game.getCategoryId() == 3) {
			        	holder.category.setText("Coming Soon");
			        	holder.category.setVisibility(View.VISIBLE);
			        }

			         	 
			        // set up the game title
			        holder.gameTitle.setText(game.getTitle()); 
			        // set up the video icon				
			        if (game.getHasNoVideo()) holder.imageTV.setVisibility(View.GONE);
			        else holder.imageTV.setVisibility(View.VISIBLE);

					long releaseDate = 0;
					try {
						// An unparseable date is caught and leaves releaseDate at 0.
						releaseDate = Date.parse(game.getReleaseDate());

					} catch (Exception e) {

					}

			        // "TBD" fails to parse and would leave 0, which is not above today, so it is
			        // excluded by name. Example: "01/15/2010" with a later today shows "PS3
			        // \nReleased: 01/15/2010", then a rating line if the rating is above 0 and an
			        // availability line when logged in.
			        if(!"TBD".equals(game.getReleaseDate()) && releaseDate <= todaysDate) {
					holder.details.setText(game.getPlatform() + " \n" + "Released: " + game.getReleaseDate());
			        	
			        	if (game.getRating() > 0) holder.details.setText(holder.details.getText() + " \n" + "User Rating: " +  Float.toString(game.getRating()));
			        	if (loggedIn) holder.details.setText(holder.details.getText() + " \n" + "Availability: " + game.getAvailability());
			        	else holder.details.setText(holder.details.getText());
			        	holder.details.setFocusable(false);
			        	holder.details.setFocusable(false);
			        } else {
			        	// Future or TBD games show "Releases:" with the date and no rating or
			        	// availability.
			        	holder.details.setText(game.getPlatform() + " \n" + "Releases: " + game.getReleaseDate() + " \n");
			        }
			            			        
			        v.setOnClickListener(new View.OnClickListener() {
			        	
				        public void onClick(View view) {
				        	Intent gameDetail = new Intent(context, GameDetailActivity.class);
				        	Bundle bundleGameDetail = new Bundle();
				        	// The random suffix gives each tap a different activity id, so the
				        	// local activity manager starts a fresh detail activity each time.
				        	String random=Double.toString(Math.random() * 1000);
				        	bundleGameDetail.putParcelable("game", game);
				        	bundleGameDetail.putString("classIntent", "gameDetail");
				        	gameDetail.putExtras(bundleGameDetail);
				        	// Starts the detail activity inside the game tab group and swaps its
				        	// window in place of the current view.
				        	View gameDetailView = TabGroup1.tabGroup1.getLocalActivityManager().startActivity("GameDetail" + Integer.toString(game.getProductId()) + random, gameDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
				        	TabGroup1.tabGroup1.replaceView(gameDetailView, "GameDetail" + Integer.toString(game.getProductId()) + random);
				        }
			        });
		            
		            // Uses a cached thumbnail when one is available; otherwise null leads to the
		            // placeholder and a load request.
		            BitmapDrawable photo = GameTileImage.quickGetImage("150x150", Integer.toString(game.getProductId()), context);

		            if (photo != null) {
		            	holder.imageView.setBackgroundResource(R.drawable.boxart);
		            	holder.imageView.setImageDrawable(photo);
		            	
		            } else {
		            	// show the placeholder until the photo is loaded
		            	holder.imageView.setBackgroundResource(R.drawable.boxart); 
		            	holder.imageView.setImageResource(R.drawable.boxart);
		                // The result arrives in onLoadPhoto, which replaces this placeholder if
		                // the row still shows the same product.
		                context.loadPhoto(Integer.toString(game.getProductId()));
		            }
		            return v;
			    }
			}  

			/**
			 * Groups the game list, pending thumbnail tasks and the game load task in one object.
			 */
			static class GameListHolder {
				ArrayList<Game> games;
				HashMap<String, LoadGameTileImageTask> loadGameTileImageTasks;
				LoadGamesTask loadGamesTask;
			}
}
