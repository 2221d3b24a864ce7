/*
 * Lists the reviews for one game and review type as inflated rows under a shared header. onCreate
 * reads the game and review type from the extras, loads the review list through a parser, builds
 * the header, and adds one row per review. Each row's view id is set to its review id.
 * gameReviewClickHandler passes on the id of the view it receives as "reviewId" to open
 * GameReviewActivity with the same game and type. A receiver registered at the end of onCreate and
 * unregistered in onDestroy rebuilds the header whenever the login-status broadcast arrives.
 */
package com.prilato.android.gamecenter.view.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.BaseParserFactory;
import com.prilato.android.gamecenter.model.FilterMaps;
import com.prilato.android.gamecenter.model.GameReviewsParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.ResourceUtility;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.Review;

import java.util.ArrayList;
import java.util.Hashtable;

public class GameReviewsActivity extends BaseActivity 
{
	private String reviewType;
	private ArrayList<Review> reviews;	
	private LayoutInflater mInflater;
	private Game game;

	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.gamereviews);
		
		Bundle b = getIntent().getExtras();
		game = b.getParcelable("game");
		reviewType = b.getString("reviewType");
		
		String gameId = Integer.toString(game.getProductId());
		// The filter map is keyed by the product id as text and the review type. The two trailing
		// literals are passed through as they stand.
		Hashtable<String, String> filters = FilterMaps.GetReviewsMap( gameId, reviewType, "75", "1"); 
		// This fills the reviews field. A failed load is swallowed inside loadFeed and leaves the
		// field as an empty list.
		loadFeed(ParserType.REVIEWS, filters);
		
		// The inflater is kept in a field because the broadcast receiver reuses it later to
		// rebuild the header.
		mInflater = LayoutInflater.from(this);		
		
		// build the common header
		ResourceUtility.BuildCommonHeader(this, mInflater, game);
		
		// populate reviews
		LinearLayout pageContainer = (LinearLayout) findViewById(R.id.pageContainer);		
		// With an empty list no rows are added, and the page shows only the header.
		for(Review review : reviews)
		{
			LinearLayout reviewRow = (LinearLayout) mInflater.inflate(R.layout.reviewrow, null);

    		ResourceUtility.SetRoundedCorners(this.reviews, review, reviewRow, false);
    		// The view id carries the review id so the click handler can recover it. Two reviews
    		// with the same id would give two views with the same id in the container.
    		reviewRow.setId(review.getReviewId());
			TextView tv2 = (TextView) reviewRow.findViewById(R.id.rating);
			// Formatter rounds half-up here, so a rating of 3.6 shows "4" and 4.5 shows "5", and
			// it uses the default locale.
			tv2.setText(String.format("%.0f", review.getRating())); // %.0f gets rid of decimal point
			SpannableStringBuilder sb = new SpannableStringBuilder("");
			// The row body reads "by " plus the author, a space and a newline, then the review
			// text.
			sb.append("by " + review.getBy())
				.append(" \n")
				.append(review.getBody());
			tv2 = (TextView)reviewRow.findViewById(R.id.reviewtitle);
			tv2.setText(review.getTitle());
			tv2 = (TextView)reviewRow.findViewById(R.id.reviewbody);	
			tv2.setText(sb);			
       		tv2.setText(sb);

       		pageContainer.addView(reviewRow);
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
	        	// The header is rebuilt with the same inflater and game used in onCreate, so the
	        	// current login state is reflected.
	        	ResourceUtility.BuildCommonHeader(GameReviewsActivity.this, mInflater, game); 
	        }
	    }
	}; 

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
    	// This pairs with the registration in onCreate, and unregisterReceiver throws
    	// IllegalArgumentException for a receiver that is not registered.
    	unregisterReceiver(onLoggedInStatusChanged);
	}	
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// set the current activity
		GCApplicationContext appContext = (GCApplicationContext) getApplicationContext();
	    appContext.setTopGameModulesActivityClassInStack(GameReviewsActivity.class);		
	}	
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The argument order of platform, review type and product id must match the string
		// resource's placeholders.
		tracker.trackPageView(String.format(getString(R.string.platform_game_reviews_google),game.getPlatform(), reviewType, Integer.toString(game.getProductId())));
    		
		FlurryAgent.onEvent(String.format(getString(R.string.platform_game_reviews_flurry), game.getPlatform(), reviewType));
	}
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}    
    
    public void gameReviewClickHandler(View view)
    {
    	Intent startNewActivityIntent = new Intent(GameReviewsActivity.this, GameReviewActivity.class);    	
    	final Bundle startNewActivityBundle  = new Bundle();	    	
    	startNewActivityBundle.putParcelable("game", game);
    	// For a review row this is the review id set in onCreate.
    	startNewActivityBundle.putInt("reviewId", view.getId());   
    	startNewActivityBundle.putString("reviewType", reviewType);   
    	startNewActivityBundle.putString("classIntent", "gameReview");
    	startNewActivityIntent.putExtras(startNewActivityBundle);
    	// The tag is the target class name followed by a random number in [0, 1000) as text, so
    	// each opening gets a distinct tag. getComponent is non-null because the intent names its
    	// class explicitly.
    	ResourceUtility.OpenNewActivityInCorrectTab( GameReviewsActivity.this, startNewActivityIntent, startNewActivityIntent.getComponent().getClassName() + Double.toString(Math.random() * 1000));
    }
    
    /**
     * Any Throwable from creating or running the parser is swallowed, and reviews is set to
     * an empty list.
     */
    private void loadFeed(ParserType type, Hashtable<String, String> filters)
    {
        try 
        { 	
        	GameReviewsParser parser = (GameReviewsParser) BaseParserFactory.getParser(this, type, filters );
        	reviews = parser.parse(); 
        } 
        catch (Throwable t) 
        {         	
        	reviews = new ArrayList<Review>();
        }
    }
}
