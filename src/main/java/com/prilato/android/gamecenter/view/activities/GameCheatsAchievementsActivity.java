/*
 * Shows the achievement list for one game, which arrives as a parcelable under the "game" extra.
 * onCreate builds term filters from the game's product id and parses the achievements feed with
 * them. It then draws the common header and inflates one row per achievement into pageContainer.
 * onStart reports a page view and a platform event, and onResume records this class in the
 * application context. A receiver registered in onCreate and removed in onDestroy rebuilds the
 * header when its action is broadcast.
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
import com.prilato.android.gamecenter.model.GameCheatAchievementParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.ResourceUtility;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.GameCheatAchievement;

import java.util.ArrayList;
import java.util.Hashtable;

public class GameCheatsAchievementsActivity extends BaseActivity {
	
	/**
	 * Filled by loadFeed during onCreate; it becomes an empty list when loading throws, so the row
	 * loop then draws nothing.
	 */
	private ArrayList<GameCheatAchievement> gameCheats;
	private Game game;
	/**
	 * Kept as a field because the receiver reuses it to rebuild the header long after onCreate has
	 * returned.
	 */
	private LayoutInflater mInflater;
	private Hashtable<String,String> filters;
	
	@Override
	public void onCreate(Bundle icicle) {
		// Runs BaseActivity setup first, which assigns tracker and the display metrics, before
		// this screen's layout is set.
		super.onCreate(icicle);
		// The layout must be set before any findViewById below, or those lookups return null.
		this.setContentView(R.layout.gamecheats);
		
		Bundle b = getIntent().getExtras();
		
		//Get passed Game object
		this.game = (Game) b.getParcelable("game");
		
		//get platform game id
		String gid = Integer.toString(game.getProductId());
		
		//set term filters
		filters = FilterMaps.GetCheatAchievementsMap(gid);
		
		// Must run after filters is assigned, since loadFeed reads this.filters, and before the
		// row loop, which iterates its result.
		loadFeed(ParserType.CHEATACHIEVEMENTS);
		
	    //use layout inflater for building dynamic screen content
	    mInflater = LayoutInflater.from(this);
	    
	    //build common header section into layout
	    ResourceUtility.BuildCommonHeader(this, mInflater, this.game);
	    
	    //get a hook to the layout so we can dynamically insert new elements
        LinearLayout pageContainer = (LinearLayout)findViewById(R.id.pageContainer);

        TextView cheattitle = (TextView)findViewById(R.id.cheattitle);
        cheattitle.setText("Achievements");
        
        // One inflated row per achievement, in feed order; the whole list goes to
        // SetRoundedCorners along with each row's item.
        for (GameCheatAchievement obj : gameCheats)
        {
        	LinearLayout row = (LinearLayout)mInflater.inflate(R.layout.gamecheatachievementrow, null);
        	
        	//set rounded corner drawable
        	ResourceUtility.SetRoundedCorners(gameCheats, obj, row, true);
        	
            TextView header = (TextView)row.findViewById(R.id.header);
            header.setText(obj.getTitle());
            
            TextView points = (TextView)row.findViewById(R.id.points);
            points.setText(Integer.toString(obj.getPoints()));
            
            TextView instructions = (TextView)row.findViewById(R.id.instructions);
            instructions.setText(obj.getDescription());
            
            //add constructed row to page container
            pageContainer.addView(row);
        }	
        
        // Registered last, once mInflater and game are set, because the receiver uses both;
        // onDestroy unregisters it.
        registerReceiver(onLoggedInStatusChanged, new IntentFilter("com.prilato.android.gamecenter.intent.action.ARRG"));
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		unregisterReceiver(onLoggedInStatusChanged);
	}

	@Override
	public void onResume(){
		super.onResume();
		
    	GCApplicationContext appContext = (GCApplicationContext)getApplicationContext();
    	
    	appContext.setTopGameModulesActivityClassInStack(GameCheatsAchievementsActivity.class);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// super.onStart() must come first because BaseActivity.onStart assigns tracker. game is
		// already set, since onCreate runs before onStart; the product id is passed to the format
		// as text.
		tracker.trackPageView(String.format(getString(R.string.platform_game_achievements_google),this.game.getPlatform(),Integer.toString(this.game.getProductId())));
		FlurryAgent.onEvent(String.format(getString(R.string.platform_game_achievements_flurry),this.game.getPlatform()));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Nothing needed here.
    }
	
    private void loadFeed(ParserType parserType) {
  	  try {
  			GameCheatAchievementParser parser = (GameCheatAchievementParser) BaseParserFactory.getParser(this,parserType,this.filters);
           	gameCheats = parser.parse();
          
         } catch (Throwable t){
         	// Any throwable, errors included, leaves an empty list, so onCreate renders only the
         	// header and title.
         	gameCheats = new ArrayList<GameCheatAchievement>();
         	
         }
  	  
    }
    
    /**
     * Created as a field initializer, so it already exists when onCreate registers it.
     */
    BroadcastReceiver onLoggedInStatusChanged = new BroadcastReceiver() {
        public static final String CUSTOM_INTENT = "com.prilato.android.gamecenter.intent.action.ARRG";
        @Override
        public void onReceive(Context context, Intent intent) {

        	// Rechecks the action that the filter already matches, then rebuilds the header with
        	// the inflater and game stored by onCreate.
        	if (intent.getAction().equals(CUSTOM_INTENT))
        	{
        	    ResourceUtility.BuildCommonHeader(GameCheatsAchievementsActivity.this, mInflater, GameCheatsAchievementsActivity.this.game);
        	}

        }
    };
}
