/*
 * Lets the user edit the ordered platform list for the news feed. onCreate splits two
 * comma-separated preference strings into kept and removed lists and hands the kept list to
 * PlatformAdapter, which holds that same ArrayList. Deleting a row moves its platform to the
 * removed list, the add dialog moves one back, and dragging reorders rows through the
 * TouchInterceptor drop listener. SavePreferences joins both lists back into preferences on pause,
 * stop and destroy; unlike the games screen it sends no broadcast. Google Analytics starts in
 * onCreate, and a Flurry session runs from onStart to onStop.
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
 *         SettingsNewsActivity
 *         Handles adding, deleting, and reordering the platforms of the news feed.
 */
public class SettingsNewsActivity extends ListActivity {

	/**
	 * Dialog id shared by showDialog, removeDialog and onCreateDialog.
	 */
	private static final int ADDPLATFORM_LIST = 0;

	private ArrayList<String> platforms;
	private ArrayList<String> removedPlatforms;
	/**
	 * Used only when nothing has been saved under the news platforms key; its order is the first
	 * display order.
	 */
	private final String defaultPlatformList = "PC,X360,PS3,Wii,DS,PS2,PSP";
	private final String removedPlatformList = "";
	
	GoogleAnalyticsTracker tracker;
	
	public static final String PREFS_NAME = "GameCenterPreferencesFile";
	/**
	 * These keys differ from the games screen's, so the one shared preferences file holds both
	 * lists without clashing.
	 */
	public static final String PREFS_PLATFORMSNEWS = "platformsNews";
	public static final String PREFS_REMOVEDPLATFORMSNEWS = "removedplatformsNews";

	private ImageView shareButton;
	private TextView shareText;
	
	private ListView mPlatformsList;

	/**
	 * onCreate Creates the SettingsNewsActivity with all available settings for
	 * the news feed like all of the platforms the news can be filtered through.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);		
		
		tracker = GoogleAnalyticsTracker.getInstance(); 
		if (tracker != null) {
			tracker.start(getString(R.string.google_analytics_code), this);
		}
		
		setContentView(R.layout.settingsnews);
		platforms = new ArrayList<String>();
		removedPlatforms = new ArrayList<String>();

		// Restore preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		// The saved string ends in a comma after its last item; String.split drops that trailing
		// empty piece, so "PC,PS3," gives PC and PS3.
		String retrievedPlatforms = settings.getString(PREFS_PLATFORMSNEWS,defaultPlatformList);
		String axedPlatforms = settings.getString(PREFS_REMOVEDPLATFORMSNEWS, removedPlatformList);
		
		shareButton = (ImageView) findViewById(R.id.addImage);
		shareText = (TextView) findViewById(R.id.addtext);
		// The add image and text appear only when there is a removed platform to offer back.
		if(!axedPlatforms.equals("")){
			shareButton.setVisibility(View.VISIBLE);
			shareText.setVisibility(View.VISIBLE);
			String[] removedResults = axedPlatforms.split(",");
			for(String platform : removedResults){
				removedPlatforms.add(platform);
			}
		}
		
		String[] results = retrievedPlatforms.split(",");
		// "".split(",") returns one empty element, so without this guard a saved empty list would
		// show a blank row instead of no rows.
		if (!retrievedPlatforms.equals("")) {
			for (String platform : results) {
				platforms.add(platform);
			}
		}

		// The listener casts need the layout's list view to be a TouchInterceptor, or they throw
		// ClassCastException.
		mPlatformsList = this.getListView();
        mPlatformsList.setItemsCanFocus(false);
        mPlatformsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ((TouchInterceptor)mPlatformsList).setDropListener(mDropListener);
        ((TouchInterceptor)mPlatformsList).setRemoveListener(mRemoveListener);

		// The adapter holds this same ArrayList, so its changes appear in platforms.
		PlatformAdapter adapter = new PlatformAdapter(this,R.layout.edit_platform_list_item, platforms);
		this.setListAdapter(adapter);
	}
	
	/**
	 * onStart Activities and journeys on Google Analytics and Flurry are
	 * tracked on the start of this activity.
	 */
	public void onStart() {
		super.onStart();
		 FlurryAgent.onStartSession(this, getString(R.string.flurry_analytics_code));
		tracker.trackPageView(String.format(getString(R.string.settings_news)));
		FlurryAgent.onEvent(String.format(getString(R.string.settings_news)));
	}

	/**
	 * onCreateDialog Creates a dialog that will promt the user to be able to
	 * add a platform for their news feed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ADDPLATFORM_LIST:
			// The last slot is reserved for Cancel; removed [PS2, PSP] gives items PS2, PSP,
			// Cancel, with Cancel at index 2.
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
	                    	// Other indexes line up with removedPlatforms because the items were
	                    	// copied in order.
	                    	if(which != axedPlatforms.length-1 ){
	                    		((PlatformAdapter)getListAdapter()).addPlatform(removedPlatforms.get(which));
	                    		tracker.trackPageView(String.format(getString(R.string.settings_object_add), "news"));
	                    		FlurryAgent.onEvent(String.format(getString(R.string.settings_object_add), "news"));
	                    		// Done after the get above so the index still points at the chosen
	                    		// platform.
	                    		removedPlatforms.remove(which);
	                    		if(removedPlatforms.isEmpty()){
	                    			shareButton.setVisibility(View.INVISIBLE);
		                    		shareText.setVisibility(View.INVISIBLE);
	                    		}
	                		}          		
	                		// Drops the cached dialog, also on Cancel, so the next showing is
	                		// rebuilt from the current removed list.
	                		removeDialog(ADDPLATFORM_LIST);
	                    }
	                }).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pause, stop and destroy each save the same state, so the latest list is kept whichever
		// of them runs.
		SavePreferences();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SavePreferences();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SavePreferences();
		tracker.dispatch();
	}
	/**
	 * SavePreferences This method is called when the activity is paused,
	 * stopped or destroyed and saves all of the platform data into the shared
	 * application settings.
	 */
	private void SavePreferences() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Every item gets a trailing comma: [PC, Wii] becomes "PC,Wii,", and an empty list becomes
		// "", which onCreate reads back as no platforms.
		String storingPlatforms = "";
		String storingRemovedPlatforms = "";
		for (String plat : ((PlatformAdapter) getListAdapter())
				.getPlatforms()) {
			storingPlatforms += plat + ",";
		}
		for(String plat : removedPlatforms){
			storingRemovedPlatforms += plat + ",";
		}
		editor.putString(PREFS_PLATFORMSNEWS, storingPlatforms);
		editor.putString(PREFS_REMOVEDPLATFORMSNEWS, storingRemovedPlatforms);
		// commit writes synchronously, so the values are stored before this method returns.
		editor.commit();
	}

	/**
	 * AddPlatformClick_Handler Handler for when the add platform button is clicked.
	 * 
	 * @param target
	 */
	public void AddPlatformClick_Handler(View target) {
		// Removing first forces onCreateDialog to rebuild the list on every showing, which picks
		// up deletions, since deleteClickHandler here does not drop the cached dialog.
		removeDialog(ADDPLATFORM_LIST);
		showDialog(ADDPLATFORM_LIST);
	}	
	

	/**
	 * deleteClickHandler Handler for deleting an item in the list.
	 * 
	 * @param target
	 */
	public void deleteClickHandler(View target) {
		// getView set the delete image's id to its row position, so it indexes the adapter's list.
		int removeId = target.getId();
		// Read before removePlatform shifts the list.
		removedPlatforms.add(((PlatformAdapter)getListAdapter()).getPlatforms().get(removeId));
		shareButton.setVisibility(View.VISIBLE);
		shareText.setVisibility(View.VISIBLE);
		((PlatformAdapter)getListAdapter()).removePlatform(removeId);
		tracker.trackPageView(String.format(getString(R.string.settings_object_delete), "News"));
		FlurryAgent.onEvent(String.format(getString(R.string.settings_object_delete), "News"));
	}
	
	/**
	 * mDropListener
	 *           - Allows for dragging and dropping of list items on the list.
	 */
	private TouchInterceptor.DropListener mDropListener = 
    	new TouchInterceptor.DropListener() {
        // to is an index into the list after the dragged item is taken out.
        public void drop(int from, int to) {
            ((PlatformAdapter)getListAdapter()).movePlatform(from, to);
            // Redraws every row so each delete image gets its new position as its id.
            getListView().invalidateViews();
        }
    };
    /**
     * mRemoveListener
     *          - Receives removal events from the list; does nothing.
     */
    private TouchInterceptor.RemoveListener mRemoveListener =
        new TouchInterceptor.RemoveListener() {
        public void remove(int which) {
        	
        }
    };

	/**
	 * PlatformAdapter Class
	 *          Holds data about all of the platforms in a certain list.
	 *          Allows for the moving, adding, and removing of items in the list.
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
		public PlatformAdapter(Context c, int textViewResourceId,
				ArrayList<String> platforms) {
			super(c, textViewResourceId, platforms);
			mInflater = LayoutInflater.from(c);
			mPlatforms = platforms;
		}

		@Override
		public int getCount() {
			return mPlatforms.size();
		}

		/**
		 * Overloads ArrayAdapter.getItem(int) with a String parameter and just returns that
		 * argument.
		 */
		public String getItem(String position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			// Ids are row positions and change when rows are reordered.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// Child views are inflated and looked up only for new rows; recycled rows reuse the
			// tagged ViewHolder.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.edit_platform_list_item, null);
				holder = new ViewHolder();
				holder.textPlatform = (TextView) convertView
						.findViewById(R.id.line2);
				holder.delete = (ImageView) convertView.findViewById(R.id.delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final String platform = mPlatforms.get(position);
			convertView.setBackgroundResource(R.layout.roundedcorners);
			holder.textPlatform.setText(platform);
			// Set on every bind so a recycled row's delete image carries its current position.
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
		 * Example: [A, B, C] with from 2 and to 0 removes C to give [A, B], then inserts it at 0
		 * for [C, A, B].
		 */
		public void movePlatform(int from, int to)
		{
		   String temp = mPlatforms.get( from );
		   mPlatforms.remove( from );
		   mPlatforms.add( to, temp );
		   notifyDataSetChanged();
		}
		/**
		 * Returns the live list; changes made through it skip notifyDataSetChanged.
		 */
		public ArrayList<String> getPlatforms() {
			return mPlatforms;
		}
	}
	
	/**
	 * On back, SettingsActivity is started and the key still goes to the superclass for its usual
	 * handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	//Handler for back button to go back to SettingsActivity
    	if(keyCode == KeyEvent.KEYCODE_BACK){
	    	Intent intent = new Intent(this, SettingsActivity.class);
	    	startActivity(intent);
    	}    
    	return super.onKeyDown(keyCode, event);
    }
}
