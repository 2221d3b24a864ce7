/*
 * Fetches the user's games that are currently out from the queue parser on a background task and
 * lists them, one row per game with platform, release, rating and availability text plus a box art
 * tile. Missing tiles are fetched asynchronously per product id, and the matching row is found
 * again by its view tag when the image arrives. The static games list and todaysDate are shared
 * between the activity, its load task and the static adapter. onCreate must set todaysDate and the
 * tracker before onStart and onResume use them, and every resume reloads the list.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.BaseParserFactory;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.QueueSignOnParser;
import com.prilato.android.gamecenter.model.UserTask;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.GameQueueProfile;
import com.prilato.android.gamecenter.model.entities.GameTileImage;
import com.prilato.android.gamecenter.model.entities.LoadGameTileImageTask;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class QueueGamesOutActivity extends ListActivity implements LoadGameTileImageTask.LoadsPhoto {
	private LoadGamesTask loadGamesTask = null;

	/**
	 * In-flight tile loads keyed by product id; loadPhoto skips ids already present and
	 * onLoadPhoto removes them, so each id has at most one pending load.
	 */
	private HashMap<String, LoadGameTileImageTask> loadGameTileImageTasks = new HashMap<String, LoadGameTileImageTask>();    
	static DisplayMetrics metrics;
	private WindowManager mWindowManager;
	/**
	 * Static and shared: written on the background thread in doInBackground, then read by
	 * displayGames on the UI thread after onPostExecute.
	 */
	private static ArrayList<Game> games;
	private Hashtable<String, String> filters;
	/**
	 * Start of the current day in milliseconds, which the adapter compares release dates against.
	 */
	static private long todaysDate;
	private Calendar calendar;
	 private SimpleDateFormat dateFormat;
	GameQueueProfile gameQueueProfile;
	private ListView mQueueList;
	private static Game selectedGame;
	static final int DIALOG_EDIT_GAME = 0;
	private static GestureDetector mGestureDetector;
	GameAdapter adapter;
	private static final int DELETE = 0;
	private static boolean isLongPress;
	GoogleAnalyticsTracker tracker;
	private int addedGameId;
	
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    setContentView(R.layout.queuegamesout);

	   
        // Get the tracker instance.
        tracker = GoogleAnalyticsTracker.getInstance();
        // Start the tracker with our account ID.
        tracker.start(getString(R.string.google_analytics_code), this);
		
	    // Screen metrics
		metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	     mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    
	    calendar = Calendar.getInstance();
	    dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		// Formatting to MM/dd/yyyy and parsing back drops the time of day, so 3:45 PM today
		// becomes midnight today; a release date of today parses to the same value, is not
		// greater, and so shows as released.
		todaysDate =  Date.parse(dateFormat.format(calendar.getTime()));	
	}

	@Override
	public void onResume() {
		super.onResume();
    	// Runs on every resume, so the list is fetched again each time this screen comes back to
    	// the front.
    	loadGames();
    	
		GCApplicationContext appContext = (GCApplicationContext)getApplicationContext();
		appContext.setTopQueueModulesActivityClassInStack(QueueGamesOutActivity.class);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        
        // Track a page view:
        tracker.trackPageView(getString(R.string.game_q_have_out));
        FlurryAgent.onEvent(getString(R.string.game_q_have_out));

    }
	
    @Override 
    protected Dialog onCreateDialog(int id) { 
       return null;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
    	 boolean ret = false; //Let key events through to next layer
		  if (keyCode == KeyEvent.KEYCODE_SEARCH){
		        // This activity sits two levels down in nested activities, so search is started
		        // from the grandparent.
		        this.getParent().getParent().startSearch(null, false, null, false);
			     ret = true;
		  }
		  // Menu opens settings but leaves ret false, so the key is also passed to super.onKeyDown
		  // at the end.
		  if (!ret && keyCode == KeyEvent.KEYCODE_MENU){
				 Intent intent = new Intent (this, SettingsActivity.class);
				
				 intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		    
				 startActivity (intent);
		  }
		  if(keyCode==KeyEvent.KEYCODE_BACK){
		        // Back is consumed here and selects the first tab instead of closing the activity.
		        Tabs.tabs.SetCurrentTab(0);
		        ret = true;
		  }
		  if(!ret) ret = super.onKeyDown(keyCode, msg);

		  return ret;
	 }
    
    /** 
     * Load games
    */ 
	public void loadGames(){
		// The reference is kept so a successful onPostExecute can clear it.
		loadGamesTask = (LoadGamesTask) new LoadGamesTask(this).execute();
    }   
	
	private class LoadGamesTask extends UserTask<Void, Void, String> {
		ProgressDialog mdialog;
		public QueueGamesOutActivity context;
			
		public LoadGamesTask (QueueGamesOutActivity context){
		   this.context = context;
			
		}
					
		public void onScreenLoad(QueueGamesOutActivity context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			// The progress dialog is attached to the grandparent activity, the same one search is
			// started from.
			mdialog = new ProgressDialog(getParent().getParent());
	    	mdialog.setIndeterminate(true);
	    	// No cancel listener is set, so cancelling only hides the dialog; the load keeps
	    	// running and onPostExecute still calls dismiss.
	    	mdialog.setCancelable(true);
	    	mdialog.show();
	    	mdialog.setMessage("Loading Games Out");
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Any failure returns null; games then keeps whatever it held before, possibly null.
			try {
			Hashtable<String, String> parameterList = new Hashtable<String, String>();
			parameterList.put("withDetails","Full");
			parameterList.put("withMedia","Images");
			parameterList.put("withStatistic", "Ratings");
			QueueSignOnParser gameParser  = (QueueSignOnParser)BaseParserFactory.getQueueParser(ParserType.GETGAMEQUEUE, QueueGamesOutActivity.this, parameterList);
			// gameQueueProfile and games are both assigned off the UI thread.
			gameQueueProfile = gameParser.parse();
			games = gameQueueProfile.getOutGames();
			 } catch (Throwable t) {
				return null;
		     }
			return "Done";
		}

		protected void onPostExecute(String result) {
			mdialog.dismiss();
			// On failure the list keeps its current adapter and loadGamesTask is not cleared.
			if (result == null) {
				Toast.makeText(QueueGamesOutActivity.this, "Unable to load games", Toast.LENGTH_LONG).show();
				return;
			}
			// Only a null list shows the no-games label; an empty but non-null list hides it and
			// sets an adapter with no rows.
			if(games == null){
				((TextView) findViewById(R.id.nogames)).setVisibility(View.VISIBLE);

			}
			else {
				((TextView) findViewById(R.id.nogames)).setVisibility(View.GONE);
				
				context.displayGames();
				
				context.loadGamesTask = null;
			}
		}
	}
  	public void displayGames(){
		// A new adapter over the shared static list is built on each successful load.
		adapter = new GameAdapter(this,games);
		
		setListAdapter(adapter);
    }
    
	static class GameAdapter extends ArrayAdapter<Game> {
		LayoutInflater mInflater;
		QueueGamesOutActivity context;

		public GameAdapter(QueueGamesOutActivity context, ArrayList<Game> games) {
			super(context, 0, games);
			this.context = context;
			mInflater = LayoutInflater.from(context); 
		}
		

		@Override
	    public boolean areAllItemsEnabled(){
	    	    return true;
	    }
		@Override
	    public int getViewTypeCount(){
	    	    return 1;
	    }
		/**
		 * Stored as each row's tag; equals compares only productId, so onLoadPhoto can find a row
		 * by building a new holder that carries just the id.
		 */
		static class ViewHolder{ 
			 TextView gameTitle;
			 TextView details;
			 ImageView imageView;
			 TextView category;
			 ImageView imageTV;
			 String productId;
			 
		     @Override
		     public boolean equals(Object game) {
		    	 ViewHolder otherGame = (ViewHolder)game;

				return otherGame != null && otherGame instanceof ViewHolder && this.productId.equals(otherGame.productId);
			 } 	

		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
			final Game game;
			ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                // Inflation and the child lookups run only for new rows; recycled rows reuse the
                // holder from their tag.
                convertView = mInflater.inflate(R.layout.queuegamesoutrow, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.gameimage);
                holder.imageTV = (ImageView) convertView.findViewById(R.id.tvicon);
                holder.gameTitle = (TextView) convertView.findViewById(R.id.gametitle);
                holder.gameTitle = (TextView) convertView.findViewById(R.id.gametitle);
                holder.gameTitle.setSingleLine();
                holder.gameTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                holder.details = (TextView) convertView.findViewById(R.id.details);
                holder.category = (TextView) convertView.findViewById(R.id.divider);
                

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

			 game = getItem(position);
            
            // Reset on every bind so a recycled row's tag matches the game it now shows, not the
            // one it showed before.
            holder.productId = Integer.toString(game.getProductId());
			holder.gameTitle.setText(game.getTitle());
			// The view found under the divider id is hidden on every row.
			holder.category.setVisibility(View.GONE);

			if(game.getHasNoVideo()) {
				holder.imageTV.setVisibility(View.GONE);
			} else {
				holder.imageTV.setVisibility(View.VISIBLE);
			}
			
			long releasedDateLong=0;
	    	try{
	    		// If parsing fails releasedDateLong stays 0, so an unparseable date other than TBD
	    		// falls to the released branch.
	    		releasedDateLong = Date.parse(game.getReleaseDate());
	    	}
	    	catch (Exception ex) {}
	    	
	    	// TBD always takes this branch; otherwise a date such as 12/25/2099 parses above
	    	// todaysDate and gets the Releases text, while a past date gets the longer released
	    	// text below.
	    	if("TBD".equals(game.getReleaseDate()) || releasedDateLong > QueueGamesOutActivity.todaysDate)
			{
				holder.details.setText(game.getPlatform() + " \n" + "Releases: " + game.getReleaseDate() + " \n");
			}
			else
			{
				holder.details.setText(game.getPlatform() + " \n" + "Released: " + game.getReleaseDate());

				// Rating is appended only when positive; availability is appended to every
				// released game.
				if(game.getRating()>0) {
					holder.details.setText( holder.details.getText() +  " \n" + "User Rating: " + Float.toString(game.getRating()));
				}
				holder.details.setText(holder.details.getText() +  " \n" + "Availability: "+ game.getAvailability());
					
				holder.details.setFocusable(false);
			}
			
			View.OnClickListener openGameDetail = new View.OnClickListener() {
		        public void onClick(View view) {
		        		//Launch GameDetail intent
		                Intent gameDetail = new Intent (context, GameDetailActivity.class);
		                
		                Bundle bundleGameDetail = new Bundle();  
		                bundleGameDetail.putParcelable("game", game);    
		                bundleGameDetail.putString("classIntent", "gameDetail");
		                
		                gameDetail.putExtras(bundleGameDetail);
		             	// The random suffix gives each click a different activity id, so every tap
		             	// starts a new detail activity under the tab group.
		             	String random = Double.toString(Math.random() * 1000.0);
		                View request = TabGroup3.tabGroup3.getLocalActivityManager().
		                startActivity("GameDetail" + Integer.toString(game.getProductId())+random, 
		                				gameDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		                TabGroup3.tabGroup3.replaceView(request, "GameDetail" + Integer.toString(game.getProductId())+random);
		        }
		    };
			convertView.setOnClickListener(openGameDetail);
			
	    	// Null means no tile is at hand yet: the row shows the placeholder box art and a load
	    	// is started by id.
	    	BitmapDrawable image = GameTileImage.quickGetImage("150x150", Integer.toString(game.getProductId()), this.context);
	    	
			if (image!=null){
				holder.imageView.setBackgroundResource(R.drawable.boxart);
				holder.imageView.setImageDrawable(image);
			}
			else {
				
				holder.imageView.setBackgroundResource(R.drawable.boxart); 
				holder.imageView.setImageResource(R.drawable.boxart);
				 
				this.context.loadPhoto(Integer.toString(game.getProductId()));
	    		

			}

			return convertView;
		}
	
	}
    
	static class GameListHolder {
	      ArrayList<Game> games;
	      LoadGamesTask loadGamesTask;
	      HashMap<String, LoadGameTileImageTask> loadGameTileImageTasks;
	}

	public void loadPhoto(String productId) {
    	if(!loadGameTileImageTasks.containsKey(productId)){
    		// The product id is passed both to the constructor and to execute; onLoadPhoto casts
    		// the returned object back to this id string.
    		LoadGameTileImageTask loadImage = (LoadGameTileImageTask) new LoadGameTileImageTask(this, "150x150", productId).execute(productId);
    		loadGameTileImageTasks.put(productId, loadImage);
    	}
	}
	
	public void onLoadPhoto (Drawable photo, Object obj){
    	
		loadGameTileImageTasks.remove((String) obj);
		// Only productId matters for matching, through ViewHolder.equals.
		GameAdapter.ViewHolder holder = new GameAdapter.ViewHolder();
		
		holder.productId = (String) obj;
		
		View view = getListView().findViewWithTag(holder);
		// If the row has scrolled away or been rebound to another game, no view matches and the
		// loaded image is not applied here.
		if (view!=null && photo != null) {
			ImageView i = (ImageView)view.findViewById(R.id.gameimage);
			i.setImageDrawable(photo);
		}
		
    }
	public void onTimeout(String provider) {
	}
    
	/**
	 * Messages are routed to onTimeout with their obj cast to String; onTimeout does nothing.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            onTimeout((String) message.obj);
        }
    };
    
	/**
	 * Returns this activity as the Context for callers through the LoadsPhoto interface.
	 */
	public Context getContext() {
		return this;
	}
}
