/*
 * Keeps a stack of child activity views for the news tab, rooted at NewsList, with no extras
 * forwarded. Other screens push views with replaceView, back pops them, and getHistoryCount
 * reports the current depth. Two parallel lists hold each view and its activity id at matching
 * indexes.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

public class TabGroup2 extends ActivityGroup {
	
	public static TabGroup2 tabGroup2;
    private ArrayList<View> history;
	private ArrayList<String> historyActivityIds;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		history = new ArrayList<View>();
		historyActivityIds = new ArrayList<String>();
		tabGroup2 = this;
		View v= getLocalActivityManager().startActivity("NewsList", new Intent(this, NewsList.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		replaceView(v,"NewsList");
		
	}
	
	/**
	 * Returns 1 while only the NewsList root is shown.
	 */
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
	
	public void back() {
		if(history.size() > 0) {
			history.remove(history.size()-1);
			// The two lists must stay the same length, because the last id names the child that is
			// destroyed along with the popped view.
			getLocalActivityManager().destroyActivity(historyActivityIds.get(historyActivityIds.size()-1), true);
			historyActivityIds.remove(historyActivityIds.size()-1);
			if(history.size() == 0) {
				// Popping the root view leaves nothing to show, so the whole group closes.
				finish();
			} else{
				setContentView(history.get(history.size()-1));
			}
		} else {
			finish();
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Menu and Back are consumed, and every other key returns false.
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
}
