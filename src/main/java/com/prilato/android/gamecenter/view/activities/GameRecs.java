/*
 * Shows the games recommended for one game, which arrives as the "game" parcelable in the
 * launching intent, in a list grouped by category. onCreate reads that game, reads the login keys
 * from preferences and starts a LoadGamesTask; the task parses the recommendations into the shared
 * games field, and onPostExecute either gives that list to GameAdapter or shows a retry dialog.
 * The adapter fills each row from an image lookup and asks the activity to download missing tiles;
 * onLoadPhoto finds the row again through a probe ViewHolder that compares by product id only.
 * Scrolling updates a header with the category of the first visible row, and a broadcast receiver
 * changes the static login flag and redraws the list, which adds or drops availability lines.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.TabActivity;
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
import com.prilato.android.gamecenter.model.GameRecommendationsParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.ResourceUtility;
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
 * Acts as its own tile-image callback, through LoadsPhoto, and as the list's scroll listener, so
 * image results and header updates both come back into this activity.
 */
public class GameRecs extends ListActivity implements LoadGameTileImageTask.LoadsPhoto, AbsListView.OnScrollListener {
	private static final String PREFS_NAME = "GameCenterPreferencesFile";
	private static final String PREFS_PLATFORMSGAMES = "platforms";
    private static final String PREFS_GF_SESSION_KEY = "gfsessionkey";
    private static final String PREFS_GF_AUTHENTICATED_KEY = "gfauthenticatedkey";
    
    /**
     * Fallback used when the platforms preference is missing; BuildNav splits it on commas, so
     * these nine codes give ten nav items once "All" is added.
     */
    private static final String defaultPlatformList = "X360,PS3,Wii,DS,PS2,PSP,XBOX,GC,GBA";
    
    /**
     * Static, so doInBackground reads whichever game the latest onCreate stored, and the value
     * outlives this instance.
     */
    private static Game selectedGame;
    private ArrayList<Game> games = null;
    private LoadGamesTask loadGamesTask = null;
    /**
     * Holds one running tile download per product id string; the entry is added in loadPhoto and
     * removed in onLoadPhoto, so a row drawn again during a download does not start a second one.
     */
    private HashMap<String, LoadGameTileImageTask> loadGameTileImageTasks;
    private LayoutInflater mInflater;
    private View navAll;

    static DisplayMetrics metrics;
    GoogleAnalyticsTracker tracker;
    
    boolean mostPopular = false;
    boolean newReleases = false;
    boolean comingSoon = false;
    
	/**
	 * mReady gates onScroll; it becomes true after onCreate's posted runnable and in onResume, and
	 * false in onPause and onDestroy.
	 */
	private boolean loaded, mReady, mShowing;
    
    private ArrayList<View> navItems;
    
    private Hashtable<String, String> filters;
    /**
     * Keyed by the tag of a nav item; SelectNav shows a stored list from here directly instead of
     * starting a load.
     */
    private Hashtable<String, ArrayList<Game>> gamesCache;
    private Hashtable<String, LinearLayout> scrollViewCache;
    private ScrollView scrollView;
	
    private static final int DIALOG_CONNECTION_ERROR = 0;
    private ProgressDialog dialog;
    
	private String platform;
	
	private Calendar calendar;
    private SimpleDateFormat dateFormat;
	/**
	 * Midnight of the current day in milliseconds, set in onCreate and compared with each game's
	 * release date in getView.
	 */
	private static long todaysDate;
	
    private SharedPreferences settings;
    private String retrievedPlatforms;
    private String storedPlatforms;
    
    private TextView mDialogText;
    private WindowManager mWindowManager;
    private RemoveWindow mRemoveWindow = new RemoveWindow();

    Handler mHandler = new Handler();
    
    private char mPrevLetter = Character.MIN_VALUE;
    /**
     * 0 means no category has been shown yet, so the first header update plays no slide animation.
     */
    private int mPrevCategoryId = 0;
    
    GCApplicationContext appContext;

    /**
     * Passes the message object to onTimeout as a provider string; onTimeout has an empty body, so
     * such messages have no effect.
     */
    private Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		onTimeout((String) msg.obj);
    	}
    };
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.gamerecs);
        
		// getExtras returns null when the intent has no extras, so getParcelable throws; the catch
		// swallows this, and selectedGame keeps its earlier static value.
		Bundle extras = getIntent().getExtras();
		
		try {
			selectedGame = extras.getParcelable("game");
		} catch (Exception e) {
		}
		
        int myProcessId = android.os.Process.myPid();
        appContext = (GCApplicationContext) getApplicationContext();
		appContext.setPreviousTab("tabGames");
        ArrayList<Integer> GCPids = appContext.getGCPids();
        // Adds this process id to the application-wide list held by GCApplicationContext.
        GCPids.add(myProcessId);
		
		tracker = GoogleAnalyticsTracker.getInstance();
		if (tracker != null) {
			tracker.start(getString(R.string.google_analytics_code), this);
		}
		
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
	    mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    
		calendar = Calendar.getInstance();
	    dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	    // Formatting to MM/dd/yyyy and parsing it back drops the time of day, so a launch at 14:30
	    // yields the same value as one at 00:05 on that day.
	    todaysDate = new Date().parse(dateFormat.format(calendar.getTime()));
	    
		filters = new Hashtable<String, String>();
		gamesCache = new Hashtable<String, ArrayList<Game>>();
		
		loadGameTileImageTasks = new HashMap<String, LoadGameTileImageTask>();

        mInflater = LayoutInflater.from(this);
        
        scrollView = (ScrollView)findViewById(R.id.ScrollView01);
        scrollViewCache = new Hashtable<String, LinearLayout>();
        
        getListView().setOnScrollListener(this);
        
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mDialogText = (TextView) findViewById(R.id.header);
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String auth_key = prefs.getString(PREFS_GF_AUTHENTICATED_KEY, "");
        String session_key = prefs.getString(PREFS_GF_SESSION_KEY, "");
        
        // getString returns "" for a missing key, so the user counts as logged in only when both
        // stored keys are present and non-empty.
        if (!auth_key.equals("") && !session_key.equals("")) {
        	loggedIn = true;
        } else {
        	loggedIn = false;
        }
        
        // A newly created instance still has a null task field here, so loadGames runs; the else
        // branch would rebind an existing task to this activity.
        if (loadGamesTask == null) {
        	loadGames();
        } else {
        	loadGamesTask.onScreenLoad(this);
        }
        
        
        // The runnable runs on a later pass of the main loop, so scroll callbacks that arrive
        // while onCreate is still running are ignored.
        mHandler.post(new Runnable() {
			@Override
			public void run() {
				mReady = true;
			}
        });
        
        // Listens for the login broadcast; onDestroy unregisters this same receiver, so the two
        // calls must stay paired.
        registerReceiver(onLoggedInStatusChanged, new IntentFilter("com.prilato.android.gamecenter.intent.action.ARRG"));
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void loadGames() {
        // Each call starts a new task and replaces the stored reference, so a task that is still
        // running loses its link from this field.
        loadGamesTask = (LoadGamesTask) new LoadGamesTask(this).execute();
	}
	
	public void displayGames() {
		// Builds a new adapter over the current games list each time, so a redraw after a login
		// change or a reload starts from a fresh adapter.
		setListAdapter(new GameAdapter(this, games));
	}
	
	/**
	 * The task asks for 150x150 tiles; onLoadPhoto removes the entry by its tag, so that tag must
	 * equal this productId for the entry to clear and for later requests to go through.
	 */
	public void loadPhoto(String productId) {
		if (!loadGameTileImageTasks.containsKey(productId)) {
			loadGameTileImageTasks.put(productId,
				(LoadGameTileImageTask)new LoadGameTileImageTask(this, "150x150", productId)
				.execute(productId));
		}
	}
	
    /**
     * The probe holder carries only a productId, and findViewWithTag calls equals on it against
     * each view's tag, so the row whose ViewHolder now shows this product is found; a row recycled
     * for another game does not match, and the image is not applied.
     */
    public void onLoadPhoto(Drawable photo, Object tag) {
    	loadGameTileImageTasks.remove((String)tag);
    	
    	GameAdapter.ViewHolder holder = new GameAdapter.ViewHolder();
    	holder.productId = (String)tag;
    	
    	View result = this.getListView().findViewWithTag(holder);
    	
    	if (result != null && photo != null) {
			((ImageView)result.findViewById(R.id.gameimage)).setImageDrawable(photo);
    	}
    }

	public Context getContext() {
		return this;
	}

	static class GameListHolder {
		public ArrayList<Game> games;
		public HashMap<String, LoadGameTileImageTask> loadGameTileImageTasks;
		public LoadGamesTask loadGamesTask;
	}
	  
	public void onTimeout(String provider) {
	}
	
	
	
	/**
	 * Binds Game items to R.layout.rowgame rows, using a ViewHolder both for view reuse and as the
	 * lookup key for images that arrive later.
	 */
	static class GameAdapter extends ArrayAdapter<Game> {
		GameRecs context;

        LayoutInflater	mInflater;
        
        public GameAdapter(GameRecs context, ArrayList<Game> items) {
            super(context, 0, items);
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }
        
        @Override
    	public boolean areAllItemsEnabled() {
    	    return true;
    	}

        public int getViewTypeCount() {
            return 1;
        }

        
        /**
         * Reuses convertView when one is given; productId is set again on every bind, so the tag
         * always follows the game now shown, which onLoadPhoto relies on.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final Game game;
            
            View v = convertView;

            if (v == null) {
                v = mInflater.inflate(R.layout.rowgame, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView)v.findViewById(R.id.gameimage);
                holder.imageTV = (ImageView)v.findViewById(R.id.tvicon);
                holder.webView = (WebView)v.findViewById(R.id.gamewebimage);
                holder.gameTitle = (TextView)v.findViewById(R.id.gametitle);
                holder.details = (TextView)v.findViewById(R.id.details);
                holder.category = (TextView)v.findViewById(R.id.divider);
                v.setTag(holder);
            } else {
                holder = (ViewHolder)v.getTag();
            }
            
            game = getItem(position);
            holder.productId = Integer.toString(game.getProductId());
            
            // Only the first game of a category shows the divider, and only category ids 2 and 3
            // get a divider text here.
            if (game.getIsFirstOfCategory() == false) {
            	holder.category.setVisibility(View.GONE);
            } else {
            	if (game.getCategoryId() == 2) {
                	holder.category.setText("New Releases");
                	holder.category.setVisibility(View.VISIBLE);
                } else if (game.getCategoryId() == 3) {
                	holder.category.setText("Coming Soon");
                	holder.category.setVisibility(View.VISIBLE);
                }
            }
            
            holder.gameTitle.setText(game.getTitle());

            if (game.getHasNoVideo()) {
            	holder.imageTV.setVisibility(View.GONE);
            } else {
            	holder.imageTV.setVisibility(View.VISIBLE);
            }
            
            // releaseDate stays 0 when parsing fails, as it does for "TBD", so that value is
            // checked by name below; any other text that cannot be parsed counts as already
            // released.
            long releaseDate = 0;
            
            try {
            	releaseDate = new Date().parse(game.getReleaseDate());
            } catch (Exception e) {
            	
            }
            
            // If a release date is tomorrow, its midnight is greater than todaysDate and the row
            // says "Releases:"; today's date parses equal, is not greater, and falls to
            // "Released:".
            if ("TBD".equals(game.getReleaseDate()) || releaseDate > todaysDate) {
                holder.details.setText(game.getPlatform() + " \n" + "Releases: " + game.getReleaseDate() + " \n");
            } else {
                holder.details.setText(game.getPlatform() + " \n" + "Released: " + game.getReleaseDate());
                
                // The rating line appears only for ratings above 0, and the availability line only
                // while the static loggedIn flag is true.
                if (game.getRating() > 0) {
                	holder.details.setText(holder.details.getText() + " \n" + "User Rating: " + Float.toString(game.getRating()));
                }
                
                if (loggedIn == true) {
                	holder.details.setText(holder.details.getText() + " \n" + "Availability: " + game.getAvailability());
                }
                
    			holder.details.setFocusable(false);
    			holder.details.setFocusable(false);
            }
            
            // A new listener is attached on every bind and captures the final game, so a recycled
            // row opens the game it now shows, not the one it first showed.
            v.setOnClickListener(
                new View.OnClickListener() {
                	public void onClick(View v) {
                		Intent gameDetail = new Intent(context, GameDetailActivity.class);
            			Bundle bundleGameDetail = new Bundle();
            			bundleGameDetail.putParcelable("game", game);
            			bundleGameDetail.putString("classIntent", "gameDetail");	
            			gameDetail.putExtras(bundleGameDetail);
            			
            			// The random suffix makes the third argument differ on every tap. For
            			// example, Math.random() = 0.4217 gives "...GameDetailActivity421.7".
            			String random = Double.toString(Math.random() * 1000);
            			
            			ResourceUtility.OpenNewActivityInCorrectTab(
            							context,
            							gameDetail, 
            							gameDetail.getComponent().getClassName() + random);
                	}
                }
            );

    		// A non-null drawable is shown at once; otherwise the boxart placeholder stays until
    		// onLoadPhoto replaces it for the matching row.
    		BitmapDrawable photo = GameTileImage.quickGetImage(
    				"150x150",
    				Integer.toString(game.getProductId()),
    				context
    		);
    		
    		if (photo != null) {
    			holder.imageView.setImageDrawable(photo);
    		} else {
    			holder.imageView.setImageResource(R.drawable.boxart);
    			context.loadPhoto(Integer.toString(game.getProductId()));
    		}

            return v;
        }
	
        /**
         * Stored as each row's tag; equals compares productId only, so a holder built with just an
         * id can locate the row.
         */
        static class ViewHolder {

            ImageView imageView;
            ImageView imageTV;
            WebView webView;
            TextView gameTitle;
            TextView details;
            TextView category;
            String productId;
            
            /**
             * Two holders are equal when their product ids match, whatever views they hold.
             */
            @Override
            public boolean equals(Object holder) {
            	ViewHolder other = (ViewHolder)holder;
            	
            	boolean result;
            	
            	if (other == null || !(other instanceof ViewHolder)) {
            		result = false;
            	} else {
            		result = productId.equals(other.productId);
            	}
            	
            	return result;
            }
        }
    }
	
    /**
     * Inner class, so it writes the outer activity's games field and calls showDialog on the
     * activity that created it.
     */
    private class LoadGamesTask extends UserTask<Void, Void, String> {
    	public GameRecs context;
    	ProgressDialog mdialog;
    	
    	public LoadGamesTask( GameRecs context ) {
    	      this.context = context;
    	   }

    	/**
    	 * Points later display calls at a different GameRecs instance than the one that created
    	 * the task.
    	 */
    	public void onScreenLoad(GameRecs context) {
    		this.context = context;
    	}
    	
        protected void onPreExecute() {
		}

		/**
		 * Builds the recommendation filter for selectedGame's product id with reviews, full
		 * detail, images and ratings, then parses. Any Throwable is caught and "Done" is returned
		 * in every case, so failure shows only through games staying as it was; onPostExecute
		 * checks for null.
		 */
		protected String doInBackground(Void... params) {
			String resultString;

			try {
				String hasReviews = Enums.ReviewCategory.True.name();
				String resultDetail = Enums.FilterDetail.Full.name();
				String withMedia = Enums.FilterMedia.Images.name();
				String statsType = Enums.FilterStatistic.Ratings.name();
				Hashtable<String, String> filters = FilterMaps.GetGameRecommendationsMap(
						Integer.toString(selectedGame.getProductId()),
						hasReviews,
						resultDetail,
						withMedia,
						statsType);
				
				GameRecommendationsParser parser = (GameRecommendationsParser)BaseParserFactory.getParser(GameRecs.this, ParserType.GAMERECS, filters);
				games = (ArrayList<Game>)parser.parse();
					
				resultString= "Done";
			} catch (Throwable t) {
                resultString= "Done"; 
			}
		
			return resultString;
		}

        /**
         * Dialog id DIALOG_CONNECTION_ERROR (0) builds the connection-error alert.
         * The task reference is cleared only after a successful display.
         */
        protected void onPostExecute(String result) {
        	// A failed first load leaves games null; a failed later load leaves the earlier list,
        	// which is then displayed again.
        	if (games == null) {
        		showDialog(DIALOG_CONNECTION_ERROR);
        	} else {
                context.displayGames();
                context.loadGamesTask = null;
        	}
        }
    }
    
	/**
	 * Sets the header to the category of the first visible row. A move to a lower category id
	 * slides the header down and a move to a higher one slides it up; going from 1 to 2, for
	 * example, plays header_slide_up_in.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	    int lastInScreen = firstVisibleItem + visibleItemCount - 1;
	    
	    if (mReady && games != null && firstVisibleItem < games.size())
	    {
	    	int categoryId = games.get(firstVisibleItem).getCategoryId();
	    	
	        if (categoryId < mPrevCategoryId && mPrevCategoryId != 0) {
	        	mDialogText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.header_slide_down_in));
        	} else if (categoryId > mPrevCategoryId && mPrevCategoryId != 0) {
        		mDialogText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.header_slide_up_in));
    		}
	        
	        // Ids other than 1, 2 and 3 leave the header text unchanged, but the last line of this
	        // block still records them as the previous category.
	        switch (categoryId) {
	        	case 1:
	        		mDialogText.setText("Most Popular");
	        		mPrevCategoryId = 1;
	        		break;
	        	case 2:
	        		mDialogText.setText("New Releases");
	        		mPrevCategoryId = 2;
	        		break;
	        	case 3:
	        		mDialogText.setText("Coming Soon");
	        		mPrevCategoryId = 3;
	        		break;
	        }
			// Removes any pending RemoveWindow first and posts it with no delay, so at most one is
			// queued and it runs on the next loop pass.
			mHandler.removeCallbacks(mRemoveWindow);
			mHandler.postDelayed(mRemoveWindow, 0);
			mPrevCategoryId = categoryId;
		}
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
    private final class RemoveWindow implements Runnable {
     public void run() {
          removeWindow();
     }
    }

    /**
     * Acts only while mShowing is true and clears it, so repeated calls after the first do
     * nothing.
     */
    private void removeWindow() {
     if(mShowing) {
          mShowing = false;
          mDialogText.setVisibility(View.INVISIBLE);
     }
    }
    
    @Override
    protected void onPause() {
         super.onPause();
         
         removeWindow();
         mReady = false;
    }
    
    @Override
	protected void onDestroy() {
	   // Unregisters the receiver registered in onCreate and sends any queued analytics hits.
	   super.onDestroy();
	   unregisterReceiver(onLoggedInStatusChanged);

	   tracker.dispatch();
	   
	   mReady = false;
	}
     
    /**
     * Rebuilds the nav strip from the platforms preference: an "All" item first, then one item per
     * comma-separated code, each tagged with its text, so "PS3,Wii" gives All, PS3 and Wii.
     * storedPlatforms records the list that was built so onResume can notice a change.
     */
    private void BuildNav() {
	     // Create nav items from the platforms stored in this app's preferences
 		navItems = new ArrayList<View>();
        // Settings file
		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		retrievedPlatforms = settings.getString(PREFS_PLATFORMSGAMES, defaultPlatformList);
		storedPlatforms = retrievedPlatforms;
		
		String[] results = retrievedPlatforms.split(",");
		
		LinearLayout navContainer = (LinearLayout)findViewById(R.id.navContainer);
		
		// Remove former children
		navContainer.removeAllViews();
		
		// Add everything back
		LinearLayout navAll = (LinearLayout) mInflater.inflate(R.layout.navitem, null);
		navAll.setTag("All");
		TextView navTitleAll = (TextView)navAll.findViewById(R.id.navText);
		navTitleAll.setText("All");
		navContainer.addView(navAll);
		navItems.add(navAll);
		
		int xdpi = (int)metrics.xdpi;
		
		for (String plat : results)
		{
			LinearLayout navItem = (LinearLayout) mInflater.inflate(R.layout.navitem, null);

			navItem.setTag(plat);
			
			TextView navTitle = (TextView)navItem.findViewById(R.id.navText);
			navTitle.setText(plat);

			navContainer.addView(navItem);

			navItems.add(navItem);
		}		
	}
	
	public void onConfigurationChanged(Configuration newConfig) {

         super.onConfigurationChanged(newConfig);
	}
	
	public void navAllClickHandler(View v) throws InterruptedException {
		SelectNav(v);
	}
	
	/**
	 * Clears the highlight on every nav item, highlights v and reads the platform from its tag.
	 * With no stored list for that platform it builds a games filter map, with empty page size and
	 * page number and "None" for game ids, then calls loadGames; otherwise it shows the stored
	 * list.
	 */
	private void SelectNav(View v) {
		for (View view : navItems) {
			UnselectNavItems(view);
		}
		
		SelectNavItem(v);
		
        platform = v.getTag().toString();
        
		if (!gamesCache.containsKey(platform)) {
            filters.clear();

            String resultDetail = Enums.FilterDetail.Full.name();
            String statsType = Enums.FilterStatistic.Ratings.name();
            String category = Enums.FilterCategory.All.name();
            String withMedia = Enums.FilterMedia.Images.name();
            String pageSize = "";
            String pageNumber = "";
            String forGameIds = "None";
			filters = FilterMaps.GetGamesMap(
					category,
					platform,
					resultDetail,
					statsType,
					withMedia,
					pageSize,
					pageNumber,
					forGameIds);
			
			loadGames();
		} else {
			games = gamesCache.get(platform);
						
			displayGames();
		}
		
		// The platform code is inserted into the platform_games string resource, and the same text
		// goes to both analytics services.
		tracker.trackPageView(String.format(getString(R.string.platform_games), platform));
		FlurryAgent.onEvent(String.format(getString(R.string.platform_games), platform));
	}
	
	/**
	 * Hides both pill ends and clears the text background, which undoes SelectNavItem.
	 */
	private void UnselectNavItems(View v) {
	     ImageView navPillLeft = (ImageView)v.findViewById(R.id.navPillLeft);
	     navPillLeft.setVisibility(View.INVISIBLE);

	     ImageView navPillRight = (ImageView)v.findViewById(R.id.navPillRight);
	     navPillRight.setVisibility(View.INVISIBLE);
	     
	     TextView navText = (TextView)v.findViewById(R.id.navText);
	     navText.setBackgroundColor(Color.TRANSPARENT);
	}
	/**
	 * Shows both pill ends and sets the pill middle as the text background.
	 */
	private void SelectNavItem(View v) {
	     ImageView navPillLeft = (ImageView)v.findViewById(R.id.navPillLeft);
	     navPillLeft.setVisibility(View.VISIBLE);
	     
	     ImageView navPillRight = (ImageView)v.findViewById(R.id.navPillRight);
	     navPillRight.setVisibility(View.VISIBLE);
	     
	     TextView navText = (TextView)v.findViewById(R.id.navText);
	     navText.setBackgroundDrawable(getResources().getDrawable(R.drawable.pill_btn_middle));
	}
	/**
	 * Opens the search UI with no initial query, no selection, no app data and local search.
	 */
	public void SearchClick_Handler(View view) {
	     startSearch(null, false, null, false);
	}
	
	/**
	 * Id 0 is the connection-error alert, whose Try Again loads the recommendations again. Id 1 is an
	 * indeterminate, cancelable progress dialog kept in this.dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_CONNECTION_ERROR:
				//error connecting dialog
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("GameCenter had trouble connecting to the internet.")
					.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// the recommendations again (this screen has no nav bar)
							loadGames();
				}
			})
			.create();
			break;
			//progress dialog
			case 1:
				// The field holds the same progress dialog that is returned, so other code in the
				// activity can reach it.
				this.dialog = new ProgressDialog(this);
				this.dialog.setIndeterminate(true);
				this.dialog.setCancelable(true);
				dialog = this.dialog;
				break;
		}
		return dialog;
	}
	
	/**
	 * Logs the "All" page view on every resume. When a nav strip was built earlier, it compares
	 * the list that was built with the current preference; on a change it rebuilds the strip and
	 * selects "All", which reloads or shows a stored list. settings is set in BuildNav, so it is
	 * non-null whenever storedPlatforms is.
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		
		tracker.trackPageView(String.format(getString(R.string.platform_games), Enums.FilterPlatform.All.name()));
		mReady = true;
		
		if (storedPlatforms != null) {
	        // Load settings to determine nav items
			retrievedPlatforms = settings.getString(PREFS_PLATFORMSGAMES, defaultPlatformList);
			
	    	if (!storedPlatforms.equals(retrievedPlatforms)) {
	    		BuildNav();
	        	navAll = ((LinearLayout)findViewById(R.id.navContainer)).findViewWithTag("All");
	    		SelectNav(navAll);
	    	}
		}
		
		GCApplicationContext appContext = (GCApplicationContext)this.getApplicationContext();
		// Records this class as the top game-module activity in the application context.
		appContext.setTopGameModulesActivityClassInStack(GameRecs.class);
	}
	
	/* login status */
    private static boolean loggedIn;
    

    /**
     * On the custom action, reads the LoggedIn extra, defaulting to false, and redraws the list if
     * it has loaded. Because loggedIn is static, the new value also applies to rows drawn later by
     * other instances.
     */
    BroadcastReceiver onLoggedInStatusChanged = new BroadcastReceiver() {
    	public static final String CUSTOM_INTENT = "com.prilato.android.gamecenter.intent.action.ARRG";
    	@Override 
    	public void onReceive(Context context, Intent intent) {
	    	if(intent.getAction().equals(
	    		CUSTOM_INTENT)) {
	    		loggedIn = intent.getBooleanExtra("LoggedIn", false);
	    		if (games != null)
	    			displayGames();
	    	}
    	}
     };

	/**
	 * MENU opens settings without setting handled, so the key still reaches super. BACK takes the
	 * grandparent as a TabActivity and calls back() on the group of whichever of the first three
	 * tabs is selected; handled becomes true even if none of them is selected.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Intent preferencesIntent = new Intent(this, SettingsActivity.class);
			preferencesIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	    	startActivity(preferencesIntent);
		}
		
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			TabActivity tabactivity = (TabActivity)getParent().getParent();
      		
			if (tabactivity.getTabWidget().getChildTabViewAt(0).isSelected()) {

    			TabGroup1.tabGroup1.back();
	       	} else if (tabactivity.getTabWidget().getChildTabViewAt(1).isSelected()) {

    			TabGroup2.tabGroup2.back();
       		} else if (tabactivity.getTabWidget().getChildTabViewAt(2).isSelected()) {
       			
   				TabGroup3.tabGroup3.back();
       		}
        	
            handled = true;
        }
		
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
}
