/*
 * Shows a game's specifications as title and description rows under the shared header. onCreate
 * reads the game from the extras, builds a filter map from its product id and stores it in a
 * field. loadFeed then reads that field to fetch the specification list. A header is built and one
 * inflated row is added per specification. A receiver registered at the end of onCreate and
 * removed in onDestroy rebuilds the header on the login-status broadcast. onStart reports a page
 * view and an analytics event keyed by platform.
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
import com.prilato.android.gamecenter.model.GameSpecsParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.ResourceUtility;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.GameSpecification;

import java.util.ArrayList;
import java.util.Hashtable;

public class GameSpecsActivity extends BaseActivity
{
	/**
	 * Assigned only by loadFeed, so after onCreate's load it holds either the parsed list or an
	 * empty one.
	 */
	ArrayList<GameSpecification> gameSpecs;
	Game game;
	private LayoutInflater mInflater;

	/**
	 * Must be set before loadFeed runs, since loadFeed reads it instead of taking a parameter.
	 */
	private Hashtable<String, String> filters;
    	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.gamespecs);
		
		Bundle b = getIntent().getExtras();
		game = b.getParcelable("game");		
				
		String gameId = Integer.toString(game.getProductId());		
		filters = FilterMaps.GetGameSpecificationMap(gameId);
		// This runs the parser on the calling thread, so onCreate waits until it returns or fails.
		loadFeed(ParserType.GAMESPECIFICATION);		
		
		mInflater = LayoutInflater.from(this);		
		ResourceUtility.BuildCommonHeader(this, mInflater, game);

		// populate specs
		LinearLayout pageContainer = (LinearLayout) findViewById(R.id.pageContainer);		
		// An empty list adds no rows, leaving only the header on the page.
		for(GameSpecification spec : gameSpecs)
		{
			LinearLayout specs = (LinearLayout) mInflater.inflate(R.layout.specrow, null);
    		
    		ResourceUtility.SetRoundedCorners(gameSpecs, spec, specs, true);
    		
			TextView specHeader = (TextView) specs.findViewById(R.id.specheader);
			specHeader.setText(spec.getTitle());     		

			TextView specDescription = (TextView) specs.findViewById(R.id.specdescription);
			specDescription.setText(spec.getDescription());
			
			pageContainer.addView(specs);
		}
		
		// listen for broadcasts
		registerReceiver(onLoggedInStatusChanged,
				new IntentFilter("com.prilato.android.gamecenter.intent.action.ARRG")
		);		
	}
	
	// broadcast receiver for update of logged in status
	BroadcastReceiver onLoggedInStatusChanged = new BroadcastReceiver() {
	    public static final String CUSTOM_INTENT = "com.prilato.android.gamecenter.intent.action.ARRG";
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        if (intent.getAction().equals(CUSTOM_INTENT)) 
	        {
	        	// The header is rebuilt from the same inflater and game so the login state shown
	        	// is current.
	        	ResourceUtility.BuildCommonHeader(GameSpecsActivity.this, mInflater, game); 
	        }
	    }
	}; 

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
    	// This pairs with onCreate's registration, and unregisterReceiver throws
    	// IllegalArgumentException if the receiver was never registered.
    	unregisterReceiver(onLoggedInStatusChanged);
	}	
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// set the current activity
		GCApplicationContext appContext = (GCApplicationContext) getApplicationContext();
	    appContext.setTopGameModulesActivityClassInStack(GameSpecsActivity.class);		
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Arguments go platform then product id, matching the string resource's placeholders.
		tracker.trackPageView(String.format(getString(R.string.platform_game_specs_google),game.getPlatform(), Integer.toString(game.getProductId())));
    		
		FlurryAgent.onEvent(String.format(getString(R.string.platform_game_specs_flurry), game.getPlatform()));
	}
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}    
	


    /**
     * Any Throwable from creating or running the parser is swallowed, and gameSpecs is set to an
     * empty list.
     */
    private void loadFeed( ParserType type)
    {
        try 
        { 	
        	// If the factory returns another parser type for this ParserType, the cast throws
        	// ClassCastException. The Throwable catch absorbs it, which leaves an empty list.
        	GameSpecsParser parser = (GameSpecsParser) BaseParserFactory.getParser(this, type, filters );

        	gameSpecs = parser.parse(); 
        } 
        catch (Throwable t) 
        {         	
        	gameSpecs = new ArrayList<GameSpecification>();
        }
    }    
}
