/*
 * Shows a stack of child activity views inside a single tab, rooted at the game list, which
 * receives any extras from the launching intent. Other screens push views with replaceView and pop
 * them with back. Two parallel lists keep each view and its local activity id at the same index.
 * Back pops this stack, and Menu opens settings.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

public class TabGroup1 extends ActivityGroup {
	public static TabGroup1 tabGroup1;
	private ArrayList<View> history;
	private ArrayList<String> historyActivityIds;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		history = new ArrayList<View>();
		historyActivityIds = new ArrayList<String>();
		tabGroup1 = this;
		Intent intentGameList = new Intent(this, GameList.class);
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			intentGameList.putExtras(b);
		}
		
		// The child runs under the id "GameList", and its decor view becomes the bottom of the
		// stack.
		View v = getLocalActivityManager().startActivity("GameList", intentGameList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
		replaceView(v,"GameList");
	}
	
	public void replaceView(View v) {
		// Takes the id from the local activity manager's current activity, so call this right
		// after starting the child whose view is passed in.
		replaceView(v, getLocalActivityManager().getCurrentId());
	}

	public void replaceView(View v,String id) {
		history.add(v);
		historyActivityIds.add(id);
		setContentView(v);
	}
	
	/**
	 * Pops the top view and destroys the matching child, and an emptied stack finishes the group.
	 * Landing on the root also broadcasts the READY action. For example, the stack [GameList,
	 * detail] becomes [GameList], shows it and sends the broadcast.
	 */
	public void back() {
		if(history.size() > 0) {
			history.remove(history.size()-1);
			getLocalActivityManager().destroyActivity(historyActivityIds.get(historyActivityIds.size()-1), true);
			historyActivityIds.remove(historyActivityIds.size()-1);
			if(history.size() == 0) {
				finish();
			} else if(history.size() == 1) {
				setContentView(history.get(history.size()-1));
				Intent i = new Intent();
				i.setAction("com.prilato.android.gamecenter.intent.action.READY");
				sendBroadcast(i);
			} else{
				setContentView(history.get(history.size()-1));
			}
		} else {
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu and Back return true and are consumed, while other keys return false without
		// reaching super.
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
