/*
 * Shows a summary for one game: one tappable line per cheat category that has a positive count,
 * each labelled with that count. onCreate parses a single statistics object with filters built
 * from the product id, then adds the lines to pageContainer and styles their corners. Tapping a
 * line opens the matching achievements, codes, tips or unlockables screen, passing the same game
 * along. Analytics, the application-context record and the header-rebuilding receiver work as on
 * the other cheat screens.
 */
package com.prilato.android.gamecenter.view.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.BaseParserFactory;
import com.prilato.android.gamecenter.model.FilterMaps;
import com.prilato.android.gamecenter.model.GameCheatStatisticParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.ResourceUtility;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.GameCheatStatistic;

import java.util.ArrayList;
import java.util.Hashtable;

public class GameCheatsStatisticsActivity extends BaseActivity {

	/**
	 * A single summary object, not a list; it stays null if loading throws.
	 */
	private GameCheatStatistic gameCheatStats;
	private Game game;
	private LayoutInflater mInflater;
	private Hashtable<String,String> filters;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setContentView(R.layout.gamecheatsstatistics);
		
		Bundle b = getIntent().getExtras();
		
		//Get passed Game object
		this.game = (Game) b.getParcelable("game");
		
		//get platform game id
		String gid = Integer.toString(game.getProductId());
		
		//set term filters
		filters = FilterMaps.GetCheatStatisticMap(gid);
		
		// Runs after filters is assigned, since loadFeed reads it, and before the count checks
		// below.
		loadFeed(ParserType.CHEATSTATISTIC);
		
	    //use layout inflater for building dynamic screen content
	    mInflater = LayoutInflater.from(this);
	    
	    //build common header section into layout
	    ResourceUtility.BuildCommonHeader(this,mInflater, this.game);
	    
	    //get a hook to the layout so we can dynamically insert new elements
        LinearLayout pageContainer = (LinearLayout)findViewById(R.id.pageContainer);
        
        // Collects only the lines actually added, so corner styling sees the rows that are shown,
        // not all four categories.
        ArrayList<View> views = new ArrayList<View>();
        
	    // Each category appears only with a positive count, in the fixed order achievements,
	    // codes, tips, unlockables. The null check covers a failed load, which leaves no lines.
	    // Example: counts 0, 12, 3, 0 give two lines, "Cheat Codes (12)" and "Tips & Tricks (3)".
	    if (gameCheatStats != null && gameCheatStats.getAchievements() > 0)
	    {
	    	View achievements = CreateOneLiner(pageContainer,"Achievements (" + Integer.toString(gameCheatStats.getAchievements()) + ")","Achievements"); 
	    	views.add(achievements);
	    }
	    if (gameCheatStats != null && gameCheatStats.getCodes() > 0)
	    {
	    	View codes = CreateOneLiner(pageContainer,"Cheat Codes (" + Integer.toString(gameCheatStats.getCodes()) + ")","Codes"); 
	    	views.add(codes);
	    }
	    if (gameCheatStats != null && gameCheatStats.getTips() > 0)
	    {
	    	View tips = CreateOneLiner(pageContainer,"Tips & Tricks (" + Integer.toString(gameCheatStats.getTips()) + ")","Tips"); 
	    	views.add(tips);
	    }
	    if (gameCheatStats != null && gameCheatStats.getUnlockables() > 0)
	    {
	    	View unlockables = CreateOneLiner(pageContainer,"Unlockables (" + Integer.toString(gameCheatStats.getUnlockables()) + ")","Unlockables"); 
	    	views.add(unlockables);
	    }
        
        // Runs after every line is added, so each call sees the final list; the row is passed both
        // as the list item and as the view to style.
        for (View row : views)
        {
        	//set rounded corner drawable
        	ResourceUtility.SetRoundedCorners(views, row, row, false);
        }

        // Registered once mInflater and game are set, because the receiver uses both; onDestroy
        // unregisters it.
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
    	
    	appContext.setTopGameModulesActivityClassInStack(GameCheatsStatisticsActivity.class);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// super.onStart() must come first so BaseActivity.onStart has assigned tracker.
		tracker.trackPageView(String.format(getString(R.string.platform_game_stats_google),this.game.getPlatform(),Integer.toString(this.game.getProductId())));
		FlurryAgent.onEvent(String.format(getString(R.string.platform_game_stats_flurry),this.game.getPlatform()));
	}
	
	/**
	 * Inflates one clickable line, adds it to pageContainer and returns it. intentName must be
	 * final because the anonymous listener reads it when the line is tapped.
	 */
	private View CreateOneLiner (LinearLayout pageContainer, String value, final String intentName)
	{
	    LinearLayout oneliner = (LinearLayout)mInflater.inflate(R.layout.oneliner, null);
	    LinearLayout line = (LinearLayout)oneliner.findViewById(R.id.line);
	    line.setBackgroundColor(Color.BLACK);

	    TextView viewCheats = (TextView)oneliner.findViewById(R.id.header);
	    viewCheats.setText(value);
	    viewCheats.setFocusable(true);

	    oneliner.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View target) {

	        	Intent cheatintent;
	        	// Only "Achievements", "Tips" and "Unlockables" are matched by name; "Codes" and
	        	// any other value fall through to the cheat codes screen.
	        	if (intentName.equals("Achievements"))
	        	{
	        		cheatintent = new Intent(GameCheatsStatisticsActivity.this, GameCheatsAchievementsActivity.class);
	        	}
	        	else if (intentName.equals("Tips"))
	        	{
	        		cheatintent = new Intent(GameCheatsStatisticsActivity.this, GameCheatsTipsActivity.class);
	        	}
	        	else if (intentName.equals("Unlockables"))
	        	{
	        		cheatintent = new Intent(GameCheatsStatisticsActivity.this, GameCheatsUnlockablesActivity.class);
	        	}
	        	else
	        	{
	        		cheatintent = new Intent(GameCheatsStatisticsActivity.this, GameCheatsCodesActivity.class);
	        	}
	        	
	        	// Each target screen reads the game from the "game" extra in its onCreate;
	        	// "classIntent" carries the name used to choose the screen.
	        	Bundle b = new Bundle();
	        	b.putParcelable("game", game);
	        	b.putString("classIntent", intentName);
	        	cheatintent.putExtras(b);
	        	
		        // The last argument is the target class name followed by a random number below
		        // 1000, such as the tips class name plus "417.38…". Repeated taps therefore almost
		        // always pass different strings. getComponent() is non-null because every branch
		        // builds the intent from an explicit class.
		        ResourceUtility.OpenNewActivityInCorrectTab(GameCheatsStatisticsActivity.this, cheatintent, cheatintent.getComponent().getClassName() + Double.toString(Math.random() * 1000));
	        }
	    });


	    pageContainer.addView(oneliner);
	    
	    return oneliner;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Nothing needed here.
    }
	
    private void loadFeed(ParserType parserType) {
  	  try {
  		GameCheatStatisticParser parser = (GameCheatStatisticParser) BaseParserFactory.getParser(this,parserType,this.filters);
           	// parse yields one statistics object; a throw leaves the field null, and the checks in
           	// onCreate allow for that.
           	gameCheatStats = parser.parse();
          
         } catch (Throwable t){
         	
         }
  	  
    }
    
    BroadcastReceiver onLoggedInStatusChanged = new BroadcastReceiver() {
        public static final String CUSTOM_INTENT = "com.prilato.android.gamecenter.intent.action.ARRG";
        @Override
        public void onReceive(Context context, Intent intent) {

        	// Rebuilds the header with the inflater and game stored by onCreate once the
        	// registered action arrives.
        	if (intent.getAction().equals(CUSTOM_INTENT))
        	{
        	    ResourceUtility.BuildCommonHeader(GameCheatsStatisticsActivity.this, mInflater, GameCheatsStatisticsActivity.this.game);
        	}

        }
    };
}
