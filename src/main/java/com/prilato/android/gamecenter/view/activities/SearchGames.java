/*
 * Runs a game search inside a tabbed screen, by one of two paths. When started with a "keyWords"
 * extra, it builds search filters, fetches matching games with LoadGamesTask and lists them. When
 * started by a search intent, it saves the query as a recent suggestion. It then either opens or
 * queues the picked game, or relaunches Tabs with the encoded keywords. The adapter shows a cached
 * 150x150 tile or a placeholder and asks loadPhoto for the real tile; onLoadPhoto later finds the
 * row by an equal ViewHolder tag. Detail screens open through TabGroup1's local activity manager.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.BaseParserFactory;
import com.prilato.android.gamecenter.model.Enums;
import com.prilato.android.gamecenter.model.FilterMaps;
import com.prilato.android.gamecenter.model.GameCenterParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.QueueSignOnParser;
import com.prilato.android.gamecenter.model.UserTask;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.GameQueueProfile;
import com.prilato.android.gamecenter.model.entities.GameTileImage;
import com.prilato.android.gamecenter.model.entities.LoadGameTileImageTask;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class SearchGames extends ListActivity implements LoadGameTileImageTask.LoadsPhoto {
	
	/**
	 * When true, onPause, onStop and onDestroy each call finish().
	 */
	private boolean NoResultsFound;

    /**
     * Written by LoadGamesTask's background step and read by onPostExecute and displayGames; stays
     * null when the fetch throws.
     */
    private ArrayList<Game> games = null;

	/**
	 * Holds the "addGame" value from the search intent's APP_DATA bundle; only the exact string
	 * "true" sends a picked suggestion down the add-to-queue path, and a null value takes the
	 * other branch.
	 */
	private String isAddGameToQueue="false";
	/**
	 * Set by loadGames and cleared only after a load that produced games.
	 */
	private LoadGamesTask loadGamesTask=null;

    private LayoutInflater mInflater;

	private ScrollView scrollView;
	
	private Calendar calendar;
	private SimpleDateFormat dateFormat;
	/**
	 * Static, so the static GameAdapter can read it; set in onCreate to midnight of the current
	 * local day, in milliseconds.
	 */
	private static long todaysDate;

	private Hashtable<String, String> filters;

    /**
     * Maps a product id string to its pending tile download; the entry lives from loadPhoto until
     * onLoadPhoto removes it, which blocks duplicate requests for one tile.
     */
    private HashMap<String, LoadGameTileImageTask> loadGameTileImageTasks =
            new HashMap<String, LoadGameTileImageTask>();

    /**
     * Passes each message's obj, an image id string, to onTimeout.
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
	    setContentView(R.layout.searchresults);
	    
		String searchKeywords="";		
		
		Bundle b = getIntent().getExtras();
		if (b!=null && b.containsKey("keyWords"))searchKeywords=b.getString("keyWords");

		calendar = Calendar.getInstance();
		dateFormat = new SimpleDateFormat("MM/dd/yyyy");
		// Formatting and then parsing drops the time of day: 3:40 pm on a given day yields the
		// same value as 0:00 that day. Date.parse reads the string as month/day/year in local
		// time.
		todaysDate = Date.parse(dateFormat.format(calendar.getTime()));


        filters = new Hashtable<String, String>();
        
        mInflater = LayoutInflater.from(this);
        
        scrollView = (ScrollView) findViewById(R.id.ScrollView01);
        
        
		// Keywords from the extras take the direct-search path; otherwise the launching intent is
		// handled as a search request.
		if(searchKeywords!="") 
		{
			// Populate our filters
			filters.clear();
		    String filterCategory = Enums.FilterCategory.Search.name();
		    String withDetails = Enums.FilterDetail.Full.name();
		    String withMedia = Enums.FilterMedia.Images.name();
		    String withStatistic = Enums.FilterStatistic.Ratings.name();
		    // First page, with at most 100 results.
		    String pageNumber = "1";
		    String pageSize = "100";
		    // The factory's map replaces the empty table; LoadGamesTask reads this field, so it
		    // must be set before loadGames runs.
		    filters = FilterMaps.GetSearchGamesMap(filterCategory, withDetails, withMedia, withStatistic,searchKeywords,pageNumber, pageSize);
		    
			loadGames();
			
		}
		else
		{
			Intent queryIntent = getIntent();
		    final String queryAction = queryIntent.getAction();
		    // Only ACTION_SEARCH is handled; any other action leaves the list empty.
		    if(Intent.ACTION_SEARCH.equals(queryAction))
		    {
		    	doSearchQuery(queryIntent,"onCreate()");
		    }		    
		}
	}	
    /**
     * Handles intents delivered to the running instance; only ACTION_SEARCH does anything, and
     * ACTION_VIEW and every other action are ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {

    	final String queryAction = intent.getAction();
	    if(Intent.ACTION_SEARCH.equals(queryAction))
	    {
	    	doSearchQuery(intent,"onNewIntent()");
	    }
	    else if(Intent.ACTION_VIEW.equals(queryAction))
	    {	    	
	    }
	    

    }

	/**
	 * Opens one game's detail in the first tab. It builds a Game holding only the id and rating,
	 * and starts GameDetailActivity through TabGroup1's manager. It then swaps that screen's decor
	 * view into the group, selects tab 0 and finishes this activity.
	 */
	private void GoToGame(int productId, float rating) 
	{
		Intent i = new Intent(this,GameDetailActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle b = new Bundle();
  		Game game = new Game();
 		game.setProductId(productId);
 		game.setRating(rating);
        b.putString("search", "true");
 		b.putParcelable("game", game);
        b.putString("classIntent", "gameDetail");
		i.putExtras(b);
		
        final TabActivity parent = (TabActivity) TabGroup1.tabGroup1.getParent();

        // The random suffix gives each call its own id; product 42 with a random value of 517.3
        // gives "GameRecs42517.3".
        String detailId="GameRecs"+Integer.toString(game.getProductId()) + Double.toString((Math.random() * 1000));

        View view = TabGroup1.tabGroup1.getLocalActivityManager()
        .startActivity(detailId, i
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        .getDecorView();
        TabGroup1.tabGroup1.replaceView(view,detailId);

        Tabs.tabs.SetCurrentTab(0);
        this.finish();
        
	}
    /**
     * A picked suggestion arrives with a game id in EXTRA_DATA_KEY, which either queues the game
     * or opens its detail. Free text relaunches Tabs with the encoded query. Every branch finishes
     * this activity.
     */
    private void doSearchQuery(final Intent queryIntent, String entryPoint) {
    	
    	Bundle appData = queryIntent.getBundleExtra(SearchManager.APP_DATA);
    	// Without APP_DATA, isAddGameToQueue keeps its earlier value, "false" at first.
    	if (appData != null) {
            isAddGameToQueue = appData.getString("addGame");
        }

        String searchKeywords = queryIntent.getStringExtra(SearchManager.QUERY);


        // Saves the raw, unencoded query with the suggestions provider at this authority.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
        		"com.prilato.android.gamecenter.model.SearchSuggestionsContentProvider",
        		1);
        suggestions.saveRecentQuery(searchKeywords, null);
        
        // For a picked suggestion that is not being queued, this string is passed to
        // Float.parseFloat as the game's rating, so it must hold a number.
        String data = queryIntent.getDataString();
        
        String gameId = queryIntent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
        // A non-null id means a suggestion row was chosen rather than free text submitted.
        if(gameId!=null)
        {
        	
    		if("true".equals(isAddGameToQueue))
    		{
                final Hashtable<String, String> gameQueueFilters = new Hashtable<String, String>();

                gameQueueFilters.put("addPlatform", "false");
                gameQueueFilters.put("bypassPlatformValidation", "false");
                gameQueueFilters.put("gameId", gameId);
                gameQueueFilters.put("withDetails", "Full");
                gameQueueFilters.put("withMedia", "Images");
                gameQueueFilters.put("withStatistic", "Ratings");

                // Adds the game on the calling thread and stores the returned profile on the
                // application context before Tabs is started.
                GameQueueProfile gameQueueProfile = ((QueueSignOnParser)BaseParserFactory.getQueueParser(ParserType.ADDGAMEQUEUE, this, gameQueueFilters)).parse();
                ((GCApplicationContext)getBaseContext().getApplicationContext()).setGameQueueProfile(gameQueueProfile);
                Intent i = new Intent(this,Tabs.class);

                Bundle b = new Bundle();
                b.putInt("errorCodeId", gameQueueProfile.getErrorCode());
                // The id must be a decimal integer string, or Integer.parseInt throws.
                b.putInt("addedGameId", Integer.parseInt(gameId));
                i.putExtras(b);

                startActivity(i);
        		
        		this.finish();
    		}
    		else
    		{
	        	GoToGame(Integer.parseInt(gameId),Float.parseFloat(data));
	        	this.finish();
    		}
        }
        else
        {
	        // URLEncoder turns spaces into '+' and escapes other reserved characters, so "halo 3"
	        // becomes "halo+3". Tabs gets it under "keyWords", the extra that onCreate reads for
	        // the direct-search path.
	        searchKeywords = URLEncoder.encode(queryIntent.getStringExtra(SearchManager.QUERY));
	        final Intent i = new Intent(this,Tabs.class);
	        
	        Bundle b = new Bundle();
	        b.putString("keyWords", searchKeywords);
	        // The random suffix gives each launched search a distinct name.
	        b.putString("searchName", "Search"+Double.toString((Math.random() * 1000)));
	        i.putExtras(b);
	        startActivity(i);
	        this.finish();
        }
    }  
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	    
	}  


	@Override
	public void onStop() {
		super.onStop();
		if(NoResultsFound)
		{
			finish();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(NoResultsFound)
		{
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(NoResultsFound)
		{
			finish();
		}
		
	}
	
	/**
	 * Groups the game list, the pending tile tasks and the load task in one object.
	 */
	static class GameListHolder {
        ArrayList<Game> games;
        HashMap<String, LoadGameTileImageTask> loadGameTileImageTasks;
        LoadGamesTask loadGamesTask;
    }

    /**
     * onPreExecute shows a cancelable spinner dialog, and doInBackground runs the parser with the
     * outer filters, writing the outer games field. onPostExecute closes the dialog, then either
     * shows a toast or lists the games.
     */
    private class LoadGamesTask extends UserTask<Void, Void, String> {

        public SearchGames context;

        public LoadGamesTask(SearchGames context) {
            this.context = context;
        }

        /**
         * Rebinds the activity that onPostExecute calls displayGames on, and whose loadGamesTask
         * it clears.
         */
        public void onScreenLoad(SearchGames context) {
            this.context = context;
        }
		ProgressDialog mdialog;
        @Override
        protected void onPreExecute() 
        {
        	// The dialog is built on the parent activity, so getParent() must be non-null when the
        	// task starts.
        	mdialog = new ProgressDialog(SearchGames.this.getParent());
        	mdialog.setIndeterminate(true);
        	mdialog.setCancelable(true);
        	mdialog.show();
        	mdialog.setMessage("Loading Games");
        }
        

        @SuppressWarnings("unchecked")
        @Override
        protected String doInBackground(Void... params) {
            GameCenterParser parser = null;

            try {
                // Any failure is swallowed and games stays null. onPostExecute dismisses the
                // dialog and reports the failure.
                parser = (GameCenterParser) BaseParserFactory.getParser(SearchGames.this, ParserType.GAMECENTER, filters);
                games = (ArrayList<Game>) parser.parse(SearchGames.this);
            } catch (Throwable t) {
            }

            // The result is ignored; onPostExecute checks whether games is null instead.
            return "Done";
        }

        @Override
        protected void onPostExecute(String result) {
            mdialog.dismiss();
            if (games == null) {
            	Toast.makeText(SearchGames.this, "Unable to load games", Toast.LENGTH_LONG).show();
            } else {
                context.displayGames();
                // Cleared only on success; after a failure the field still points to the finished
                // task.
                context.loadGamesTask = null;
            }
        }
    }
    /**
     * Starts a fresh load and keeps the task; filters must already be set.
     */
    public void loadGames() {
        loadGamesTask = (LoadGamesTask) new LoadGamesTask(this).execute();
        
    }
	/**
	 * Replaces the adapter with one over the current games, which must be non-null; onPostExecute
	 * checks this before calling.
	 */
	public void displayGames() {
		setListAdapter(new GameAdapter(this, games));
	}
    /**
     * Called by the adapter when the cache misses. It requests the 150x150 size that the adapter
     * looks up, and skips any id already pending.
     */
    public void loadPhoto(String imId) {
        if (!loadGameTileImageTasks.containsKey(imId)) {
        	//Create request for posted photo 
        	LoadGameTileImageTask load= (LoadGameTileImageTask) new LoadGameTileImageTask(this,
                            "150x150",
                            imId).execute(imId);
        	
            loadGameTileImageTasks.put(imId, load);
            
        }
    }

	public void onTimeout(String imId) 
	{
	}
    /**
     * tag is the product id. Removing the entry first lets a later bind request the tile again.
     * The lookup builds a ViewHolder with only productId and matches rows through
     * ViewHolder.equals. If no visible row now shows this game, or the photo is null, nothing
     * changes.
     */
    @Override
    public void onLoadPhoto(Drawable photo, Object tag) {
        loadGameTileImageTasks.remove((String)tag);
        GameAdapter.ViewHolder holder = new GameAdapter.ViewHolder();
        holder.productId = (String) tag;
        View view = getListView().findViewWithTag(holder);

        if (view != null) {
            if (photo != null) {
                final ImageView imageView = (ImageView) view.findViewById(R.id.gameimage);
                imageView.setImageDrawable(photo);
            }
        }
    }

	/**
	 * One row per game from rowgamesearch. Recycled rows keep their ViewHolder as the view tag,
	 * and productId is rewritten on every bind, so onLoadPhoto's lookup finds the row showing that
	 * game now.
	 */
	static class GameAdapter extends ArrayAdapter<Game> {
		
        SearchGames context;
		 LayoutInflater mInflater;
		 
	    	static class ViewHolder{
	    		TextView gameTitle;
	    		TextView details;
	    		ImageView imageView;
	    		ImageView imageTV;
	    		String productId;

                /**
                 * Equality uses productId alone, so a holder built only for lookup matches the
                 * real row's tag.
                 */
                @Override
                public boolean equals(Object o) {
                    ViewHolder holder = (ViewHolder) o;
                    return holder != null && holder instanceof ViewHolder &&
                            productId.equals(holder.productId);
                }
	    	}
	    	
	    	public boolean areAllItemsEnabled()
	    	{
	    	return true;
	    	}
	    	public GameAdapter(SearchGames ctx, ArrayList<Game> items) 
	        {
	            super(ctx, 0, items);
	            this.context = ctx; 
	            mInflater = LayoutInflater.from(ctx);
	            
	        }
	        
	        /**
	         * With a single view type, every recycled convertView came from this layout and
	         * carries a ViewHolder tag.
	         */
	        public int getViewTypeCount () {
	        	return 1;
	        	
	        }
	        public View getView(int position, View convertView, ViewGroup parent) {
	            View v=convertView;
	            final Game game;
	            ViewHolder holder; 
	            if (convertView == null) 
	            	{
	                v = mInflater.inflate(R.layout.rowgamesearch, null);
	                holder = new ViewHolder();
	                holder.imageView = (ImageView) v.findViewById(R.id.gameimage);
	                holder.imageTV = (ImageView) v.findViewById(R.id.tvicon);
	                holder.gameTitle = (TextView) v.findViewById(R.id.gametitle);
	                holder.details = (TextView) v.findViewById(R.id.details);
                    v.setTag(holder);
	            	}
	            else
	            {
	            	holder= (ViewHolder) v.getTag(); 
	            }

	            game = getItem(position);
	            // Must be updated on every bind, because a recycled row may have shown another
	            // game.
	            holder.productId = Integer.toString(game.getProductId());
	            holder.gameTitle.setText(game.getTitle());

	            if(game.getHasNoVideo())
	            {
	            	holder.imageTV.setVisibility(View.GONE);
	            }
	            else
	            {
	            	holder.imageTV.setVisibility(View.VISIBLE);
	            }
	            // An unparseable date leaves releaseDate at 0, which is always <= todaysDate. The
	            // "TBD" check keeps that value under "Releases:", while other unparseable strings
	            // show as "Released:". For example, "03/15/2010" parses to an earlier day and
	            // shows as released.
	            long releaseDate=0;
	            try{releaseDate = Date.parse(game.getReleaseDate());}catch(Exception e){};
	            if(!"TBD".equals(game.getReleaseDate()) && releaseDate <= todaysDate)
	            {
		            
				    holder.details.setText(game.getPlatform() +" \n"+"Released: "+game.getReleaseDate()+" \n");
					// The rating line is added only when it is positive; a rating of 4.5 appends
					// "User Rating: 4.5".
					if(game.getRating()>0)
					{
					    holder.details.setText((holder.details.getText() +"User Rating: "+Float.toString(game.getRating())));
					}
	            	
					holder.details.setFocusable(false);
	            }
	            else
	            {			            
				    holder.details.setText(game.getPlatform() +" \n"+"Releases: "+game.getReleaseDate() +" \n");
	            }
	            // Unlike GoToGame, this passes the full Game and neither switches tabs nor
	            // finishes this activity.
	            v.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getContext(),GameDetailActivity.class);
						Bundle b= new Bundle();
						b.putParcelable("game", game);
                        b.putString("classIntent", "gameDetail");
						i.putExtras(b);
	                    String detailId="GameRecs"+Integer.toString(game.getProductId()) + Double.toString((Math.random() * 1000));
	                    View view = TabGroup1.tabGroup1.getLocalActivityManager()
                        .startActivity(detailId, i
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        .getDecorView();
                        TabGroup1.tabGroup1.replaceView(view,detailId);
					}
	            	
	            });

                // On a cache miss, the boxart placeholder shows until onLoadPhoto swaps in the
                // tile, provided this row still shows the same product id.
                BitmapDrawable photo = GameTileImage.quickGetImage("150x150",
                        Integer.toString(game.getProductId()),context);

                if (photo != null) {
                   holder.imageView.setImageDrawable(photo);
                } else {
                   holder.imageView.setImageResource(R.drawable.boxart);
                    context.loadPhoto(Integer.toString(game.getProductId()));
                }

	            
	            return v;           
	        }
	    }
	   
	   public Context getContext()
	   {
		   return this;
	   }
    /**
     * SEARCH opens the search box on the parent activity and consumes the key. MENU starts
     * SettingsActivity, then falls through to the default handling. BACK returns false, so the key
     * is reported as not handled here.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
        	
        	this.getParent().startSearch(null, false, null, false);
        	return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {        	
        	{
        		Intent i = new Intent(this, SettingsActivity.class);
    		    i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
    		    startActivity(i);
        	}
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {        	
        	{
        		return false;
        	}
        }
        return super.onKeyDown(keyCode, event);

}
}
