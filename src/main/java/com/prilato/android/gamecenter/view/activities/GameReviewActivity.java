/*
 * Shows one game review as HTML in a web view. onCreate reads the review id, review type and game
 * from the intent extras and builds a filter map from the id. It then loads the review through a
 * parser before any view work is done. The parsed body goes through a fixed chain of string
 * substitutions and is handed to the WebView. onStart reports a page view and an analytics event
 * keyed by platform and review type, and onResume records this class as the top module activity in
 * the application context.
 */
package com.prilato.android.gamecenter.view.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.BaseParserFactory;
import com.prilato.android.gamecenter.model.FilterMaps;
import com.prilato.android.gamecenter.model.GameReviewParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.Review;

import java.util.Hashtable;

public class GameReviewActivity extends BaseActivity 
{
	/**
	 * Bundle.getInt returns 0 when the key is absent, so a missing extra gives the filter id "0".
	 */
	private int reviewId = 0;
	private String reviewType;
	private Game game;
	private Hashtable<String, String> filters;
	private Review review;
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.gamereview);
		
		Bundle b = getIntent().getExtras();
		reviewId = b.getInt("reviewId");
		reviewType = b.getString("reviewType");
		game = b.getParcelable("game");		
		
		filters = FilterMaps.GetReviewMap(Integer.toString(reviewId));
		// This must follow the filters assignment because loadFeed reads that field, and it blocks
		// onCreate until the parser returns.
		loadFeed(ParserType.REVIEW);
		
		WebView webView = (WebView) findViewById(R.id.webview);
		
		// clean up the review markup and styling before display
		String strReviewBody = "";
		// replaceFirst treats its first argument as a regular expression and changes only the
		// first match. Concatenating onto "" leaves the body unchanged.
		strReviewBody = strReviewBody.concat(review.getBody().replaceFirst("245", "237"));
		// loadData treats non-base64 data as URL-encoded, so a bare percent sign would start an
		// escape sequence. Escaping it first keeps it literal.
		strReviewBody = strReviewBody.replace("%", "%25");
		strReviewBody = strReviewBody.replace(" ñ ", " - ");
		strReviewBody = strReviewBody.replace("©", "&copy;");
		strReviewBody = strReviewBody.replace("È", "e");
		// This runs after the &copy; substitution, which contains no "&amp;", so that entity is
		// left intact.
		strReviewBody = strReviewBody.replace("&amp;", "&");
		strReviewBody = strReviewBody.replace("Ö", "...");
		strReviewBody = strReviewBody.replace(" – ", " - ");
		// These two style edits match only these exact substrings, and a body with different
		// spacing passes through unchanged.
		strReviewBody = strReviewBody.replace("body { margin: 5px 5px 0 5px", "body { margin: 0px 0 0 0px");
		strReviewBody = strReviewBody.replace("-webkit-border-radius: 10px;", "-webkit-border-radius: 7px; border: 0px solid black;");
		
		webView.loadData( strReviewBody, "text/html", "US-ASCII");
		
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// set the current activity
		GCApplicationContext appContext = (GCApplicationContext) getApplicationContext();
	    appContext.setTopGameModulesActivityClassInStack(GameReviewActivity.class);		
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The argument order of platform, review type and product id must match the placeholders
		// in the string resource.
		tracker.trackPageView(String.format(getString(R.string.platform_game_review_google),game.getPlatform(), reviewType, Integer.toString(game.getProductId())));
    		
		FlurryAgent.onEvent(String.format(getString(R.string.platform_game_review_flurry), game.getPlatform(), reviewType));
	}
	
    @Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}  

    /**
     * Fills the review field from the parser the factory returns for type, using the filters
     * field.
     */
    private void loadFeed( ParserType type)
    {
        try 
        { 	
        	// Any Throwable from creating or running the parser is swallowed, and review is left
        	// empty.
        	GameReviewParser parser = (GameReviewParser) BaseParserFactory.getParser(this, type, filters );
        	review = parser.parse(); 
        } 
        catch (Throwable t) 
        {         	
        	review = new Review();
        }
    }    
}
