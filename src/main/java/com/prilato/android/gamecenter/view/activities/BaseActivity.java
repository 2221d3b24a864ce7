package com.prilato.android.gamecenter.view.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.entities.LoadGameTileImageTask;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Base for the game screens. It opens a Flurry session per start/stop pair, holds the shared
 * analytics tracker and the display metrics, and sends the menu key to settings. It receives the
 * box art that the common game header loads.
 */
public class BaseActivity extends Activity implements LoadGameTileImageTask.LoadsPhoto {

	GoogleAnalyticsTracker tracker;
	DisplayMetrics metrics;
	
	@Override
	public void onStart(){
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_analytics_code));
		
		tracker = GoogleAnalyticsTracker.getInstance();
	    
		if (tracker != null)
			tracker.start(getString(R.string.google_analytics_code), this);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        tracker = GoogleAnalyticsTracker.getInstance();
        
   		// Any exception from dispatch makes the tracker start with the app's analytics code.
   		try{
    		tracker.dispatch();
    		
    	}
    	catch(Exception e){
    		tracker.start(getString(R.string.google_analytics_code), this);
    	}
        
        //get window metrics
        metrics = new DisplayMetrics();
        // Filled during onCreate, so subclasses can read metrics once super.onCreate has returned.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        
     }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	tracker.dispatch();
    }
    
    @Override
    public void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		
		if(keyCode == KeyEvent.KEYCODE_MENU){
			Intent settingsintent = new Intent(this, SettingsActivity.class);
			startActivity(settingsintent);
			ret = true;
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back is reported as not handled and super is skipped, so the Activity's default back
			// handling does not run from here.
			ret = false;
		}
		else{
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}

	public void onLoadPhoto(Drawable photo, Object tag) {
		View boxshot = findViewById(R.id.gameboxshot);
		if (photo != null && boxshot != null) {
			((ImageView) boxshot.findViewById(R.id.gameimage)).setImageDrawable(photo);
			findViewById(R.id.boxart).setVisibility(View.GONE);
		}
	}

	public Context getContext() {
		return this;
	}
}
