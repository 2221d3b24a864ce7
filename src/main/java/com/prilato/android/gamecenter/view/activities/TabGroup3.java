/*
 * Picks this tab's root screen from two keys saved in shared preferences. If either key is empty,
 * the root is the PrilaTo screen; otherwise it is the Queue screen. StartQueueOrPrilaTo makes this
 * choice and pushes the root. resetRoot and back rebuild the stack from scratch, so changes to the
 * stored keys take effect, and onResume checks the keys again. Views and their activity ids sit in
 * two parallel lists, as in the other tab groups.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

public class TabGroup3 extends ActivityGroup {
	public static TabGroup3 tabGroup3;
	private ArrayList<View> history;
	private ArrayList<String> historyActivityIds;
	SharedPreferences prefs;
	/**
	 * Hold the values read last, refreshed by StartQueueOrPrilaTo and by onResume.
	 */
	String auth_key;
	String session_key;
	public static final String PREFS_NAME = "GameCenterPreferencesFile";
	private static final String PREFS_GF_AUTHENTICATED_KEY = "gfauthenticatedkey";
	private static final String PREFS_GF_SESSION_KEY = "gfsessionkey";
	private static final String PREFS_GF_EMAIL = "gfemail";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		history = new ArrayList<View>();
		historyActivityIds = new ArrayList<String>();
		tabGroup3 = this;
		
		StartQueueOrPrilaTo();
	}
		
	public int getHistoryCount()
	{
		return history.size();
	}
	public void replaceView(View v) {
		replaceView(v, getLocalActivityManager().getCurrentId());
	}
	
	public void replaceView(View v,String id) {
		history.add(v);
		historyActivityIds.add(id);
		setContentView(v);
	}
	
	/**
	 * Drops every stacked view and child activity, then chooses the root again from the current
	 * preferences.
	 */
	public void resetRoot(View v) {						
		history.clear();
		getLocalActivityManager().removeAllActivities();
		historyActivityIds.clear();
		StartQueueOrPrilaTo();
	}
	
	public void back() {
		if(history.size() > 0) {
			history.remove(history.size()-1);
			getLocalActivityManager().destroyActivity(historyActivityIds.get(historyActivityIds.size()-1), true);
			historyActivityIds.remove(historyActivityIds.size()-1);
			if(history.size() == 0) {
				finish();
			} else if(history.size() == 1) {
				// Returning to the root does not reuse the saved root view but rebuilds it. For
				// example, with the stack [PrilaTo, X] and both keys now saved, Back shows Queue.
				history.clear();
				getLocalActivityManager().removeAllActivities();
				historyActivityIds.clear();
				StartQueueOrPrilaTo();
			} else{
				setContentView(history.get(history.size()-1));
			}
		} else {
			finish();
		}
	}
	
	public void StartQueueOrPrilaTo()
	{
		prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		
		auth_key = prefs.getString(PREFS_GF_AUTHENTICATED_KEY,"");
		session_key = prefs.getString(PREFS_GF_SESSION_KEY,"");
					
		View v;
	    // A missing key reads as "", so a key that is absent and one that is stored empty both
	    // lead to the PrilaTo screen.
	    if(auth_key.equals("") || session_key.equals("")){
	    	v= getLocalActivityManager().startActivity("PrilaTo", new Intent(this, PrilaToActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
			replaceView(v,"PrilaTo");
		} else {
			Window childActivity = getLocalActivityManager().startActivity("Queue", new Intent(this, QueueActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			v = childActivity.getDecorView();
			replaceView(v,"Queue");
			
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			
    		Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
			ret = true;       
        } else if(keyCode == KeyEvent.KEYCODE_BACK)  {
        	back();
        	ret = true;
        }
		return ret;
	}
	@Override
	public void onResume() {
		super.onResume();
		prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		auth_key = prefs.getString(PREFS_GF_AUTHENTICATED_KEY,"");
		session_key = prefs.getString(PREFS_GF_SESSION_KEY,"");

	    // With both keys present, resuming leaves the stack as it is. Otherwise both lists are
	    // cleared and PrilaTo is pushed as the only entry.
	    if(auth_key.equals("") || session_key.equals("")){
			history.clear();
			historyActivityIds.clear();
			View v= getLocalActivityManager().startActivity("PrilaTo", new Intent(this, PrilaToActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
			replaceView(v,"PrilaTo");	
		}
		
	}
}
