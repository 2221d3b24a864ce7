/*
 * Shows the cheat codes for one game, which arrives as a parcelable under the "game" extra.
 * onCreate builds term filters from the product id, parses the codes feed, and draws the common
 * header. For each cheat it inflates a row with title and description, plus one nested row per
 * code/effect pair. Analytics are sent in onStart and this class is recorded in the application
 * context on resume. A receiver, registered in onCreate and removed in onDestroy, rebuilds the
 * header on its action.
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
import com.prilato.android.gamecenter.model.GameCheatCodeParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.ResourceUtility;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.GameCheatCode;
import com.prilato.android.gamecenter.model.entities.GameCheatCodeEffect;

import java.util.ArrayList;
import java.util.Hashtable;

public class GameCheatsCodesActivity extends BaseActivity {

	/**
	 * Set by loadFeed; it becomes an empty list when loading throws, so no cheat rows are drawn.
	 */
	private ArrayList<GameCheatCode> gameCheats;
	private Game game;
	/**
	 * Stored as a field because the receiver needs it to rebuild the header after onCreate.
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
		filters = FilterMaps.GetCheatCodesMap(gid);
		
		// Runs after filters is set, since loadFeed reads it, and before the loop that iterates
		// gameCheats.
		loadFeed(ParserType.CHEATCODES);
		
	    //use layout inflater for building dynamic screen content
	    mInflater = LayoutInflater.from(this);
	    
	    //build common header section into layout
	    ResourceUtility.BuildCommonHeader(this,mInflater, this.game);
	    
	    //get a hook to the layout so we can dynamically insert new elements
        LinearLayout pageContainer = (LinearLayout)findViewById(R.id.pageContainer);
        
        TextView cheattitle = (TextView)findViewById(R.id.cheattitle);
        cheattitle.setText("Cheat Codes");
        
        for (GameCheatCode obj : gameCheats)
        {
        	LinearLayout row = (LinearLayout)mInflater.inflate(R.layout.gamecheatcoderow, null);
        	// Code/effect rows go into this inner layout rather than straight into the outer row.
        	LinearLayout backgroundrow = (LinearLayout) row.findViewById(R.id.cheatbackground);
        	//set rounded corner drawable
        	ResourceUtility.SetRoundedCorners(gameCheats, obj, row, true);
        	
            TextView header = (TextView)row.findViewById(R.id.header);
            header.setText(obj.getTitle());
            
            TextView description = (TextView)row.findViewById(R.id.description);
            description.setText(obj.getDescription());
            
            // Each cheat's effects become nested rows; an empty list leaves a row with only its
            // title and description.
            ArrayList<GameCheatCodeEffect> codeEffects = obj.getCodeEffects();
            
            // Every effect row is inserted at index 3 of backgroundrow, which pushes earlier ones
            // down, so effects show in reverse order: A, B, C end up as C, B, A. addView throws if
            // backgroundrow has fewer than three children, so the row layout must supply them.
            for (GameCheatCodeEffect codeEffect : codeEffects)
            {
	            LinearLayout codeEffectRow = (LinearLayout)mInflater.inflate(R.layout.gamecheatcodeeffectrow, null);
	            
	            TextView code = (TextView)codeEffectRow.findViewById(R.id.code);
	            code.setText(codeEffect.getCode());
	            
	            TextView effect = (TextView)codeEffectRow.findViewById(R.id.effect);
	            effect.setText(codeEffect.getEffect());
	            
	            //insert each code/effect row at a fixed position inside the row background
	            backgroundrow.addView(codeEffectRow,3);
            }
            //add constructed row to page container
            pageContainer.addView(row);
        }
        
        // Registered once mInflater and game are set, because the receiver reads both; paired with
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
    	
    	appContext.setTopGameModulesActivityClassInStack(GameCheatsCodesActivity.class);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// super.onStart() comes first because BaseActivity.onStart assigns tracker, which is used
		// on the next line.
		tracker.trackPageView(String.format(getString(R.string.platform_game_cheatcodes_google),this.game.getPlatform(),Integer.toString(this.game.getProductId())));
		FlurryAgent.onEvent(String.format(getString(R.string.platform_game_cheatecodes_flurry),this.game.getPlatform()));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Nothing needed here.
    }
	
    private void loadFeed(ParserType parserType) {
  	  try {
  		  	GameCheatCodeParser parser = (GameCheatCodeParser) BaseParserFactory.getParser(this,parserType,this.filters);
           	gameCheats = parser.parse();
          
         } catch (Throwable t){
         	// Any throwable yields an empty list, so the screen still shows its header and title.
         	gameCheats = new ArrayList<GameCheatCode>();
         	
         }
  	  
    }
    
    BroadcastReceiver onLoggedInStatusChanged = new BroadcastReceiver() {
        public static final String CUSTOM_INTENT = "com.prilato.android.gamecenter.intent.action.ARRG";
        @Override
        public void onReceive(Context context, Intent intent) {

        	// The filter already limits delivery to this action; the header is rebuilt with the
        	// inflater and game kept from onCreate.
        	if (intent.getAction().equals(CUSTOM_INTENT))
        	{
        	    ResourceUtility.BuildCommonHeader(GameCheatsCodesActivity.this, mInflater, GameCheatsCodesActivity.this.game);
        	}
        }
    };
}
