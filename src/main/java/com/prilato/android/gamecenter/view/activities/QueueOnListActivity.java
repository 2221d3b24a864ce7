/*
 * Shows the signed-in user's game queue as a reorderable list and keeps it in step with the server
 * through queue parsers run off the UI thread. Each resume runs LoadGamesTask, which fetches the
 * queue into the static games list. It then binds that list to GameAdapter and stores the profile
 * in the application context. Dragging a row calls moveGame, which reorders games and uploads the
 * new order. A long press on a row sets selectedGame and opens a dialog to move that game to the
 * top or remove it. Row images come from a cache or from per-product LoadGameTileImageTask runs,
 * whose results onLoadPhoto puts into the visible row.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.MotionEvent;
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
import com.prilato.android.gamecenter.model.ResourceUtility;
import com.prilato.android.gamecenter.model.TouchInterceptorQueue;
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

public class QueueOnListActivity extends ListActivity implements LoadGameTileImageTask.LoadsPhoto{
     
	public static QueueOnListActivity queueOnList; 
	private ListView mQueueList;
    private HashMap<String, LoadGameTileImageTask> loadGameTileImageTasks;
    /**
     * Static and shared by the load task, the adapter's move, top and delete methods, and the
     * upload task, which all read or edit this one list.
     */
    private static ArrayList<Game> games;
    /**
     * The game the edit dialog acts on; it is set by a row's long click, or to the last loaded
     * game after a load.
     */
    static Game selectedGame;
    GameAdapter adapter;
	static final int DIALOG_EDIT_GAME = 0;
	GoogleAnalyticsTracker tracker;
	final private static int DELETE = 0;
	static final int PRILATO_QUEUE_GAME_ADDED = 13;
	 static GestureDetector mGestureDetector;
	 static DisplayMetrics metrics;
	 static boolean isLongPress;
	 /**
	  * Midnight today in local time, as milliseconds; getView compares release dates against it.
	  */
	 private static long todaysDate;
	 GameQueueProfile localGameQueueProfile;
	 private android.view.WindowManager mWindowManager;
	    private Calendar calendar;
		private SimpleDateFormat dateFormat;
    
    GameQueueProfile gameQueueProfile;
    
   
    /**
     * Product id passed in by the caller after an add attempt; 0 means no add dialog is due.
     */
    private int addedGameId = 0;
    /**
     * -1 means the add succeeded; any other value is an error code passed to
     * ResourceUtility.ShowDialog.
     */
    private int errorCodeId = -1;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        queueOnList = this;
	    loadGameTileImageTasks = new HashMap<String, LoadGameTileImageTask>();
	   
	    setContentView(R.layout.queueonlist);
	    Bundle bundle = getIntent().getExtras();
	    
	    
		// With no extras, getExtras returns null and the resulting exception is caught, so the
		// defaults 0 and -1 stay.
		try{
		if (bundle.containsKey("addedGameId")){
			addedGameId = bundle.getInt("addedGameId");
		}
		if (bundle.containsKey("errorCodeId")){
			errorCodeId = bundle.getInt("errorCodeId");
		}
		}catch(Exception err){}
		 
		tracker = GoogleAnalyticsTracker.getInstance();
	   tracker.start(getString(R.string.google_analytics_code), this);

	    metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    mWindowManager = (android.view.WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    
	    calendar = Calendar.getInstance();
	    dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	    // Formatting and then reparsing drops the time of day, so a game released today compares
	    // as equal, not later.
	    todaysDate = Date.parse(dateFormat.format(calendar.getTime()));
	    
	    mQueueList = getListView();
	    mQueueList.setItemsCanFocus(false);
	    // The list view is cast to TouchInterceptorQueue below, so the layout must supply that
	    // view class; drops are then routed to mDropListener.
	    mQueueList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    
        ((TouchInterceptorQueue)mQueueList).setDropListener(mDropListener);
        ((TouchInterceptorQueue)mQueueList).setRemoveListener(mRemoveListener);
		
    }
   
    
    
    @Override
    public void onResume() {
		
        super.onResume();
        // Reloading on every resume picks up queue changes made on other screens, such as a game
        // added elsewhere.
        loadGames();
        
        GCApplicationContext appContext = (GCApplicationContext) getApplicationContext();
        appContext.setTopQueueModulesActivityClassInStack(QueueActivity.class);
    }


	@Override
	public void onStart() {
	    super.onStart();

	    tracker.trackPageView(getString(R.string.game_q_on_my_list));
	    FlurryAgent.onEvent(getString(R.string.game_q_on_my_list));

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	    case DIALOG_EDIT_GAME:
	        // The dialog is built on the grandparent activity, the same context the progress
	        // dialog and search use.
	        dialog = new AlertDialog.Builder(getParent().getParent())
	            .setTitle("Edit Game In GameQ")
	            .setItems(R.array.queue_edit_game_items, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    switch(which) {
	                    // Item 0 moves the game to the top and item 1 removes it; the server's
	                    // returned profile replaces the shared one before the local list is
	                    // changed. The requests go to the network, so they run off the UI thread;
	                    // the game is the one selected when the item was picked.
	                    case 0: {
	                    	
	                    	final Game game = selectedGame;
	                    	Hashtable<String, String> parameterList = new Hashtable<String, String>();
	                    	parameterList.put("gameId", Integer.toString(game.getProductId()));
	                        final QueueSignOnParser parser = (QueueSignOnParser)BaseParserFactory.getQueueParser(ParserType.MOVETOTOPOFQUEUE, QueueOnListActivity.this, parameterList);
	                        new UserTask<Void, Void, GameQueueProfile>() {
	                        	@Override
	                        	protected GameQueueProfile doInBackground(Void... unused) {
	                        		return parser.parse();
	                        	}

	                        	@Override
	                        	protected void onPostExecute(GameQueueProfile gameQueueProfile) {
	                        		GCApplicationContext appContext = (GCApplicationContext) getApplicationContext();
	                        		appContext.setGameQueueProfile(gameQueueProfile);
	                        		adapter.moveGameToTop(game);
	                        	}
	                        }.execute();
	                		
	                		break; }
	                    case 1: {
	                    	
	                    	final Game game = selectedGame;
	                    	Hashtable<String, String> parameterList = new Hashtable<String, String>();
	                    	// The remove request takes a gameIds parameter, unlike the move-to-top
	                    	// request, which takes a single gameId.
	                    	parameterList.put("gameIds", Integer.toString(game.getProductId()));
	                        final QueueSignOnParser parser = (QueueSignOnParser)BaseParserFactory.getQueueParser(ParserType.REMOVEGAMEQUEUE, QueueOnListActivity.this, parameterList);
	                        new UserTask<Void, Void, GameQueueProfile>() {
	                        	@Override
	                        	protected GameQueueProfile doInBackground(Void... unused) {
	                        		return parser.parse();
	                        	}

	                        	@Override
	                        	protected void onPostExecute(GameQueueProfile gameQueueProfile) {
	                        		GCApplicationContext appContext = (GCApplicationContext) getApplicationContext();
	                        		appContext.setGameQueueProfile(gameQueueProfile);
	                        		adapter.deleteGameFromQueue(game);
	                        		Intent i = new Intent(); 
	                        		// This is the same broadcast a successful full load sends
	                        		// after storing the new profile.
	                        		i.setAction("com.prilato.android.gamecenter.intent.action.ARRG");
	                        		i.putExtra("LoggedIn", true);
	                        		sendBroadcast(i);    
	                        	}
	                        }.execute();
	                		
	                		break; }
	                		default: break;
	                }

	            }})
	            .create();
	        
	        break;
	    default:
	        dialog = null;
	        break;
	    }
	    return dialog;
	}

	
	@Override
	   public boolean onKeyDown(int keyCode, KeyEvent event) {
	       if (keyCode == KeyEvent.KEYCODE_SEARCH) {
	          // Search, like the dialogs, is started on the grandparent activity.
	          getParent().getParent().startSearch(null, false, null, false);
	          
	          return true;
	       } else if (keyCode == KeyEvent.KEYCODE_MENU) {
			    // Menu opens settings but does not return, so the key then falls through to the
			    // back check and super.onKeyDown.
			    Intent intent = new Intent(this, SettingsActivity.class);		    
			    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			    startActivity(intent);			    
		   }
	       if (keyCode == KeyEvent.KEYCODE_BACK ){	   
				// Back is consumed: it switches the tab host to its first tab instead of finishing
				// this activity.
				Tabs.tabs.SetCurrentTab(0);
				return true;
			}
	       return super.onKeyDown(keyCode, event);
	   }
    
    static class GameListHolder { 
        LoadGamesTask loadGamesTask;
        HashMap<String, LoadGameTileImageTask> loadGameTileImageTasks;
        ArrayList<Game> games;
         
    }
    
    public void loadGames() {
        
    	// The task is kept in loadGamesTask, and onPostExecute sets the field back to null when it
    	// is done.
    	loadGamesTask = (LoadGamesTask) new LoadGamesTask(this).execute();
    }

    public void displayGames() {
        adapter = new GameAdapter(this, games);
        setListAdapter(adapter);
    }

    public void displayLatestGames() {
        GCApplicationContext appContext = (GCApplicationContext) getApplicationContext();
        // Binds the profile already held in the application context, with no network call.
        adapter = new GameAdapter(this, appContext.getGameQueueProfile().getListGames());
        setListAdapter(adapter);
    }

    @SuppressWarnings("unchecked")
    private LoadGamesTask loadGamesTask = null;
    
    @SuppressWarnings("unchecked")
    private class LoadGamesTask extends UserTask<Void, Void, String> {
    	
    	
    	public QueueOnListActivity context;
    	ProgressDialog mdialog;
    	public LoadGamesTask(QueueOnListActivity context) {
    		this.context = context;
    	}

    	public void onScreenLoad(QueueOnListActivity context) {
    		this.context = context;
    	}
    	
		@Override
		protected void onPreExecute() {
			// The progress dialog is shown before the request starts and is dismissed inside
			// doInBackground on both success and failure.
			mdialog = new ProgressDialog(getParent().getParent());
	    	mdialog.setIndeterminate(true);
	    	mdialog.setCancelable(true);
	    	mdialog.show();
	    	
			
	    	mdialog.setMessage("Loading Games in GameQ");
	    	
		}

		@Override
		protected String doInBackground(Void... params) {

			try {
				Hashtable<String, String> parameterList = new Hashtable<String, String>();
				// These parameters ask for full details, images, ratings and every category.
				parameterList.put("withDetails", "Full");
				parameterList.put("withMedia", "Images");
				parameterList.put("withStatistic", "Ratings");
				parameterList.put("filterCategory", "All");
				
		        QueueSignOnParser parser = (QueueSignOnParser)BaseParserFactory.getQueueParser(ParserType.GETGAMEQUEUE, QueueOnListActivity.this, parameterList);
				
				// If parsing fails, the task returns null and games keeps whatever it held before,
				// which onPostExecute then leaves unshown.
				localGameQueueProfile = parser.parse();
				// The profile is kept in localGameQueueProfile so that onPostExecute can store it
				// in the application context or pass it to the added-game dialog.
				games = localGameQueueProfile.getListGames();
				
				mdialog.dismiss();
				
			}catch(Throwable t) {
				mdialog.dismiss();
				return null;
			}
			
			return "Done";
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			// A failed load changes nothing: the earlier list and profile stay.
			if (result == null) {
				Toast.makeText(QueueOnListActivity.this, "Unable to load games", Toast.LENGTH_LONG).show();
				return;
			}
			if (games == null) {
				
			    // A null games list shows the empty-queue message and leaves the current adapter
			    // in place.
			    TextView nogames = (TextView) findViewById(R.id.nogames);
			    // The empty-queue message shows only when no list came back.
			    nogames.setVisibility(View.VISIBLE);
			}
			else {
				TextView nogames = (TextView) findViewById(R.id.nogames);
			    nogames.setVisibility(View.GONE);
				context.displayGames();
			}
			context.loadGamesTask = null;

			// Defaults the dialog's game to the last entry; for three games that is the one at
			// index 2.
			if (games != null && !games.isEmpty())
				selectedGame = games.get(games.size() - 1);
	
			// Both add branches return early, so in those cases the new profile is not stored and
			// no broadcast is sent. Resetting addedGameId stops the dialog from showing again on
			// the next resume.
			if (addedGameId != 0){
				Game addedGame = new Game();
				addedGame.setProductId(addedGameId);
				GCApplicationContext appContext = (GCApplicationContext) getApplicationContext();
				if (errorCodeId == -1) {
					// A successful add shows the added-game dialog with the freshly loaded
					// profile.
					ResourceUtility.ShowDialog(PRILATO_QUEUE_GAME_ADDED,QueueOnListActivity.this,localGameQueueProfile, selectedGame).show();
					addedGameId = 0;
					return;
				}
				if(errorCodeId > -1) {
					// On an error, the dialog gets the stored profile and a Game holding only the
					// product id.
					ResourceUtility.ShowDialog(errorCodeId,QueueOnListActivity.this,appContext.getGameQueueProfile(), addedGame).show();
					addedGameId = 0;
					return;
				}
			}
			GCApplicationContext appContext = (GCApplicationContext) getApplicationContext();
			// A load with no pending add replaces the shared profile and announces it.
			appContext.setGameQueueProfile(localGameQueueProfile);
 			Intent i = new Intent(); 
            i.setAction("com.prilato.android.gamecenter.intent.action.ARRG");
            i.putExtra("LoggedIn", true);
		    sendBroadcast(i); 
		    addedGameId = 0;
	    }
    }
    
    public void onTimeout(String provider) {
    }
    
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message's obj carries the provider name as a String.
            onTimeout((String)msg.obj);
        } 
    };
    
    private TouchInterceptorQueue.DropListener mDropListener =
    	new TouchInterceptorQueue.DropListener() {
        // The adapter edits the list and starts the upload; invalidateViews then redraws the rows
        // that are already visible.
        public void drop(int from, int to) {
            ((GameAdapter)getListAdapter()).moveGame(from, to);
            getListView().invalidateViews();
        }
    };


    private TouchInterceptorQueue.RemoveListener mRemoveListener =
    	new TouchInterceptorQueue.RemoveListener() {
        public void remove(int which) {
        }
    };
    
    
    
    
    /**
     * Adapts Game entries to queuelistrow rows, keeping child views in a ViewHolder tag. Its move,
     * top and delete methods edit the static games list and then call notifyDataSetChanged.
     */
    static class GameAdapter extends ArrayAdapter<Game> {
    	
    
    	private LayoutInflater mInflater;
    	QueueOnListActivity context;

		@SuppressWarnings("unchecked")
        public GameAdapter(QueueOnListActivity context, ArrayList<Game> items) {
			// Resource id 0 is fine because getView always inflates its own layout.
			super(context, 0, items);
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
	    public boolean areAllItemsEnabled() {
			return true;
	    }
		
		@Override
	    public int getViewTypeCount() {
			// All rows share one layout, so any recycled view can be reused for any position.
			return 1;
	    }
		
		@Override
		@SuppressWarnings("unchecked")
	    public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View rowView;
	    	if (convertView == null) {
				rowView = mInflater.inflate(R.layout.queuelistrow, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) rowView.findViewById(R.id.gameimage);
				holder.imageTV = (ImageView) rowView.findViewById(R.id.tvicon);
				holder.gameTitle = (TextView) rowView.findViewById(R.id.gametitle);
				holder.gameTitle = (TextView) rowView.findViewById(R.id.gametitle);
		    	holder.gameTitle.setSingleLine();
		    	holder.gameTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				holder.details = (TextView) rowView.findViewById(R.id.details);
				holder.category = (TextView) rowView.findViewById(R.id.divider);
				rowView.setTag(holder);
			} else {
				rowView = convertView;
				holder = (ViewHolder) rowView.getTag();
			}
	    	final Game game = getItem(position);
	    	
	    	// Setting productId here lets onLoadPhoto find this row by tag later.
	    	holder.productId = Integer.toString(game.getProductId());
    		holder.gameTitle.setText(game.getTitle());
    		holder.gameTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	    	// The divider view is hidden on every bind, since rows are recycled.
	    	holder.category.setVisibility(View.GONE);

    		long releaseDate = 0;
    		try{
    		// If a date cannot be parsed, releaseDate stays 0 and so counts as released. "TBD"
    		// also fails to parse, but the equals check below sends it to the Releases branch,
    		// giving for example "PC \nReleases: TBD \n".
    		releaseDate = Date.parse(game.getReleaseDate());
    		}
    		catch(Exception e){}
    		// Released games get a release line, a rating line when the rating is above 0, and an
    		// availability line. Upcoming games get only the platform and release date.
    		if(!"TBD".equals(game.getReleaseDate()) && releaseDate <= todaysDate){
    			holder.details.setText(game.getPlatform()+" \n" + "Released: " + game.getReleaseDate());
    			if(game.getRating() > 0)
    				holder.details.setText(holder.details.getText() + " \n"+"User Rating: "+ Float.toString(game.getRating()));
    			holder.details.setText(holder.details.getText() + " \n"+"Availability: "+ game.getAvailability());
    			holder.details.setFocusable(false);
    		}
    		else{
    			holder.details.setText(game.getPlatform()+" \n" + "Releases: " + game.getReleaseDate() + " \n");
    		}
    		
    		// A long press outside the right-hand drag area opens the edit dialog
    		mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                public void onLongPress(MotionEvent e) {
                  int x = (int) e.getX();
                  // With a 480-pixel-wide screen, presses left of x = 400 open the dialog; the
                  // right-most 80 pixels are left for dragging.
                  if (x < (metrics.widthPixels - 80))
                	  context.showDialog(DIALOG_EDIT_GAME);
                }
            });

    		// The detector is a static field replaced on every bind, so all rows feed the latest
    		// detector; its callback does not depend on the row.
    		rowView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (mGestureDetector != null) {
                        mGestureDetector.onTouchEvent(event);
                    }
                    // Returning false lets the touch still reach the click and long-click
                    // listeners.
                    return false;
                }
            });
    		
    		rowView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					isLongPress = true;
					// Records this row's game for the edit dialog; returning false leaves the long
					// press unconsumed.
					selectedGame = game;
					
					return false;
				}
    			
    		});
    		rowView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
				    Intent gameDetail = new Intent(context, GameDetailActivity.class);
                    Bundle bundleGameDetail = new Bundle();
                        bundleGameDetail.putParcelable("game", game);
                        bundleGameDetail.putString("classIntent", "gameDetail");
                        gameDetail.putExtras(bundleGameDetail);
                        
                     // take the tab content out of the current Activity
                        String random = Double.toString(Math.random() * 1000);
					    View gameDetailView = TabGroup3.tabGroup3.getLocalActivityManager().startActivity("GameDetail" + Integer.toString(game.getProductId()) + random, gameDetail).getDecorView();
					     
					    // replace the tab content with the new View
					    TabGroup3.tabGroup3.replaceView(gameDetailView, "GameDetail" + Integer.toString(game.getProductId()) + random);
				}
			});

    		// A cache hit shows the image at once. A miss shows the boxart placeholder and asks
    		// the activity to load it; onLoadPhoto fills the row later.
    		BitmapDrawable photo = GameTileImage.quickGetImage("150x150", Integer.toString(game.getProductId()), context);
    		if (photo != null){
    			holder.imageView.setBackgroundResource(R.drawable.boxart);
    			holder.imageView.setImageDrawable(photo);
    		}
    		else {	
	    			holder.imageView.setBackgroundResource(R.drawable.boxart);
	    			holder.imageView.setImageResource(R.drawable.boxart);
	    			context.loadPhoto(Integer.toString(game.getProductId()));
    			
    		}
    		
	    	return rowView;
	    }

	    public void moveGame(int from, int to) {
    		// Get the item and remove it
    		Game game = games.get(from);
    		
    		// Example: moving from 0 to 2 in [A, B, C] gives [B, C] and then [B, C, A]; the index
    		// "to" is applied after the removal.
    		games.remove(from);
    		
    		games.add(to, game);
    		
    		notifyDataSetChanged();
    		
    		// The new order is sent to the server after each drop, without waiting for an earlier
    		// upload to finish.
    		new UpdateQueueTask(context).execute(); 
	    }
	    
	    public void moveGameToTop(Game game) {
    		// Get the item and remove it
    		games.remove(game);
	    	
    		// Removal uses Game.equals, then the game is put back at index 0.
    		games.add(0, game);
    		
    		notifyDataSetChanged();
    	}
	    
	    public void deleteGameFromQueue(Game game) {
	    	
    		games.remove(game);
    		
    		notifyDataSetChanged();
	    }
	    
	    
	    
	    @SuppressWarnings("unchecked")
		private class UpdateQueueTask extends UserTask<Void, Void, String> {
			public QueueOnListActivity context;
	    	
	    	public UpdateQueueTask(QueueOnListActivity context) {
	    		this.context = context;
	    	}
	    	
			@Override
			protected void onPreExecute() {
		        
			}
	
			@Override
			protected String doInBackground(Void... params) {
	
				try {
					
					String list = "";
	    			
					// Builds a comma-separated id list; for games 12, 7 and 30 this gives
					// "12,7,30,", and the trailing comma is cut below.
					for(Game gameInQ : games) {
						list += Integer.toString(gameInQ.getProductId())+",";
					}
					list = list.substring(0, list.length()-1);
					
					Hashtable<String, String> parameterList = new Hashtable<String, String>();
					parameterList.put("gameIds", list);
					GCApplicationContext appContext = (GCApplicationContext) context.getApplicationContext();
					parameterList.put("version", Integer.toString(appContext.getGameQueueProfile().getVersion()));
			        QueueSignOnParser parser = (QueueSignOnParser)BaseParserFactory.getQueueParser(ParserType.UPDATEGAMEQUEUE, context, parameterList);
	    			
	    			GameQueueProfile gameQueueProfile = parser.parse();
	    			appContext.setGameQueueProfile(gameQueueProfile);
					
				}catch(Throwable t) {
				}
				
				return "Done";
			}
			
			@Override
			protected void onPostExecute(String result) {
		    }
	    }
	    
	    static class ViewHolder {
	        /**
	         * Serves as the row's identity in findViewWithTag lookups.
	         */
	        String productId;
	        TextView gameTitle, details, category;
	        ImageView imageView, imageTV;
	    	@Override
	    	public boolean equals(Object holder) {
	    		ViewHolder other = (ViewHolder)holder;
	    		// Two holders are equal when their product ids match, so a fresh holder carrying
	    		// only an id can find the row tagged with the real holder.
	    		return other != null && other instanceof ViewHolder && productId.equals(other.productId);
	    	}
	    }
	    
    }

    public void loadPhoto(String productId) {

    	// Only start a task if none is running for this product
    	if (!loadGameTileImageTasks.containsKey(productId)) {

        	// Execute the new one
        	LoadGameTileImageTask task = (LoadGameTileImageTask) new LoadGameTileImageTask(this, "150x150", productId).execute(productId);
        	// The map entry blocks duplicate requests for this product until onLoadPhoto removes
        	// it.
        	loadGameTileImageTasks.put(productId, task);
    	}
    	
    }
    
    // Called by the task when it is done.
    public void onLoadPhoto(Drawable photo, Object productId) {

    	// Important: If photo is null, do not throw away your placeholder!
    	
    	// This task has finished so we do not need to keep track of it anymore
    	loadGameTileImageTasks.remove((String)productId);

    	// Now update the view.
    	GameAdapter.ViewHolder holder = new GameAdapter.ViewHolder();
    	// findViewWithTag calls equals on this holder, matching the row whose tag holds the same
    	// productId.
    	holder.productId = (String)productId;
    	
    	// No view is found when the row is not currently shown.
    	View gameView = getListView().findViewWithTag(holder);
    	if (gameView == null) return;
    	// A null photo leaves the boxart placeholder that getView set.
    	if (photo != null) {
    		((ImageView)gameView.findViewById(R.id.gameimage)).setImageDrawable(photo);
    	}
    }

    @Override public Context getContext() {
		return this;
	}
}
