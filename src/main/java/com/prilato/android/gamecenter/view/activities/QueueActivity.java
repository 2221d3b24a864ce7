package com.prilato.android.gamecenter.view.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;

/**
 * Hosts the two queue tabs: games on the list (index 0) and games out (index 1). Each tab's
 * indicator view also gets its own click listener and shading, kept in step by switchTabs.
 */
public class QueueActivity extends TabActivity {
	private TabHost mTabHost;
	private String requestedTab;
	private static final int INFO = 10;
	private View tabGamesOnMyList;
	private View tabGamesIHaveOut;
	int errorCodeId = -1; // -1: no error to show
	int addedGameId; //Check if Game shuld be added to the queue
	 
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.queue);
		TabHost.TabSpec spec; //Tabs for the tablayout
		Intent intent; //Intent to be used together with the tabs		
		Bundle bundle = this.getIntent().getExtras();
		
			// load my default tab
			requestedTab = "InQ";
			// With no extras the bundle is null and containsKey throws; the catch then leaves
			// requestedTab as "InQ", addedGameId at 0 and errorCodeId at -1.
			try{
				if(bundle.containsKey("requestedTab")){
					requestedTab = bundle.getString("requestedTab");
				}
				if(bundle.containsKey("addedGameId")){
					addedGameId = bundle.getInt("addedGameId");
				}
				if(bundle.containsKey("errorCodeId")){
					errorCodeId = bundle.getInt("errorCodeId");
				}
			}
			catch(Exception e) { //Prevent null exception of bundles with null values
			}
			
			//Create and initiate intents and bundles
			intent = new Intent(this, QueueOnListActivity.class);
			// Only the first tab's intent carries addedGameId and errorCodeId; the games-out tab
			// is started with no extras.
			Bundle localBundle = new Bundle();
			localBundle.putInt("addedGameId", addedGameId);
			localBundle.putInt("errorCodeId", errorCodeId);
			intent.putExtras(localBundle);
			
			//Set tab and tab layout1 and layout2
			mTabHost = getTabHost();
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			tabGamesOnMyList  = vi.inflate(R.layout.tabgamesonmylist, null);
			tabGamesIHaveOut  = vi.inflate(R.layout.tabgamesihaveout, null);
			
			// These tag strings must match the one compared in TabClickListener.onClick, or every
			// click selects the second tab.
			tabGamesOnMyList.setTag("tabGamesOnMyList"); //Set tag to be used for the OnClickListener
			tabGamesIHaveOut.setTag("tabGamesIHaveOut"); //Set tag to be used for the OnClickListener
			
			tabGamesOnMyList.setClickable(true);
			tabGamesIHaveOut.setClickable(true);

			spec = mTabHost.newTabSpec("tab_test1").setIndicator(tabGamesOnMyList).setContent(intent);
			mTabHost.addTab(spec);
	
			
			intent = new Intent(this, QueueGamesOutActivity.class);
			spec = mTabHost.newTabSpec("tab_test2").setIndicator(tabGamesIHaveOut).setContent(intent);
			mTabHost.addTab(spec);
		 	
			// Only the exact value "AtHome" opens the second tab; any other value, including the
			// "InQ" default, opens the first.
			if(requestedTab.equals("AtHome")){
				 switchTabs(1);
            }
			else
			{
				switchTabs(0);	
			}
			
			//Add listeners to the tabs to be able to switch between the tabs
			tabGamesOnMyList.setOnClickListener(new TabClickListener());
			tabGamesIHaveOut.setOnClickListener(new TabClickListener());
						
			}
	
     @Override
     public void onNewIntent (Intent intent){
 		Bundle bundle = intent.getExtras();
        // The tab choice is reset on every new intent, but addedGameId and errorCodeId keep their
        // earlier values when the new extras lack them.
        requestedTab = "InQ"; // default tab to select
        
        try{
			if(bundle.containsKey("addedGameId")){
				addedGameId = bundle.getInt("addedGameId");
			}
			if(bundle.containsKey("errorCodeId")){
				errorCodeId = bundle.getInt("errorCodeId");
			}
			if(bundle.containsKey("requestedTab")){
				requestedTab = bundle.getString("requestedTab");
			}
        }	  	
		catch(Exception e) { //Prevent null exception of bundles with null values
		}
		
		if(requestedTab.equals("AtHome")){
			switchTabs(1);
		}
		else{
			switchTabs(0);
		}
		
     }
	/**
	 * Switches tabs background image
     * @param index One of the tabs in the layout. Put in number of the tab to switch to.
	 */
    public void switchTabs(int index) {
   	 	LinearLayout tabGamesIHaveOutLayout = (LinearLayout) tabGamesIHaveOut.findViewById(R.id.tab_gamesihaveout);
		LinearLayout tabGamesOnMyListLayout = (LinearLayout)tabGamesOnMyList.findViewById(R.id.tab_gamesonmylist);
		mTabHost.setCurrentTab(index);
		if(index==0){
			tabGamesIHaveOutLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_shadow_right));	
			tabGamesOnMyListLayout.setBackgroundDrawable(null);
		}
		else{
			tabGamesOnMyListLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_shadow_left));	
			tabGamesIHaveOutLayout.setBackgroundDrawable(null);
		}
    }
    
	@Override
	public void onResume() {
		super.onResume();
		GCApplicationContext appContext = (GCApplicationContext)getApplicationContext();
		// Runs on every resume so the application context always names this class while it is in
		// front.
		appContext.setTopQueueModulesActivityClassInStack(QueueActivity.class);
	}
		
	public void AddGameClick_Handler(View v) {
		final Bundle appData = new Bundle();
		appData.putString("addGame", "true");
		// This activity runs inside a parent, so the search is started there. The "addGame" flag
		// is passed as the string "true", not a boolean.
		getParent().startSearch(null, false, appData, false);
    }
	
	 public boolean onKeyDown(int keyCode, KeyEvent msg) {
		 // Back is consumed and does nothing here. Search is handed to the parent, and all other
		 // keys return false.
		 boolean ret = false; //Let key events through to next layer
		  if (keyCode == KeyEvent.KEYCODE_SEARCH){
					 getParent().startSearch(null, false, null, false);
					 ret = true;
		  }
		  else if(keyCode==KeyEvent.KEYCODE_BACK){
			ret = true;
			}
		  
		  return ret;
	 }
	
	public void InfoClick_Handler(View v) {
		showDialog(INFO);  	
	
    }	
	/**
	 * Listens to clicks on tabs and controls what tab is displayed.
	 */
    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	if (v.getTag().toString().equals("tabGamesOnMyList")) {
               	mTabHost.setCurrentTab(0);
                switchTabs(0);	
            } else {
            	mTabHost.setCurrentTab(1);
                switchTabs(1);
            }
        }
    }
    
    interface OnTabSelectionChanged {
        /**
         * Called whenever a tab is changed.
         *
         * @param tabIndex The index of which tab was selected.
         * @param clicked Whether or not the tab was clicked or selected through scrolling.
         */
        void onTabSelectionChanged(int tabIndex, boolean clicked);
    }
    
    /** 
     * Creates dialog
    */ 
    @Override 
    protected Dialog onCreateDialog(int id) { 
    	AlertDialog alertDialog = null;
           switch (id) {

             case INFO:       	
                // Built on the parent activity because this activity is embedded in it.
                alertDialog = new AlertDialog.Builder(this.getParent())
                   .setIcon(null)
                   .setTitle("Manage My GameQ")
                   .setMessage("Press and hold to delete a game in Q.  Use the icon to the right to reorder games.  Use the \"+\" button above to add games to your Q.")
                   .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) {
                       }
                   })
                   .create();

                break;
              default:
            	  // Unknown ids give null, so showDialog creates no dialog for them.
            	  alertDialog = null;
           }
       return alertDialog;
    } 
}
