/*
 * Shows the tips and tricks for one game, which arrives as a parcelable under the "game" extra.
 * onCreate builds term filters from the product id, parses the tips feed, draws the common header,
 * and inflates a title-and-description row per tip into pageContainer. onStart sends analytics,
 * and onResume records this class in the application context. A receiver registered in onCreate
 * and removed in onDestroy rebuilds the header when its action arrives.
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
import com.prilato.android.gamecenter.model.GameCheatTipParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.ResourceUtility;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.GameCheatTip;

import java.util.ArrayList;
import java.util.Hashtable;

public class GameCheatsTipsActivity extends BaseActivity {

	/**
	 * Stays null when loading throws, which is why onCreate checks it before looping.
	 */
	private ArrayList<GameCheatTip> gameCheats;
	private Game game;
	/**
	 * Kept as a field so the receiver can rebuild the header after onCreate.
	 */
	private LayoutInflater mInflater;
	private Hashtable<String,String> filters;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setContentView(R.layout.gamecheats);
		
		Bundle b = getIntent().getExtras();
		
		//Get passed Game object
		this.game = (Game) b.getParcelable("game");
		
		//get platform game id
		String gid = Integer.toString(game.getProductId());
		
		//set term filters
		filters = FilterMaps.GetCheatTipsMap(gid);
		
		// Runs after filters is set, since loadFeed reads it, and before the row loop.
		loadFeed(ParserType.CHEATTIPS);
		
	    //use layout inflater for building dynamic screen content
	    mInflater = LayoutInflater.from(this);
	    
	    //build common header section into layout
	    ResourceUtility.BuildCommonHeader(this,mInflater, this.game);
	    
	    //get a hook to the layout so we can dynamically insert new elements
        LinearLayout pageContainer = (LinearLayout)findViewById(R.id.pageContainer);
        
        TextView cheattitle = (TextView)findViewById(R.id.cheattitle);
        cheattitle.setText("Tips & Tricks");
        
        // A failed load leaves null here rather than an empty list, so only the header and title
        // are shown.
        if (gameCheats != null)
        for (GameCheatTip obj : gameCheats)
        {
        	// One row per tip in feed order, each added to pageContainer after its corners and
        	// texts are set.
        	LinearLayout row = (LinearLayout)mInflater.inflate(R.layout.gamecheattipsrow, null);
        	
        	//set rounded corner drawable
        	ResourceUtility.SetRoundedCorners(gameCheats, obj, row, true);
        	
            TextView header = (TextView)row.findViewById(R.id.header);
            header.setText(obj.getTitle());
            
            TextView description = (TextView)row.findViewById(R.id.description);
            description.setText(obj.getDescription());
            
            //add constructed row to page container
            pageContainer.addView(row);
        }
        
        // Registered once mInflater and game exist, because the receiver uses both; paired with
        // unregisterReceiver in onDestroy.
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
    	
    	appContext.setTopGameModulesActivityClassInStack(GameCheatsTipsActivity.class);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// super.onStart() comes first because BaseActivity.onStart assigns tracker.
		tracker.trackPageView(String.format(getString(R.string.platform_game_tipstricks_google),this.game.getPlatform(),Integer.toString(this.game.getProductId())));
		FlurryAgent.onEvent(String.format(getString(R.string.platform_game_tipstricks_flurry),this.game.getPlatform()));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Nothing needed here.
    }
	
    private void loadFeed(ParserType parserType) {
  	  try {
  		GameCheatTipParser parser = (GameCheatTipParser) BaseParserFactory.getParser(this,parserType,this.filters);
           	// On any throwable the field keeps its previous value, which is null on first
           	// creation.
           	gameCheats = parser.parse();
          
         } catch (Throwable t){
         	
         }
  	  
    }
    
    BroadcastReceiver onLoggedInStatusChanged = new BroadcastReceiver() {
        public static final String CUSTOM_INTENT = "com.prilato.android.gamecenter.intent.action.ARRG";
        @Override
        public void onReceive(Context context, Intent intent) {

        	// Rebuilds the header with the inflater and game kept from onCreate once the
        	// registered action is received.
        	if (intent.getAction().equals(CUSTOM_INTENT))
        	{
        	    ResourceUtility.BuildCommonHeader(GameCheatsTipsActivity.this, mInflater, GameCheatsTipsActivity.this.game);
        	}

        }
    };
}
