/*
 * Lets the user edit the ordered list of game platforms. onCreate reads two comma-separated
 * strings from shared preferences, one for kept and one for removed platforms, splits them into
 * lists, and hands the kept list to PlatformAdapter, which holds that same ArrayList. Deleting a
 * row moves its platform to the removed list, the add dialog moves one back, and dragging reorders
 * rows through the TouchInterceptor drop listener. SavePreferences joins both lists back into
 * preferences on pause, stop and destroy, then broadcasts an order-changed action. Google
 * Analytics starts in onCreate, and a Flurry session runs from onStart to onStop.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.TouchInterceptor;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.ArrayList;

/**
 * 
 *          Settings Activity for Games
 *          Handles the list adapter for adding, deleting, and reordering platforms.
 */
public class SettingsGamesActivity extends ListActivity {
	
	/**
	 * The news settings activity uses this same file name with its own keys, so both screens share
	 * one preferences file.
	 */
	public static final String PREFS_NAME = "GameCenterPreferencesFile";
	public static final String PREFS_PLATFORMSGAMES = "platforms";
	public static final String PREFS_REMOVEDPLATFORMSGAMES = "removedplatforms";
	/**
	 * Dialog id passed to showDialog and removeDialog and matched in onCreateDialog.
	 */
	private static final int ADDPLATFORM_LIST = 0;
    
	private static String CALLBACKURL = "GameCenter://details";
	
	private ArrayList<String> platforms;
	private ArrayList<String> removedPlatforms;
	/**
	 * Used only when nothing has been saved under the platforms key; its order is the first
	 * display order.
	 */
	private final String defaultPlatformList = "X360,PS3,Wii,DS,PS2,PSP,XBOX,GC,GBA";
	private final String removedPlatformList = "";
	
	private ImageView shareButton;
	private TextView shareText;
	
	GoogleAnalyticsTracker tracker;
	
	private ListView mPlatformsList;
	
	/**
	 * onCreate Creates activity and sets up instances of all values in the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		tracker = GoogleAnalyticsTracker.getInstance(); 
		if (tracker != null) {
			tracker.start(getString(R.string.google_analytics_code), this);
		}
	
		setContentView(R.layout.settingsgames);
		platforms = new ArrayList<String>();
		removedPlatforms = new ArrayList<String>();
		
					
			// Restore preferences
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			
			// Saved values end in a trailing comma because SavePreferences adds one after each
			// item; String.split drops trailing empty strings, so "PS3,Wii," reads back as PS3 and
			// Wii.
			String retrievedPlatforms = settings.getString(PREFS_PLATFORMSGAMES, defaultPlatformList);
			String axedPlatforms = settings.getString(PREFS_REMOVEDPLATFORMSGAMES, removedPlatformList);
			shareButton = (ImageView) findViewById(R.id.addImage);
			shareText = (TextView) findViewById(R.id.addtext);
			// The add image and text are made visible only when at least one removed platform can
			// be offered back.
			if(!axedPlatforms.equals("")){
				shareButton.setVisibility(View.VISIBLE);
				shareText.setVisibility(View.VISIBLE);
				String[] removedResults = axedPlatforms.split(",");
				for(String platform : removedResults){
					removedPlatforms.add(platform);
				}
			}
			String[] results = retrievedPlatforms.split(",");
			
			// Splitting an empty string yields one empty element, so this guard keeps a saved
			// empty list from becoming a blank row; a saved "" thus means no platforms, not the
			// default list.
			if(!retrievedPlatforms.equals("")){
				for (String platform : results) {
					platforms.add(platform);
				}
			}

		    // The casts below need the layout's list view to be a TouchInterceptor, or they throw
		    // ClassCastException.
		    mPlatformsList = this.getListView();
	        mPlatformsList.setItemsCanFocus(false);
	        mPlatformsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	        ((TouchInterceptor)mPlatformsList).setDropListener(mDropListener);
	        ((TouchInterceptor)mPlatformsList).setRemoveListener(mRemoveListener);
	        
	        
			// The adapter keeps this same ArrayList, so its add, remove and move calls change
			// platforms directly.
			PlatformAdapter adapter = new PlatformAdapter(this, R.layout.edit_platform_list_item, platforms);
			this.setListAdapter(adapter);
	}
	
	/**
	 * onStart Tracks the page view with Google/Flurry Analytics.
	 */
	public void onStart(){
		super.onStart();
		 FlurryAgent.onStartSession(this, getString(R.string.flurry_analytics_code));
		tracker.trackPageView(String.format(getString(R.string.settings_games)));
		FlurryAgent.onEvent(String.format(getString(R.string.settings_games)));
	}
	
	/**
	 * onCreateDialog Adds a dialog for the adding of a new platform. Dialog displays removed platforms
	 * that a user can add and automatically adds them to their list of platforms. 
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	    case ADDPLATFORM_LIST:
	    	// One extra slot holds Cancel at the end; with removed [PS2, GC] the items are PS2,
	    	// GC, Cancel, and index 2 means cancel.
	    	String[] axedPlatforms = new String[removedPlatforms.size() + 1];
	    	for(int i = 0; i < removedPlatforms.size(); i++){
	    		axedPlatforms[i] = removedPlatforms.get(i);
	    	}
	    	axedPlatforms[axedPlatforms.length-1] = "Cancel";
	        dialog = new AlertDialog.Builder(this)
	            .setTitle("Add Platform")
	            .setItems(
	            		axedPlatforms,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// Any other index matches removedPlatforms directly because the items
	                    	// were copied in the same order.
	                    	if(which != axedPlatforms.length-1 ){
	                    		((PlatformAdapter)getListAdapter()).addPlatform(removedPlatforms.get(which));
	                    		tracker.trackPageView(String.format(getString(R.string.settings_object_add), "games"));
	                    		FlurryAgent.onEvent(String.format(getString(R.string.settings_object_add), "games"));
	                    		// Removal comes after the get above, since removing first would
	                    		// shift the index onto another entry.
	                    		removedPlatforms.remove(which);
	                    		if(removedPlatforms.isEmpty()){
	                    			shareButton.setVisibility(View.INVISIBLE);
		                    		shareText.setVisibility(View.INVISIBLE);
	                    		}
	                		}          		
	                		// Discarding the cached dialog makes the next showDialog rebuild it
	                		// from the current removed list instead of reusing stale items; this
	                		// also runs on Cancel.
	                		removeDialog(ADDPLATFORM_LIST);
	                    }
	                }).create();
	        break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}
	
	/**
	 * onStop Saves preferences of the current platform list.
	 */
	@Override
	protected void onStop(){
	   super.onStop();
	   // Saving at pause, stop and destroy writes the same state each time, so the latest order is
	   // stored whichever of these runs.
	   SavePreferences();
	   FlurryAgent.onEndSession(this);
	}
	
	/**
	 * onPause Saves the current list of platforms. 
	 */
	@Override
	protected void onPause() {
		super.onPause();
		SavePreferences();
	}
	
	/**
	 * onDestroy Saves the current list of platforms and dispatches tracking data. 
	 */
	@Override
	protected void onDestroy(){
		super.onDestroy();
		SavePreferences();
		tracker.dispatch();
	}
	
	/**
	 * SavePreferences Saves the platform list and the removed platform list to shared preferences
	 * and broadcasts that the platform order changed.
	 */
	private void SavePreferences(){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Each item is followed by a comma, so [X360, Wii] becomes "X360,Wii," and an empty list
		// becomes "".
		String storingPlatforms = "";
		String storingRemovedPlatforms = "";
		for(String plat : ((PlatformAdapter)getListAdapter()).getPlatforms()){
			storingPlatforms += plat + ",";
		}
		for(String plat : removedPlatforms){
			storingRemovedPlatforms += plat + ",";
		}
		editor.putString(PREFS_PLATFORMSGAMES, storingPlatforms);
		editor.putString(PREFS_REMOVEDPLATFORMSGAMES, storingRemovedPlatforms);
		// commit writes synchronously, so the values are stored before the broadcast below goes
		// out.
		editor.commit();
		Intent i = new Intent();
		i.setAction( "com.prilato.android.gamecenter.intent.action.PlatformOrderChanged");
		sendBroadcast( i );
	}

	/**
	 * AddPlatformClick_Handler Shows the dialog for adding a platform.
	 * @param target
	 */
	public void AddPlatformClick_Handler(View target){
		showDialog(ADDPLATFORM_LIST);
	}
	
	/**
	 * deleteClickHandler handler for deleting an item in the list.
	 * 
	 * @param target
	 */
	public void deleteClickHandler(View target) {
		// The delete image's id was set to its row position in getView, so it indexes the
		// adapter's list.
		int removeId = target.getId();
		// The name is read before removePlatform shifts the list.
		removedPlatforms.add(((PlatformAdapter)getListAdapter()).getPlatforms().get(removeId));
		shareButton.setVisibility(View.VISIBLE);
		shareText.setVisibility(View.VISIBLE);
		((PlatformAdapter)getListAdapter()).removePlatform(removeId);
		// Drops the cached add dialog so the next showing is rebuilt with the newly removed
		// platform.
		removeDialog(ADDPLATFORM_LIST);
		tracker.trackPageView(String.format(getString(R.string.settings_object_delete), "Games"));
		FlurryAgent.onEvent(String.format(getString(R.string.settings_object_delete), "Games"));
	}
	
	/**
	 * mDropListener Event for the dropping of an item on the list.
	 */
	private TouchInterceptor.DropListener mDropListener = 
    	new TouchInterceptor.DropListener() {
        // from and to are list positions; movePlatform treats to as an index into the list after
        // the item is taken out.
        public void drop(int from, int to) {
            ((PlatformAdapter)getListAdapter()).movePlatform(from, to);
            // Redraws every row so each delete image gets its new position as its id.
            getListView().invalidateViews();
        }
    };
    /**
     * mRemoveListener Event for the removing of an item on the list; does nothing.
     */
    private TouchInterceptor.RemoveListener mRemoveListener =
        new TouchInterceptor.RemoveListener() {
        public void remove(int which) {
        	
        }
    };
	
	/**
	 * PlatformAdapter Class for managing the list of platforms.
	 * 
	 */
	public static class PlatformAdapter extends ArrayAdapter<String> {

		private LayoutInflater mInflater;
		/**
		 * Replaced by the list passed to the constructor.
		 */
		private ArrayList<String> mPlatforms = new ArrayList<String>();

		/**
		 * The given list is shared with ArrayAdapter and kept as mPlatforms, so both read the same
		 * data.
		 */
		public PlatformAdapter(Context c,int textViewResourceId, ArrayList<String> platforms) {
			super(c,textViewResourceId, platforms);
			mInflater = LayoutInflater.from(c);
			mPlatforms = platforms;
		}

		@Override
		public int getCount() {
			return mPlatforms.size();
		}

		/**
		 * Takes a String, so it overloads rather than overrides ArrayAdapter.getItem(int) and
		 * simply returns its argument.
		 */
		public String getItem(String position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			// Item ids are just row positions, so they change when rows are reordered.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// Child views are inflated and looked up only for new rows; recycled rows reuse the
			// ViewHolder stored as the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.edit_platform_list_item, null);

				holder = new ViewHolder();
				holder.textPlatform = (TextView) convertView.findViewById(R.id.line2);
				holder.delete = (ImageView) convertView.findViewById(R.id.delete);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final String platform = mPlatforms.get(position);
			convertView.setBackgroundResource(R.layout.roundedcorners);
			holder.textPlatform.setText(platform);
			// Resetting the id on every bind keeps recycled rows pointing at their current
			// position for deleteClickHandler.
			holder.delete.setId(position);

			return convertView;
		}

		static class ViewHolder {
			TextView textPlatform;
			ImageView delete;
		}

		public void clearPlatforms() {
			mPlatforms.clear();
			notifyDataSetChanged();
		}

		public void addPlatform(String addedPlatform) {
			mPlatforms.add(addedPlatform);
			notifyDataSetChanged();
		}
		
		public void removePlatform(int removalId) {
			mPlatforms.remove(removalId);
			notifyDataSetChanged();
		}
		
		/**
		 * Example: [A, B, C, D] with from 0 and to 2 removes A to give [B, C, D], then inserts it
		 * at 2 for [B, C, A, D].
		 */
		public void movePlatform(int from, int to)
		{
		   String temp = mPlatforms.get( from );
		   mPlatforms.remove( from );
		   mPlatforms.add( to, temp );
		   notifyDataSetChanged();
		}
		
		/**
		 * Returns the live list, not a copy; changes made through it skip notifyDataSetChanged.
		 */
		public ArrayList<String> getPlatforms() {
			return mPlatforms;
		}
	}
	
    /**
     * On back, SettingsActivity is started and the key is still passed to the superclass for its
     * usual handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	//Back Button Handler
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		//Creates a new intent for SettingsActivity
	    	Intent intent = new Intent(this, SettingsActivity.class);
	    	startActivity(intent);
    	}    
    	return super.onKeyDown(keyCode, event);
    }
}
