/*
 * Startup screen that fetches the remote configuration off the UI thread, caches its feature flags
 * in shared preferences, and then shows an offline dialog, shows a maintenance dialog, or
 * continues loading. Continuing resumes a Facebook session, parses the game queue profile in a
 * background task, stores it on the application context, and then runs DownloadGamesTask. That
 * task fetches the full game list and passes it to the Tabs activity in a bundle. The fields
 * configs, games and filters are written on background threads and read in the post-execute
 * callbacks. The activity finishes itself whenever it pauses, so the whole sequence runs again
 * only in a newly started instance.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.codecarpet.fbconnect.FBRequest;
import com.codecarpet.fbconnect.FBSession;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.BaseParserFactory;
import com.prilato.android.gamecenter.model.ConfigsParser;
import com.prilato.android.gamecenter.model.Enums;
import com.prilato.android.gamecenter.model.FilterMaps;
import com.prilato.android.gamecenter.model.GameCenterParser;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.QueueSignOnParser;
import com.prilato.android.gamecenter.model.UserTask;
import com.prilato.android.gamecenter.model.entities.Configs;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.GameQueueProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class LoadingScreenActivity extends Activity {


	/**
	 * Log tag used only by the Facebook request delegate; parser failures are logged under a
	 * separate literal tag.
	 */
	private static final String LOG = "FBConnectSample";

	// Keys for Facebook connect framework
	private static final String API_KEY = "YOUR_FACEBOOK_API_KEY"; 
	/**
	 * Passed along with the API key to FBSession when no session proxy is configured.
	 */
	private static final String API_SECRET = "YOUR_FACEBOOK_API_SECRET";
	/**
	 * Because this is null, ContinueLoading always takes the secret-based session branch rather
	 * than the proxy branch.
	 */
	private static final String GET_SESSION_PROXY = null;
	/**
	 * Replaced with a new session on each ContinueLoading call and then resumed against this
	 * activity.
	 */
	private FBSession mSession;

	// Dialogs list
	private static final int DIALOG_LOADING = 1;
	/**
	 * Dialog ids are passed to showDialog and matched in onCreateDialog; the case 0 there has no
	 * named constant.
	 */
	private static final int DIALOG_OFFLINE = 2;
	private static final int DIALOG_UPGRADE = 3;
	private static final int DIALOG_MAINTENANCE = 4;

	// Configs to define if we'll use Facebook, Twitter, videos and images
	public static final String PREFS_GAMECENTER_CONFIG_FACEBOOK = "ConfigFacebook";
	public static final String PREFS_GAMECENTER_CONFIG_TWITTER = "ConfigTwitter";
	public static final String PREFS_GAMECENTER_CONFIG_VIDEOS = "ConfigVideos";
	public static final String PREFS_GAMECENTER_CONFIG_IMAGES = "ConfigImages";
	/**
	 * Private preferences file where LoadGameCenterConfigs stores each flag as the string form of
	 * a boolean, for example "true".
	 */
	public static final String PREFS_NAME = "GameCenterPreferencesFile";

	// For maintenance and upgrade
	public static final String PREFS_GAMECENTER_CONFIG_VERSION = "ConfigVersion";
	public static final String PREFS_GAMECENTER_CONFIG_VERSION_TITLE = "ConfigVersionTitle";
	public static final String PREFS_GAMECENTER_CONFIG_VERSION_DESCRIPTION = "ConfigVersionDescription";
	public static final String PREFS_GAMECENTER_CONFIG_MAINTENANCE = "ConfigMaintenance";
	public static final String PREFS_GAMECENTER_CONFIG_MAINTENANCE_TITLE = "ConfigMaintenanceTitle";
	public static final String PREFS_GAMECENTER_CONFIG_MAINTENANCE_DESCRIPTION = "ConfigMaintenanceDescription";
	private String upgradeTitle;
	private String upgradeDescription;
	/**
	 * Both maintenance defaults are overwritten from configs just before the maintenance dialog is
	 * requested.
	 */
	private String maintenanceTitle = "GameCenter Under Maintenance";
	private String maintenanceDescription = "We appreciate your patience.";

	/**
	 * Assigned by LoadConfigsTask on the background thread and read in onPostExecute; it stays
	 * null if the fetch or parse throws, and the UI treats that as being offline.
	 */
	private Configs configs;

	private Hashtable<String, String> filters;
	/**
	 * Stays null if loadFeed throws, and DownloadGamesTask then reports the offline dialog.
	 */
	private ArrayList<Game> games = null;
	private static final int PERMISSIONREQUESTCODE = 1; 
	private Button mPermissionButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the layout is set here; all loading starts in onResume, so it runs each time the
		// screen comes to the front.
		setContentView(R.layout.loadingscreen);
	}
	
	public void onResume(){
		super.onResume();

		// The configs come from the network, so they are loaded off the UI thread; the screen goes
		// on once they are in.
		new UserTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... unused) {
				// Blocks on the network on the worker thread and fills the configs field as a side
				// effect.
				LoadGameCenterConfigs();
				return null;
			}

			@Override
			protected void onPostExecute(Void unused) {
				// This screen finishes when it pauses, so one left meanwhile shows nothing.
				if (isFinishing())
					return;
				// A null config means the config fetch failed, so the offline dialog is shown
				// rather than the maintenance or continue path.
				if(configs == null){
					showDialog(DIALOG_OFFLINE);
				}else if(configs.getMaintenanceEnabled()){
					// The text is copied into fields before showDialog because onCreateDialog
					// reads these fields when it builds the dialog, and Android builds a managed
					// dialog only once per id.
					maintenanceTitle = configs.getMaintenanceTitle();
					maintenanceDescription = configs.getMaintenanceDescription();
					showDialog(DIALOG_MAINTENANCE);
				}else{
					try
					{
						PackageManager pm = LoadingScreenActivity.this.getPackageManager(); 
						pm.getPackageInfo(LoadingScreenActivity.this.getPackageName(),0);
					}
					catch(Exception e){ }
			
		
					// Reached only when configs loaded and maintenance is off.
					ContinueLoading();
				}
			}
		}.execute();
	}


	/* 
	 * Is Used for loading all configuration needed for the application, such as a configuration.
	 * GameCenter Configuration, will define the using of: Twitter, Facebook, videos, images
	 * and Maintenance.
	 */	

	private void LoadGameCenterConfigs() {
		// Opened before the fetch, but written only if the fetch succeeds.
		SharedPreferences storage = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		// Asks the parser factory for the "default" platform configuration.
		LoadConfigsTask("default");
		// On a failed fetch nothing is written, so the previously stored flags stay as they were.
		if(configs != null){			
			SharedPreferences.Editor edit = storage.edit();
			edit.putString(PREFS_GAMECENTER_CONFIG_FACEBOOK,String.valueOf(this.configs.getFacebookEnabled()));
			edit.putString(PREFS_GAMECENTER_CONFIG_TWITTER,String.valueOf(this.configs.getTwitterEnabled()));
			edit.putString(PREFS_GAMECENTER_CONFIG_VIDEOS,String.valueOf(this.configs.getVideosEnabled()));
			edit.putString(PREFS_GAMECENTER_CONFIG_IMAGES,String.valueOf(this.configs.getImagesEnabled()));
			edit.putString(PREFS_GAMECENTER_CONFIG_MAINTENANCE,String.valueOf(this.configs.getMaintenanceEnabled()));
			edit.putString(PREFS_GAMECENTER_CONFIG_MAINTENANCE_TITLE,this.configs.getMaintenanceTitle());
			edit.putString(PREFS_GAMECENTER_CONFIG_MAINTENANCE_DESCRIPTION,this.configs.getMaintenanceDescription());
		
			// commit writes synchronously, which is acceptable here because this runs on the
			// worker thread.
			edit.commit();
		}
	}

	/* 
	 * Is Used for loading the configurations for the Game Center. 
	 */	
	private void LoadConfigsTask(String platform) {
		try {
			ConfigsParser parser = (ConfigsParser) BaseParserFactory
					.getConfigsParser(platform);
			// If getConfigsParser or parse throws, the catch only logs the error and configs keeps
			// its earlier value, which is null in a fresh instance.
			this.configs = parser.parse();
		} catch (Throwable t) {
			Log.e("PrilaTo Games", t.getMessage(), t);
		}
	}
	
	public void onPause(){
		super.onPause();		
		// Finishing on every pause keeps this screen off the back stack, so leaving it, including
		// by starting Tabs, ends it.
		finish();
	}
	
	 public void onConfigurationChanged(Configuration conf)
	  {
	    super.onConfigurationChanged(conf);	   
	  }

	/* 
	 * Is Used for loading games from the Web Service.
	 * @param parserType constant representing the parser type
	 * @param filters The filters to be used to search      
	 */
	private void loadFeed(ParserType parserType, Hashtable<String, String> filters) {

		try {
			// The factory builds the parser from the parser type and filters; any exception in
			// building or parsing leaves games unchanged and is only logged.
			GameCenterParser parser = (GameCenterParser) BaseParserFactory
					.getParser(LoadingScreenActivity.this, parserType, filters);
			this.games = (ArrayList<Game>) parser.parse(LoadingScreenActivity.this);			
		} catch (Throwable t) {
			Log.e("PrilaTo Games", t.getMessage(), t);			
		}
	}

	/*
	 * Is Used for loading the Dialogs used in the Application.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for ids that no case matches, and that null is what gets returned.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOADING:
			ProgressDialog progress = null;
			progress = new ProgressDialog(this);
			progress.setMessage("Loading...");
			progress.setIndeterminate(true);
			// The spinner can be dismissed with the back key.
			progress.setCancelable(true);
			dialog = progress;

			break;
		case 0:
			dialog = new AlertDialog.Builder(LoadingScreenActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("GameCenter had trouble connecting to the internet.")
					.setPositiveButton("Try Again",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();
			break;
		case DIALOG_OFFLINE:
			dialog = new AlertDialog.Builder(LoadingScreenActivity.this)
					.setIcon(R.drawable.alert_dialog_icon_copy)
					.setTitle(R.string.network_unavailable)
					.setMessage(R.string.appear_offline)
					.setPositiveButton("Try Again",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Try Again finishes this instance and starts a new one, whose
									// onResume repeats the config fetch from the start.
									finish();
									Intent loading = new Intent(LoadingScreenActivity.this,
											LoadingScreenActivity.class);
									startActivity(loading);

								}
							}).setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											// Cancel simply ends the screen, leaving the app
											// without loading.
											finish();
										}
									}).create();
			break;
		case DIALOG_UPGRADE:
			dialog = new AlertDialog.Builder(LoadingScreenActivity.this)
					.setIcon(R.drawable.alert_dialog_icon_copy)
					.setTitle(this.upgradeTitle)
					.setMessage(this.upgradeDescription)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Opens the store listing for the package through a market
									// URI.
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.prilato.android.gamecenter"));
									startActivity(intent);	
								}
							}).setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											// Dismissing the upgrade prompt continues loading as
											// if no upgrade were pending.
											ContinueLoading();
										}
									}).create();
			break;
		case DIALOG_MAINTENANCE:
			dialog = new AlertDialog.Builder(LoadingScreenActivity.this)
					.setIcon(R.drawable.alert_dialog_icon_copy)
					.setTitle(this.maintenanceTitle)
					.setMessage(this.maintenanceDescription)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Both buttons finish the screen, so the user cannot get past
									// maintenance.
									finish();
								}
							}).setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											finish();
										}
									}).create();
			break;

		}
		return dialog;
	}

	private void ContinueLoading(){
		// If we have a proxy url setup, use that.
		if (GET_SESSION_PROXY != null) {
			// Proxy variant of session creation, which passes the proxy URL instead of the secret.
			mSession = FBSession.getSessionForApplication_getSessionProxy(API_KEY, GET_SESSION_PROXY, new FBSessionDelegateImpl());
		} else {
			// Uses the default built-in Session method for Facebook.com
			mSession = FBSession.getSessionForApplication_secret(API_KEY, API_SECRET, new FBSessionDelegateImpl());
		}
		// Lets the library restore a saved session with this activity; a login then reaches
		// FBSessionDelegateImpl.sessionDidLogin.
		mSession.resume(this);
		// The cast requires the application class to be GCApplicationContext; the variable is
		// final so the anonymous task below can use it.
		final GCApplicationContext gcc = (GCApplicationContext) getApplicationContext();
		Hashtable<String, String> parameterList;
		parameterList = new Hashtable<String, String>();

		// These query options request full details, image media and rating statistics for the game
		// queue request.
		parameterList.put("withDetails", "Full");
		parameterList.put("withMedia", "Images");
		parameterList.put("withStatistic", "Ratings");

		// The queue parse runs off the UI thread and finishes before the game download task
		// starts.
		final QueueSignOnParser queuSignOnParser = (QueueSignOnParser) BaseParserFactory.getQueueParser(ParserType.GETGAMEQUEUE, LoadingScreenActivity.this, parameterList);
		new UserTask<Void, Void, GameQueueProfile>() {
			@Override
			protected GameQueueProfile doInBackground(Void... unused) {
				// Parsing runs on the worker thread; its result, possibly null, is passed to
				// onPostExecute.
				return queuSignOnParser.parse();
			}

			@Override
			protected void onPostExecute(GameQueueProfile gameQueueProfile) {
				// The profile is stored even when null, and the game download starts only after
				// this point, so it always follows the queue parse.
				gcc.setGameQueueProfile(gameQueueProfile);
				DownloadGamesTask task = new DownloadGamesTask();
				task.execute();
			}
		}.execute();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
		// Only PERMISSIONREQUESTCODE is handled; its button is hidden only when the result code
		// equals 1.
		switch (requestCode) { 
		case PERMISSIONREQUESTCODE: 
			if (resultCode == 1) {
				mPermissionButton.setVisibility(View.INVISIBLE);
			}
			break;
		}
	} 
		/*
	 * Is Used for loading the games asynchronously to the Application.
	 */
	private class DownloadGamesTask extends UserTask<Void, Void, ArrayList<Game>> {
		
		@Override
		protected void onPreExecute(){
		}

		@Override
		protected ArrayList<Game> doInBackground(Void... unused) {
			// Assigned here and then replaced by the map built below.
			filters = new Hashtable<String, String>();
			String withDetails = Enums.FilterDetail.Full.name();
			String withStatistic = Enums.FilterStatistic.Ratings.name();
			String withCategories = Enums.FilterCategory.All.name();
			String withMedia = Enums.FilterMedia.Images.name();
			String pageSize = "";
			String pageNumber = "";
			String forGameIds = "None";
			String withPlatform = Enums.FilterPlatform.All.name();

			// Values are enum constant names, so Enums.FilterDetail.Full.name() yields "Full" and
			// Enums.FilterCategory.All.name() yields "All".
			filters = FilterMaps.GetGamesMap(withCategories,withPlatform,withDetails,withStatistic,withMedia,pageSize,pageNumber,forGameIds);	     			
			// Runs synchronously on this worker thread and sets the games field.
			loadFeed(ParserType.GAMECENTER,filters);
			// A null games field becomes a null result, which onPostExecute treats as offline.
			if(games == null){				
				return null;
			}else{
				return games;
			}
		}
		//Update the UI
		@Override
		protected void onPostExecute(ArrayList<Game> result) {		
			// This screen finishes when it pauses, so one left during the download shows nothing.
			if (isFinishing())
				return;
			if (result == null) {				
				// A failed game download gives the same offline dialog as a failed config fetch,
				// so Try Again reruns both steps.
				showDialog(DIALOG_OFFLINE);
			}else{
				//method for showing all the games in main gamecenter list
				Intent i = new Intent(LoadingScreenActivity.this, Tabs.class);

				// The list travels to Tabs under the key "games"; putParcelableArrayList requires
				// Game to be Parcelable.
				Bundle b = new Bundle();
				//The games to parser and show to the UI
				b.putParcelableArrayList("games", result);
				i.putExtras(b);
				// Starting Tabs pauses this activity, and onPause then finishes it.
				startActivity(i);
			}
		}
	}

	private class FBRequestDelegateImpl extends FBRequest.FBRequestDelegate {
		@Override
		public void requestDidLoad(FBRequest request, Object result) {
			// Only array results are read; the name field of the first row is fetched, and an
			// empty array or missing field throws JSONException, which is logged.
			if (result instanceof JSONArray) {
				JSONArray array = (JSONArray) result;
				try {
					array.getJSONObject(0).getString("name");
				}catch (JSONException e) {
					Log.e(LOG, "Login response error", e);
				}
			} 
		}

		@Override
		public void requestDidFailWithError(FBRequest request, Throwable error) {
		}
	}

	private class FBSessionDelegateImpl extends FBSession.FBSessionDelegate {
		@Override
		public void sessionDidLogin(FBSession session, Long userid) {
			// Builds a query for the logged-in user's uid and name from session.getUid().
			String fql = "select uid,name from user where uid == " + session.getUid();
			Map<String, String> params = Collections.singletonMap("query", fql);
			// The query is sent as the single "query" parameter to facebook.fql.query, and the
			// reply goes to FBRequestDelegateImpl.requestDidLoad.
			FBRequest.requestWithDelegate(new FBRequestDelegateImpl()).call(
					"facebook.fql.query", params);
		}

		@Override
		public void sessionDidLogout(FBSession session) {
		}
	}
}
