/*
 * Provides static helpers for the app's screens: it fetches bitmaps, shapes list rows, opens mail
 * apps, fills the game detail header, builds every alert dialog and draws the custom three-tab
 * bar. The rent button set up by BuildCommonHeader calls a queue parser and passes the result to
 * ShowDialog, either as a server error code or as the added-game id. The LOGIN dialog writes the
 * auth and session keys into the shared preferences file, and the header and the tab bar read
 * those keys to decide whether the user is logged in. The current GameQueueProfile is shared
 * through GCApplicationContext, and every successful add, login or move replaces it there.
 * BuildTabBar must run before SwitchTabs, because SwitchTabs restyles the static tab views that
 * BuildTabBar fills.
 */
package com.prilato.android.gamecenter.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.GameQueueProfile;
import com.prilato.android.gamecenter.model.entities.GameTileImage;
import com.prilato.android.gamecenter.model.entities.LoadGameTileImageTask;
import com.prilato.android.gamecenter.view.activities.PrilaToActivity;
import com.prilato.android.gamecenter.view.activities.GameList;
import com.prilato.android.gamecenter.view.activities.NewsList;
import com.prilato.android.gamecenter.view.activities.QueueActivity;
import com.prilato.android.gamecenter.view.activities.TabGroup1;
import com.prilato.android.gamecenter.view.activities.TabGroup2;
import com.prilato.android.gamecenter.view.activities.TabGroup3;
import com.prilato.android.gamecenter.view.activities.Tabs;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceUtility {
    /**
     * Name of the private preferences file that holds the login keys. Other classes can open the
     * same file because the name is public.
     */
    public static final String PREFS_NAME = "GameCenterPreferencesFile";
    /**
     * Preference keys for the stored login. Every logged-in check in this class needs both the
     * authenticated key and the session key to be non-empty, and an empty string is the default
     * when either is missing.
     */
    private static final String PREFS_GF_AUTHENTICATED_KEY = "gfauthenticatedkey";
    private static final String PREFS_GF_SESSION_KEY = "gfsessionkey";
    private static final String PREFS_GF_EMAIL = "gfemail";

    /**
     * Views of the most recently built tab bar. They are static, so a second BuildTabBar call
     * replaces them, and SwitchTabs then restyles only that latest bar.
     */
    private static View tabGames;
    private static ImageView tabGamesImage;
    private static View tabGamesView;
    private static TextView tabGamesText;
    private static View tabNews;
    private static ImageView tabNewsImage;
    private static View tabNewsView;
    private static TextView tabNewsText;
    private static View tabPrilaTo;
    private static ImageView tabPrilaToImage;
    private static View tabPrilaToView;
    private static TextView tabPrilaToText;
    
    /**
     * Account status values, matched only against GameQueueProfile.getStatus() in the LOGIN
     * handler to choose a follow-up dialog. Statuses without a case let the login go ahead.
     */
    private static final int STATUS_ACTIVE = 1;
    private static final int STATUS_SUSPENDED = 2;
    private static final int STATUS_SUSPENDED_FRAUD = 3;
    private static final int STATUS_CANCELLED = 4;
    private static final int STATUS_CANCELLED_HOLD = 5;
    private static final int STATUS_CANCELLED_MANUAL_HOLD = 7;
    private static final int STATUS_CANCELLED_MANUAL_CLOSE = 8;
    private static final int STATUS_CANCELLED_SUSPENDED_CC = 9;
    private static final int STATUS_SUSPENDED_FRAUD_CC = 10;
    private static final int STATUS_ACTIVE_CHARGE = 101;
    private static final int STATUS_SUSPENDED_CLOSED_LOSS = 20;
	private static final int STATUS_CANCELLED_CLOSED_NO_SERVICE = 21;
	private static final int STATUS_PARTIAL_ACCOUNT = 0;
    /**
     * Server error codes, read from GameQueueProfile.getErrorCode() and passed straight to
     * ShowDialog as its id. The switch matches ids by value alone, so these values sit in the same
     * id space as the dialog ids below.
     */
    private static final int PRILATO_GAME_ALREADY_ADDED = 201;
    private static final int PRILATO_GAME_BLOCKED = 203;
    private static final int PRILATO_GAME_CONSOLE_INVALID = 204;
    private static final int PRILATO_GAME_QUEUE_VERSION_INVALID = 205;
    private static final int PRILATO_GAME_QUEUE_IS_FULL = 206;
    private static final int PRILATO_GAME_NOT_AVAILABLE_FOR_RENT = 207;
    private static final int PRILATO_GAME_UNABLE_TO_KEEP_GAME = 208;
    private static final int PRILATO_UNABLE_TO_KEEP_BUYER = 9208;
	private static final int PRILATO_GAME_UNABLE_TO_ADD_GAME = 301;
	private static final int PRILATO_GAME_PURCHASE_FAILED = 402;
	private static final int PRILATO_UNABLE_TO_RENT = 9001;
	private static final int PRILATO_GAME_UNABLE_TO_KEEP_GAME_CONTACT = 401;
	private static final int PRILATO_GAME_NOT_IN_QUEUE = 202;


	/**
	 * Dialog ids that callers pass to ShowDialog. PRILATO_IS_UNAVAILABLE (0) and
	 * PRILATO_LOGIN_FAILED (101) have the same values as two status constants, but status values
	 * and dialog ids are only compared in separate switches.
	 */
	private static final int PRILATO_IS_UNAVAILABLE = 0;
    private static final int PRILATO_MAINTENANCE = 10;
    private static final int PRILATO_LOGIN_FAILED = 101;
    private static final int PRILATO_ACCESS_DENIED = 1;
    private static final int DIALOG_OFFLINE = 1001;
    private static final int LOGIN = 6;
    private static final int PRILATO_LOGIN_ERROR = 7;
    private static final int PRILATO_LOGIN_SUCCESSFUL = 9;
    private static final int PRILATO_QUEUE_GAME_ADDED = 13;
    private static final int PRILATO_PARTIAL_ACCOUNT = 14;
    private static final int PRILATO_RESTART_YOUR_MEMBERSHIP = 15;
    private static final int PRILATO_ACCOUNT_SUSPENDED = 16;
    private static final int PRILATO_ACCOUNT_SUSPENDED_CC = 20;
	private static final int PRILATO_ACCOUNT_REQUIRED = 12;

	/**
	 * Box-art load tasks, keyed by product id as a decimal string. BuildCommonHeader only adds
	 * entries and this class never removes them, so each product id starts at most one load while
	 * the class is loaded.
	 */
	private static HashMap<String, LoadGameTileImageTask> loadGameTileImageTasks = new HashMap<String, LoadGameTileImageTask>();

	/**
	 * Downloads and decodes an image from a URL on the calling thread. Any failure, including a
	 * malformed URL, a network error or undecodable data, is caught as a Throwable and yields
	 * null, so callers must handle a null bitmap.
	 */
	public static Bitmap GetImageFromInternet(String sURL) {
		Bitmap bitmap = null;
        try {
            URL aURL = new URL(sURL);
            // decodeStream also returns null when the bytes are not a known image format, so null
            // can mean bad data as well as a failed download.
            bitmap = BitmapFactory.decodeStream(aURL.openStream());

        } catch (Throwable t) {
        }
        return bitmap;
	}
	
	/**
	 * Gives a list row the background for its position. It finds the row with indexOf, which uses
	 * equals, so with duplicate items every copy is styled like the first. Example with 3 items:
	 * index 0 gets the top shape, index 1 the flat shape, and index 2 the bottom shape with its
	 * bottomline hidden.
	 */
	public static void SetRoundedCorners(ArrayList<?> items, Object item, View view, boolean topCurve) {
		// A single-item list takes this branch before the index-0 branch, so its only row gets the
		// fully rounded shape and not the top-only one.
		if(items.indexOf(item) == (items.size() -1) && items.size() == 1) {
			view.setBackgroundResource(R.drawable.fullroundedcorners);
		}
		else if (items.indexOf(item) == 0) {
			view.setBackgroundResource(R.drawable.roundedcornerstop2);
		} else if (items.indexOf(item) == (items.size() -1)) {
			view.setBackgroundResource(R.drawable.roundedcornersbottom2);
		} else {
			view.setBackgroundResource(R.drawable.noroundedcorners);
		}
		
		// The last row, including a single row, hides its divider. An item missing from an empty
		// list gives -1 == -1 here, so it is treated as the last row too.
		if(items.indexOf(item) == (items.size() -1)) {
			// The bottomline view is optional in the row layout, which is why the null check
			// guards it.
			LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.bottomline);
			if(linearLayout != null) {
				linearLayout.setVisibility(View.GONE);
			}
		}		

	}
	
	/**
	 * Opens a chooser for apps that accept the message/rfc822 type, with the single recipient,
	 * subject and plain-text body filled in. The context must be able to start activities.
	 */
	public static void SendEmail(Context context, String emailAddress, String subject, String body) {
	    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    emailIntent.setType("message/rfc822");
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    emailIntent.putExtra(android.content.Intent.EXTRA_CC, "");
	    emailIntent.putExtra(android.content.Intent.EXTRA_BCC, "");
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

	    context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	/**
	 * Same intent as the String overload, but the body is put as a CharSequence extra, so the span
	 * styling in the builder travels with the text.
	 */
	public static void SendEmail(Context context, String emailAddress, String subject, SpannableStringBuilder body) {
	    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    emailIntent.setType("message/rfc822");
	    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    emailIntent.putExtra(android.content.Intent.EXTRA_CC, "");
	    emailIntent.putExtra(android.content.Intent.EXTRA_BCC, "");
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

	    context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	/**
	 * Fills the shared game detail header from one Game: placeholder and real box art, text
	 * fields, availability and the rent button's look and action. The activity must implement
	 * LoadGameTileImageTask.LoadsPhoto and contain every view id looked up here, and the rent
	 * button's state depends on both the stored login keys and the queue profile in
	 * GCApplicationContext.
	 */
	public static void BuildCommonHeader(final Activity activity,
			LayoutInflater mInflater, final Game game) {
		
		final GCApplicationContext appContext = (GCApplicationContext)activity.getApplicationContext();

		// The display metrics are filled here but not read later in this method.
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		LinearLayout gameboxshotLayout = ((LinearLayout)activity.findViewById(R.id.gameboxshot));
		ImageView imageView = (ImageView)gameboxshotLayout.findViewById(R.id.gameimage);

		ImageView boxart = (ImageView)activity.findViewById(R.id.boxart);
		
		// Picks the placeholder box art by exact, case-sensitive platform string. A platform with
		// no matching branch, such as "x360", leaves the boxart view as it was.
		if(game.getPlatform().equals("X360")) {
			boxart.setImageResource(R.drawable.noboxart_x360);
		}
		else if (game.getPlatform().equals("PS3")) {
			boxart.setImageResource(R.drawable.noboxart_ps3);
		} else if (game.getPlatform().equals("PS2")) {
			boxart.setImageResource(R.drawable.noboxart_ps2);
		} else if (game.getPlatform().equals("PSP")) {
			boxart.setImageResource(R.drawable.noboxart_psp);
		} else if (game.getPlatform().equals("Xbox")) {
			boxart.setImageResource(R.drawable.noboxart_xbox);
		} else if (game.getPlatform().equals("DS")) {
			boxart.setImageResource(R.drawable.noboxart_ds);
		} else if (game.getPlatform().equals("GBA")) {
			boxart.setImageResource(R.drawable.noboxart_gba);
		} else if (game.getPlatform().equals("Wii")) {
			boxart.setImageResource(R.drawable.noboxart_wii);
		} else if (game.getPlatform().equals("GC")) {
			boxart.setImageResource(R.drawable.noboxart_gc);
		}

		// If a cached box-art image exists it is shown at once and the placeholder is hidden.
		// Otherwise an async task is started, and it is expected to report back through the
		// activity's LoadsPhoto interface.
		BitmapDrawable photo = GameTileImage.quickGetImage("boxart", Integer.toString(game.getProductId()), activity);
		if(photo != null) {
			imageView.setImageDrawable(photo);
			boxart.setVisibility(View.GONE);
		} else {
			// Keyed by product id, so opening a second header for the same game while its first
			// load is recorded does not start a duplicate download.
			if(! loadGameTileImageTasks.containsKey(Integer.toString(game.getProductId()))) {
				loadGameTileImageTasks.put(Integer.toString(game.getProductId()),
						(LoadGameTileImageTask) new LoadGameTileImageTask((LoadGameTileImageTask.LoadsPhoto) activity, "boxart", Integer.toString(game.getProductId()), "")
								.execute(Integer.toString(game.getProductId())));
			}
		}
		
		TextView title = (TextView)activity.findViewById(R.id.gametitle);
		title.setText(game.getTitle());
		TextView platform = (TextView)activity.findViewById(R.id.platform);
		platform.setText(game.getPlatform() + " - ");
		TextView publisher = (TextView)activity.findViewById(R.id.publisher);
		publisher.setText(game.getPublisher());
		TextView genre = (TextView)activity.findViewById(R.id.genre);
		genre.setText(game.getGenre());

		TextView availability = (TextView)activity.findViewById(R.id.availability);
		SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        String auth_key = settings.getString(PREFS_GF_AUTHENTICATED_KEY, "");
        String session_key = settings.getString(PREFS_GF_SESSION_KEY, "");
        final ImageButton buttonRent = (ImageButton)activity.findViewById(R.id.buttonRent);

        // A user counts as logged out when either stored key is empty. Then availability is hidden
        // and the plain rent look is applied; otherwise the availability text is shown.
        if (auth_key.equals("") || session_key.equals("")) {
			LinearLayout layAvailability = (LinearLayout)activity.findViewById(R.id.layAvailability);
			layAvailability.setVisibility(View.GONE);
			buttonRent.setBackgroundResource(R.drawable.selectorrentbutton);
        } else {
    		availability.setText(game.getAvailability());
			LinearLayout layAvailability = (LinearLayout)activity.findViewById(R.id.layAvailability);
			layAvailability.setVisibility(View.VISIBLE);
        }

		TextView releasedate = (TextView)activity.findViewById(R.id.releasedate);

		// Category 3, or a rating of -1 or 0, marks a game as upcoming, so it reads "Releases:".
		// Example: category 2 with rating 4 reads "Released: " followed by the date.
		if(game.getCategoryId() == 3 || game.getRating() == -1 || game.getRating() == 0) {
			releasedate.setText("Releases: " + game.getReleaseDate());
		} else {
			releasedate.setText("Released: " + game.getReleaseDate());
		}

    	TextView esrb = (TextView)activity.findViewById(R.id.esrb);
		esrb.setText(game.getEsrb());

		// Starts true and is cleared when the game is found in the queue or out at home. Only if
		// it stays true is the rent-to-queue listener attached at the end.
		boolean enableRentButton = true;
		
    	// The profile is null before any login or queue load, and then the button stays in its
    	// rent state.
    	if(appContext.getGameQueueProfile() != null) {
	    	ArrayList<Game> games = appContext.getGameQueueProfile().getListGames();
	    	if (games != null) {
		    	// Compares by product id, not by object identity, because the queue holds its own
		    	// Game instances. Once a match is found the button shows "in queue" and opens the
		    	// queue screen on the InQ tab.
		    	for(Game qgame : games) {
		    		if(qgame.getProductId() == game.getProductId()) {
		    			buttonRent.setBackgroundResource(R.drawable.selectorinqbutton);
		    			enableRentButton = false;
		    			buttonRent.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
					        		Intent i = new Intent(activity, QueueActivity.class);
									Bundle bundle = new Bundle();
									bundle.putInt("addedGameId", game.getProductId());
									bundle.putString("requestedTab", "InQ");
									i.putExtras(bundle);
					
									// When TabGroup3 exists its queue activity is restarted with
									// CLEAR_TOP and becomes the root view of that tab group. The
									// tab switch to index 2 runs either way, so Tabs.tabs must be
									// non-null.
									if (TabGroup3.tabGroup3 != null) {
										android.view.Window window = TabGroup3.tabGroup3.getLocalActivityManager().startActivity(
												"Queue", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
										View v1 = window.getDecorView();
					
										TabGroup3.tabGroup3.resetRoot(v1);
									}
									Tabs.tabs.SetCurrentTab(2);
								}
				        });
		    			break;
		    		}
		    	}
	    	}
	    	// The at-home list is checked after the queue list, so a game that is in both ends
	    	// with the at-home look and listener, because the later calls overwrite the earlier
	    	// ones.
	    	games = appContext.getGameQueueProfile().getOutGames();
	    	if (games != null) {
		    	for(Game qgame : games) {
		    		if(qgame.getProductId() == game.getProductId()) {
		    			buttonRent.setBackgroundResource(R.drawable.selectorathomebutton);
		    			enableRentButton = false;
		    			buttonRent.setOnClickListener(new View.OnClickListener() {
			                public void onClick(View v) {
							Intent i = new Intent(activity, QueueActivity.class);

							Bundle bundle = new Bundle();
							bundle.putInt("addedGameId", game.getProductId());
							bundle.putString("requestedTab", "AtHome");
							i.putExtras(bundle);

								// Unlike the queue branch, this handler assumes the activity's
								// grandparent is a TabActivity and that TabGroup3.tabGroup3 is
								// non-null, and it selects the tab tagged "tab3" before swapping
								// the view.
								TabActivity tabActivity = (TabActivity)activity.getParent().getParent();
								TabHost tabhost = tabActivity.getTabHost();
								tabhost.setCurrentTabByTag("tab3");
				
									android.view.Window window = TabGroup3.tabGroup3.getLocalActivityManager().startActivity(
											"Queue", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
									View v1 = window.getDecorView();
				
									TabGroup3.tabGroup3.resetRoot(v1);
								
								Tabs.tabs.SetCurrentTab(2);
			                }
				        });
		    			break;
		    		}
		    	}
	    	}
    	}
    	
    	// Hides the button for games that cannot be rented but leaves its listener in place. The
    	// match is an exact string compare on the availability text.
    	if (game.getAvailability().equals("Not Rentable")) {
    		buttonRent.setVisibility(View.INVISIBLE);
    	}
    	
    	// The listener reads the login keys again at click time, because the user may have logged
    	// in through a dialog after this header was built.
    	if(enableRentButton) {
    		buttonRent.setBackgroundResource(R.drawable.selectorrentbutton);
    		buttonRent.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	                String auth_key = settings.getString(PREFS_GF_AUTHENTICATED_KEY, "");
	                String session_key = settings.getString(PREFS_GF_SESSION_KEY, "");

	                if(auth_key.equals("") || session_key.equals("")) {
	                	// The game is passed on so that a login started from that dialog adds
	                	// the game straight away.
	                	ShowDialog(PRILATO_ACCOUNT_REQUIRED ,activity, null, game).show();
	                } else {
	            		// Asks the server to add this game without adding its platform to the
	            		// account. With both flags "false" the server can refuse with the
	            		// console-invalid code, and that dialog then lets the user retry with the
	            		// flags changed.
	            		Hashtable<String, String> addParameters = new Hashtable<String, String>();
	            		addParameters.put("addPlatform", "false");
	            		addParameters.put("bypassPlatformValidation", "false");
	            		addParameters.put("gameId", Integer.toString(game.getProductId()));
	            		addParameters.put("withDetails", "Full");
	            		addParameters.put("withMedia", "Images");
	            		addParameters.put("withStatistic", "Ratings");

	            		QueueSignOnParser parser = (QueueSignOnParser) BaseParserFactory
	            				.getQueueParser(ParserType.ADDGAMEQUEUE, activity, addParameters);
	
	            		// The parse runs inside the click handler and its result replaces the
	            		// shared profile before the error check, so even a failed add's profile
	            		// becomes the current one.
	            		GameQueueProfile gameQueueProfile = parser
	    				        .parse();
	            		appContext.setGameQueueProfile(gameQueueProfile);
	            		
	            		// An error code of -1 means success. Any other code is used as a
	            		// ShowDialog id, which picks a tailored dialog or the default one that
	            		// shows the server's own title and text.
	            		if (gameQueueProfile.getErrorCode() != -1) {
	            			ShowDialog(gameQueueProfile.getErrorCode(), activity, gameQueueProfile, game).show();
	            		} else {
	            			// Broadcasts the ARRG action with LoggedIn=true so receivers elsewhere
	            			// in the app can refresh. The button is then switched to the in-queue
	            			// look, with a handler that opens the queue's InQ tab.
	            			Intent i = new Intent();
							i.setAction("com.prilato.android.gamecenter.intent.action.ARRG");
							i.putExtra("LoggedIn", true);
							activity.sendBroadcast(i);
							
							buttonRent.setBackgroundResource(R.drawable.in_q_button_up);
		            		buttonRent.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
									Intent i = new Intent(activity, QueueActivity.class);

									Bundle bundle = new Bundle();
									bundle.putInt("addedGameId", game.getProductId());
									bundle.putString("requestedTab", "InQ");
									i.putExtras(bundle);

									if (TabGroup3.tabGroup3 != null) {
										android.view.Window window = TabGroup3.tabGroup3.getLocalActivityManager().startActivity(
												"Queue", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
										View v1 = window.getDecorView();

										TabGroup3.tabGroup3.resetRoot(v1);
									}
									Tabs.tabs.SetCurrentTab(2);
					            }
					        });
		            		
		            		// The dialog takes the queue position it shows from this new profile.
		            		AlertDialog gameAddedDialog = ShowDialog(PRILATO_QUEUE_GAME_ADDED, activity, gameQueueProfile, game);
		            		// The dialog's "GameQ order" is the size of the new profile's queue
		            		// list, so a game added to a queue that now holds 5 entries reads
		            		// "GameQ order: 5".
		            		gameAddedDialog.show();
	            		}
	                }
	            }
	        });
    	}

	}
	
	/**
	 * Builds the dialog for an id but does not show it. The id may come from the dialog-id set or
	 * from a server error code. Any other id gets a dialog with the profile's error text. Most cases read their title and text
	 * from gameQueueProfile, so it must be non-null for them. Most cases attach to
	 * GetProperContext or to the activity's parent, so the activity must be hosted inside a parent
	 * activity.
	 */
	public static AlertDialog ShowDialog(int id, final Activity activity, final GameQueueProfile gameQueueProfile, final Game game) {
		// Stays null only if no case assigns it. Every case, including default, creates a dialog,
		// so callers can call show() on the result directly.
		AlertDialog newDialog = null;
		switch (id) {
		case DIALOG_OFFLINE:
			// Built on TabGroup1's activity whatever activity is passed, so this id needs
			// TabGroup1.tabGroup1 to be non-null.
			newDialog = new AlertDialog.Builder(TabGroup1.tabGroup1).setIcon(
					 R.drawable.alert_dialog_icon_copy).setTitle(
					 R.string.network_unavailable).setMessage(
					 R.string.appear_offline).setPositiveButton(
					 "OK", new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog,
					 int whichButton) {
					   }
				   }).create();
			break;
		case LOGIN:
			// Builds the email and password entry dialog. Its OK handler performs the whole
			// sign-on and, when game is non-null, also adds that game to the queue, so the login
			// started from the account-required dialog ends with the game already in the queue.
			LayoutInflater factory = LayoutInflater.from(activity);
			final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
			newDialog = new AlertDialog.Builder(GetProperContext(activity))
				.setIcon(null)
				.setTitle("Log in to PrilaTo")
				.setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						EditText email = (EditText) textEntryView.findViewById(R.id.email);
						EditText emailSecret = (EditText) textEntryView.findViewById(R.id.email_secret);
						Pattern pattern = Pattern
								.compile(".+@.+\\.[a-z]+");
						Matcher matcher = pattern
								.matcher(email.getText().toString());
						boolean email_ok = matcher.matches();

						if (email_ok
								&& !email.getText().toString().equals("")
								&& !emailSecret.getText().toString().equals("")) {
							Hashtable<String, String> parameterList = new Hashtable<String, String>();
							parameterList.put("email", email.getText().toString());
							parameterList.put("password", emailSecret.getText().toString());

							QueueSignOnParser parser = (QueueSignOnParser) BaseParserFactory
									.getQueueParser(ParserType.SIGNON, activity,
											parameterList);

							// The sign-on parse runs on the click thread. Its profile decides
							// among the unavailable, login-failed and success paths.
							GameQueueProfile gameQueueProfile = parser
									.parse();

							// A null profile means sign-on produced no result.
							if (gameQueueProfile == null) {
								AlertDialog offlineDialog = ShowDialog(PRILATO_IS_UNAVAILABLE,
										activity, gameQueueProfile, game);
								offlineDialog.show();
							} else if (gameQueueProfile.getSuccess()) {
								// Account statuses are checked only when the profile carries a
								// message title. Without one, any status goes straight on to
								// storing the keys.
								if (gameQueueProfile.getMessageTitle() != null) {
		                			switch(gameQueueProfile.getStatus()) {
		                			// Partial, suspended and cancelled accounts show their dialog
		                			// and return, so no keys are saved and the user stays logged
		                			// out. Example: status 3 or 10 opens the suspended dialog.
		                			case STATUS_PARTIAL_ACCOUNT:
		                				AlertDialog partialAccountDialog = ShowDialog(
	                    		    			PRILATO_PARTIAL_ACCOUNT, activity, 
	                    		    			gameQueueProfile, game);
	                    		    		partialAccountDialog.show();
	                    		    		return;
		                			case STATUS_SUSPENDED_CLOSED_LOSS:
	                    		    	case STATUS_SUSPENDED_FRAUD:
	                    		    	case STATUS_SUSPENDED_FRAUD_CC:
	                    		    	case STATUS_SUSPENDED:
	                    		    		AlertDialog suspendedDialog = ShowDialog(
	                    		    			PRILATO_ACCOUNT_SUSPENDED, activity, 
	                    		    			gameQueueProfile, game);
	                    		    		suspendedDialog.show();
	                    		    		return;
	                    		    	case STATUS_CANCELLED:
									case STATUS_CANCELLED_CLOSED_NO_SERVICE:
	                    		    		AlertDialog restartMembershipDialog = ShowDialog(
	                    		    			PRILATO_RESTART_YOUR_MEMBERSHIP, activity, 
	                    		    			gameQueueProfile, game);
	                    		    		restartMembershipDialog.show();
	                    		    		return;
	                    		    	// A billing hold shows its dialog but uses break and not
	                    		    	// return, so it still goes on to save the keys and finish
	                    		    	// the login below.
	                    		    	case STATUS_CANCELLED_SUSPENDED_CC:
	                    		    		AlertDialog accountOnHoldDialog = ShowDialog(
	                    		    			PRILATO_ACCOUNT_SUSPENDED_CC, activity, 
	                    		    			gameQueueProfile, game);
	                    		    		accountOnHoldDialog.show();
	                    		    		break;
	                    		    	default:
	                    		    		break;
			                			}
									}

							    	// commit() writes the keys to disk at once, so the keys are
							    	// already stored when the rent button below reads the
							    	// preferences again.
							    	SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
							    	SharedPreferences.Editor editor = settings.edit();
							    	editor.putString(PREFS_GF_AUTHENTICATED_KEY, gameQueueProfile.getAuthenticateKey());
							    	editor.putString(PREFS_GF_SESSION_KEY, gameQueueProfile.getSessioneKey());
							    	editor.putString(PREFS_GF_EMAIL, email.getText().toString());
							    	editor.commit();

							    	GCApplicationContext appContext = (GCApplicationContext)activity.getApplicationContext();
							    	appContext.setGameQueueProfile(gameQueueProfile);
							    	// Tells receivers that the user is now logged in, before any
							    	// follow-up add or queue view.
							    	Intent i = new Intent();
									i.setAction("com.prilato.android.gamecenter.intent.action.ARRG");
									i.putExtra("LoggedIn", true);
									activity.sendBroadcast(i);

									// The game is present when login started from a rent button.
									// It is then added with the same parameters the header's rent
									// button uses, and the result replaces the sign-on profile in
									// the app context.
									if (game != null) {
										Hashtable<String, String> addParameters = new Hashtable<String, String>();
										addParameters.put("gameId", Integer.toString(game.getProductId()));
										addParameters.put("addPlatform", "false");
										addParameters.put("bypassPlatformValidation", "false");
										addParameters.put("withDetails", "Full");
										addParameters.put("withMedia", "Images");
										addParameters.put("withStatistic", "Ratings");

										QueueSignOnParser addParser = (QueueSignOnParser) BaseParserFactory
												.getQueueParser(ParserType.ADDGAMEQUEUE, activity, addParameters);

										GameQueueProfile addProfile = addParser.parse();

										appContext.setGameQueueProfile(addProfile);
										
										// Add errors go back through ShowDialog by code, and the
										// new profile supplies the error title and text.
										if (addProfile.getErrorCode() != -1) {
											AlertDialog addedDialog = ShowDialog(
													addProfile.getErrorCode(), activity, 
													addProfile, game);
											addedDialog.show();
										} else {
											// After a successful add, the header's availability
											// row is shown again if both keys are now stored,
											// since it was hidden while logged out.
											ImageButton buttonRent = (ImageButton)activity.findViewById(R.id.buttonRent);
											SharedPreferences storedSettings = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
									        String auth_key = storedSettings.getString(PREFS_GF_AUTHENTICATED_KEY, "");
									        String session_key = storedSettings.getString(PREFS_GF_SESSION_KEY, "");
				
									        if (! (auth_key.equals("") || session_key.equals(""))) {
			
												LinearLayout layAvailability = (LinearLayout)activity.findViewById(R.id.layAvailability);
												layAvailability.setVisibility(View.VISIBLE);
												TextView availability = (TextView)activity.findViewById(R.id.availability);
									    		availability.setText(game.getAvailability());
									        }
			
						                	// The button gets the in-queue look only when the game
						                	// is found in the returned queue list, matched by
						                	// product id. If it is absent, the button keeps its
						                	// old look but the added dialog still appears.
						                	ArrayList<Game> games = addProfile.getListGames();
						                	if (games != null ) {
								    	    	for(Game qgame : games) {
								    	    		if(qgame.getProductId() == game.getProductId()) {
								    	    			buttonRent.setBackgroundResource(R.drawable.in_q_button_up);
							            				buttonRent.setOnClickListener(new View.OnClickListener() {
										        			public void onClick(View v) {
														    	Intent i = new Intent(activity, QueueActivity.class);

																Bundle bundle = new Bundle();
																bundle.putInt("addedGameId", game.getProductId());
																bundle.putString("requestedTab", "InQ");
																i.putExtras(bundle);

																if (TabGroup3.tabGroup3 != null) {
																	android.view.Window window = TabGroup3.tabGroup3.getLocalActivityManager().startActivity(
																			"Queue", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
																	View v1 = window.getDecorView();

																	TabGroup3.tabGroup3.resetRoot(v1);
																}
																Tabs.tabs.SetCurrentTab(2);
										        			}
										        		});
								    	    			break;
								    	    		}
								    	    	}
						                	}
		        							
											AlertDialog gameAddedDialog = ShowDialog(PRILATO_QUEUE_GAME_ADDED, activity, addProfile, game);
						            		gameAddedDialog.show();
										}
									} else {
										// Show queue
												Intent intent = new Intent(activity, QueueActivity.class);
												
												// The queue screen then replaces the view in
												// TabGroup3, which must already exist at this
												// point.
												AlertDialog loggedInDialog = ShowDialog(PRILATO_LOGIN_SUCCESSFUL, activity, gameQueueProfile, game);
						            		loggedInDialog.show();
												
												android.view.Window window = TabGroup3.tabGroup3.getLocalActivityManager().startActivity(
														"Queue",
														intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
												final View newView = window.getDecorView();
												
												TabGroup3.tabGroup3.replaceView(newView);
										}

							} else {
								// The dialog's Retry button reopens this login dialog with the same game.
								AlertDialog loginFailedDialog = ShowDialog(PRILATO_LOGIN_FAILED,
										activity, gameQueueProfile, game);
								loginFailedDialog.show();
							}
						} else {
							// This is reached when the address or password fails the local check,
							// before any network call.
							AlertDialog loginErrorDialog = ShowDialog(PRILATO_LOGIN_ERROR,
									activity, gameQueueProfile, game);
							loginErrorDialog.show();
						}
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
				// getWindow() is used only after create(), because the dialog window exists only
				// once the builder has made the dialog.
				newDialog.getWindow().setSoftInputMode(20);
				break;
		// Both buttons of this dialog and the next three fixed-text dialogs close it, and their
		// positive button also opens an account page in a browser. These dialogs attach to
		// activity.getParent(), so the activity must be hosted in a parent.
		case PRILATO_PARTIAL_ACCOUNT:
			newDialog = new AlertDialog.Builder(
					activity.getParent())
					.setIcon(null).setTitle("Partial Account")
					.setMessage("You have created a partial account on gamerental.example" +
							"  Once you complete your registration, you will be able to access your GameQ.")
					.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
									.parse("https://mobile.gamerental.example/member/logon"));
							activity.startActivity(myIntent);
						}
					}).create();
				break;
		case PRILATO_RESTART_YOUR_MEMBERSHIP:
			newDialog = new AlertDialog.Builder(
					activity.getParent())
					.setIcon(null).setTitle("Restart Your Membership")
					.setMessage("Sorry but your PrilaTo account is not currently active. Visit gamerental.example to restart your membership.")
					.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
									.parse("http://www.gamerental.example/account"));
							activity.startActivity(myIntent);
						}
					}).create();
				break;
		case PRILATO_ACCOUNT_SUSPENDED:
			newDialog = new AlertDialog.Builder(
					activity.getParent())
					.setIcon(null).setTitle("Account Suspended")
					.setMessage("Your PrilaTo Account has been suspended. Please contact customer service.")
					.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setPositiveButton("Contact Us", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
				        	// Records a page view through GoogleAnalyticsTracker, using the
				        	// tracking code and page name from string resources, before opening
				        	// the support email.
				        	GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
					        tracker.start(activity.getString(R.string.google_analytics_code), activity);
					        tracker.trackPageView(activity.getString(R.string.account_suspended_email));
					        String feedbackSubject = "Account Suspended";
					        String feedbackBody = "Your satisfaction is very important to us.  Please describe your account issue below, and PrilaTo Support will respond to your email within 24 hours.";
					        String feedbackEmailAddress = "support@gamerental.example";
							SendEmail(activity, feedbackEmailAddress, feedbackSubject, feedbackBody);
						}
					}).create();
				break;
		case PRILATO_ACCOUNT_SUSPENDED_CC:
			newDialog = new AlertDialog.Builder(activity.getParent())
				.setIcon(null).setTitle("Account On Hold")
				.setMessage("We are unable to bill you for your last monthly membership fees.  " +
						"Please update your credit card so we can ship you the games in your Q")
				.setNegativeButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
								.parse("https://mobile.gamerental.example/account/billing-info/"));
						activity.startActivity(myIntent);
					}
				}).create();
				break;
		// Takes the title and text from the profile, so the server's maintenance message is shown
		// as sent. The profile must be non-null here.
		case PRILATO_MAINTENANCE:
			newDialog = new AlertDialog.Builder(
					GetProperContext(activity))
					.setIcon(null).setTitle(gameQueueProfile.getErrorTitle())
					.setMessage(gameQueueProfile.getErrorDescription())
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			break;
		// Uses a custom layout whose own OK button sends the logged-in broadcast again and
		// dismisses the dialog. The final copy of the dialog lets the click handler refer to it.
		case PRILATO_LOGIN_SUCCESSFUL:
			LayoutInflater successfulFactory = LayoutInflater.from(activity);
			final View successfulView = successfulFactory.inflate(R.layout.alert_ok, null);
			newDialog = new AlertDialog.Builder(activity.getParent()).setInverseBackgroundForced(false).setIcon(null)
			.setView(successfulView)
			.setTitle("PrilaTo Login")
			.setMessage("You are now logged in to PrilaTo.").create();
			Button buttonLoginSuccessful = (Button) successfulView.findViewById(R.id.ok_button);
			final AlertDialog loginSuccessfulDialog = newDialog;
			buttonLoginSuccessful.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
    				Intent i = new Intent();
					i.setAction("com.prilato.android.gamecenter.intent.action.ARRG");
					i.putExtra("LoggedIn", true);
					activity.sendBroadcast(i);
                	loginSuccessfulDialog.dismiss();
	            }
	        });
			break;
		// Offered to logged-out users who press rent. Log in opens the LOGIN dialog with the same
		// profile and game, so a successful login goes on to add that game. Join opens
		// registration in a browser, and Cancel only dismisses.
		case PRILATO_ACCOUNT_REQUIRED:
			LayoutInflater loginFactory = LayoutInflater.from(activity);
			final View loginView = loginFactory.inflate(R.layout.queue_account_required_entry, null);
			newDialog = new AlertDialog.Builder(activity.getParent())
			.setIcon(null)
				.setTitle("PrilaTo Account Required")
				.setView(loginView)
				.create();
			Button buttonLogin = (Button) loginView.findViewById(R.id.logintogamefly);
			final AlertDialog accountRequiredDialog = newDialog;
			buttonLogin.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
					// LOGIN is shown before this dialog is dismissed. Both attach to parent
					// contexts, so the new dialog is already showing when this one closes.
					ShowDialog(LOGIN, activity, gameQueueProfile, game).show();
					accountRequiredDialog.dismiss();
	            }
	        });
			Button buttonJoin = (Button) loginView.findViewById(R.id.joingamefly);
			buttonJoin.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
                	accountRequiredDialog.dismiss();
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("http://mobile.gamerental.example/ad/track/and002?redirectUrl=/registration/default/"));
					activity.startActivity(myIntent);
	            }
	        });
			Button buttonCancel = (Button) loginView.findViewById(R.id.cancel);
			buttonCancel.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
                	accountRequiredDialog.dismiss();
	            }
	        });
			break;
		// Needs a non-null game and a profile with a non-null queue list. The order it shows is
		// that list's size, which assumes the new game is last.
		case PRILATO_QUEUE_GAME_ADDED:
			LayoutInflater gameAddedFactory = LayoutInflater.from(activity);
			final View gameAddedView = gameAddedFactory.inflate(R.layout.queue_game_added_entry, null);
			newDialog = new AlertDialog.Builder(GetProperContext(activity))
			.setIcon(null)
			.setTitle("Game Added")
			.setMessage(game.getTitle() + " (" + game.getPlatform() + ")" + " has been added.  GameQ order: " + Integer.toString(gameQueueProfile.getListGames().size()))
				.setView(gameAddedView)
				.create();
			Button buttonMoveToTop = (Button) gameAddedView.findViewById(R.id.movetotop);
			final AlertDialog queueGameAddedDialog = newDialog;
			buttonMoveToTop.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
                	// Moves the game to the top of the queue, replaces the shared profile with the
                	// server's reply and closes this dialog.
                	Hashtable<String, String> parameterList = new Hashtable<String, String>();
    				parameterList.put("gameId", Integer.toString(game.getProductId()));

    				QueueSignOnParser parser = (QueueSignOnParser) BaseParserFactory
    						.getQueueParser(ParserType.MOVETOTOPOFQUEUE, activity, parameterList);

    				GameQueueProfile gameQueueProfile = parser.parse();

    				GCApplicationContext appContext = (GCApplicationContext)activity.getApplicationContext();
    		    	appContext.setGameQueueProfile(gameQueueProfile);

    		    	queueGameAddedDialog.dismiss();
    		    	
    		    	// On the queue list screen, selecting tab 0 and then tab 2 makes the queue tab
    		    	// reload and show the new order.
    		    	if(activity.getLocalClassName().equals("view.activities.QueueOnListActivity")) {
    		    		// Switching away and back reloads the queue tab
	                	Tabs.tabs.SetCurrentTab(0);
						Tabs.tabs.SetCurrentTab(2);
    		    	}
    		    	
    				Intent i = new Intent();
					i.setAction("com.prilato.android.gamecenter.intent.action.ARRG");
					i.putExtra("LoggedIn", true);
					activity.sendBroadcast(i);
	            }
	        });
			Button buttonClose = (Button) gameAddedView.findViewById(R.id.close);
			buttonClose.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
                	// Close refreshes the queue tab and broadcasts like move-to-top, but without
                	// changing the queue.
                	queueGameAddedDialog.dismiss();
	            	if(activity.getLocalClassName().equals("view.activities.QueueOnListActivity")) {
	                	Tabs.tabs.SetCurrentTab(0);
						Tabs.tabs.SetCurrentTab(2);
    		    	}
	            	
    				Intent i = new Intent();
					i.setAction("com.prilato.android.gamecenter.intent.action.ARRG");
					i.putExtra("LoggedIn", true);
					activity.sendBroadcast(i);
	            }
	        });
			break;
		// Shown for a null sign-on profile and for server code 0. Its text is fixed, so it does
		// not read the profile.
		case PRILATO_IS_UNAVAILABLE:
			newDialog = new AlertDialog.Builder(activity.getParent()).setIcon(null)
			.setTitle("PrilaTo Login Error")
			.setMessage("We sorry. gamerental.example is currently unavailable. Please check back soon.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		// Server code 1. Its text comes from the profile, so the profile must be non-null.
		case PRILATO_ACCESS_DENIED:
			newDialog = new AlertDialog.Builder(GetProperContext(activity)).setIcon(null).setTitle(gameQueueProfile.getErrorTitle())
			.setMessage(gameQueueProfile.getErrorDescription())
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		// Reached when the local address check fails. Retry reopens LOGIN with the same game, so a
		// later success still adds it.
		case PRILATO_LOGIN_ERROR:
			newDialog = new AlertDialog.Builder(activity.getParent()).setIcon(null).setTitle("PrilaTo Login Error")
			.setMessage("We were unable to log you in to PrilaTo. Remember, passwords are case sensitive.")
			.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ShowDialog(LOGIN, activity, gameQueueProfile, game).show();
				}
			}).create();
			break;
		// Reached when sign-on returns a profile whose success flag is false.
		case PRILATO_LOGIN_FAILED:
			newDialog = new AlertDialog.Builder(activity.getParent()).setIcon(null).setTitle("PrilaTo Login Failed")
			.setMessage("The info you entered does not match any PrilaTo accounts. Remember, passwords are case sensitive.")
			.setNegativeButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ShowDialog(LOGIN, activity, gameQueueProfile, game).show();
				}
			}).create();
			break;
		// The title and text come from the server. The layout view adds content under the message.
		case PRILATO_GAME_ALREADY_ADDED:
			LayoutInflater gameAlreadyAddedFactory = LayoutInflater.from(activity);
			final View gameAlreadyAddedView = gameAlreadyAddedFactory.inflate(R.layout.queue_game_already_added_entry, null);
			newDialog = new AlertDialog.Builder(GetProperContext(activity))
			.setIcon(null).setTitle(gameQueueProfile.getErrorTitle())
			.setMessage(gameQueueProfile.getErrorDescription())
				.setView(gameAlreadyAddedView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		// Shown when the server rejects the game's console for this account. The dialog is kept in
		// a final local so the three button handlers can dismiss it, and it is stored in newDialog
		// only after they are attached.
		case PRILATO_GAME_CONSOLE_INVALID:
			LayoutInflater gameConsoleInvalidFactory = LayoutInflater.from(activity);
			final View gameConsoleInvalidView = gameConsoleInvalidFactory.inflate(R.layout.queue_invalid_console_entry, null);
			final AlertDialog consoleDialog = new AlertDialog.Builder(GetProperContext(activity)).setIcon(null).setTitle(gameQueueProfile.getErrorTitle())
			.setMessage(gameQueueProfile.getErrorDescription())
				.setView(gameConsoleInvalidView).create();
			Button buttonUpdateAccount = (Button) gameConsoleInvalidView.findViewById(R.id.updateaccount);
			buttonUpdateAccount.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
                	// Add the game and the platform to the account
                	Hashtable<String, String> parameterList = new Hashtable<String, String>();
    				parameterList.put("gameId", Integer.toString(game.getProductId()));
    				parameterList.put("addPlatform", "true");
    				parameterList.put("bypassPlatformValidation", "true");
    				parameterList.put("withDetails", "Full");
    				parameterList.put("withMedia", "Images");
    				parameterList.put("withStatistic", "Ratings");

    				QueueSignOnParser parser = (QueueSignOnParser) BaseParserFactory
    						.getQueueParser(ParserType.ADDGAMEQUEUE, activity, parameterList);

    				GameQueueProfile gameQueueProfile = parser.parse();

							ImageButton buttonRent = (ImageButton)activity.findViewById(R.id.buttonRent);
    				GCApplicationContext appContext = (GCApplicationContext)activity.getApplicationContext();
    		    	appContext.setGameQueueProfile(gameQueueProfile);
    		    	
					// A new error code, such as queue full, opens its own dialog first and then
					// this one is dismissed, with the new profile supplying the text.
					if (gameQueueProfile.getErrorCode() != -1) {
						AlertDialog gameAlreadyAddedDialog = ShowDialog(gameQueueProfile.getErrorCode(),
								activity, gameQueueProfile, game);
						gameAlreadyAddedDialog.show();
						consoleDialog.dismiss();
    		    	} else {
    		    		// buttonRent is null when the activity has no rent button, for example
    		    		// outside the detail header. Then only the dialogs change.
    		    		if(buttonRent != null) {
		        			buttonRent.setBackgroundResource(R.drawable.in_q_button_up);
		            		buttonRent.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
									Intent i = new Intent(activity, QueueActivity.class);

									Bundle bundle = new Bundle();
									bundle.putInt("addedGameId", game.getProductId());
									bundle.putString("requestedTab", "InQ");
									i.putExtras(bundle);
				
									if (TabGroup3.tabGroup3 != null) {
										android.view.Window window = TabGroup3.tabGroup3.getLocalActivityManager().startActivity(
												"Queue", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
										View v1 = window.getDecorView();
				
										TabGroup3.tabGroup3.resetRoot(v1);
									}
									Tabs.tabs.SetCurrentTab(2);
					            }
					        });
    		    		}
				
						// Looks up the game in the profile just stored in the app context, so the
						// added dialog shows the server's copy of the title and platform.
						Game gm = GetGameForPopup(activity, game);
	    				
						AlertDialog gameAddedDialog = ShowDialog(PRILATO_QUEUE_GAME_ADDED, activity, gameQueueProfile, gm);
	            		gameAddedDialog.show();
	            		consoleDialog.dismiss();
    		    	}
	            }
	        });
			Button buttonDontUpdateAccount = (Button) gameConsoleInvalidView.findViewById(R.id.dontupdateaccount);
			buttonDontUpdateAccount.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
                	// Add the game without changing the account's platforms
                	Hashtable<String, String> parameterList = new Hashtable<String, String>();
    				parameterList.put("gameId", Integer.toString(game.getProductId()));
    				parameterList.put("addPlatform", "false");
    				parameterList.put("bypassPlatformValidation", "true");
    				parameterList.put("withDetails", "Full");
    				parameterList.put("withMedia", "Images");
    				parameterList.put("withStatistic", "Ratings");

    				QueueSignOnParser parser = (QueueSignOnParser) BaseParserFactory
    						.getQueueParser(ParserType.ADDGAMEQUEUE, activity, parameterList);

    				GameQueueProfile gameQueueProfile = parser.parse();

    				GCApplicationContext appContext = (GCApplicationContext)activity.getApplicationContext();
    		    	appContext.setGameQueueProfile(gameQueueProfile);
    		    	
					if (gameQueueProfile.getErrorCode() != -1) {
						AlertDialog gameAlreadyAddedDialog = ShowDialog(gameQueueProfile.getErrorCode(),
								activity, gameQueueProfile, game);
						gameAlreadyAddedDialog.show();
						consoleDialog.dismiss();
    		    	} else {
							ImageButton buttonRent = (ImageButton)activity.findViewById(R.id.buttonRent);
    		    		if(buttonRent != null) {
		        			buttonRent.setBackgroundResource(R.drawable.in_q_button_up);
		            		buttonRent.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
									Intent i = new Intent(activity, QueueActivity.class);
				
									Bundle bundle = new Bundle();
									bundle.putInt("addedGameId", game.getProductId());
									bundle.putString("requestedTab", "InQ");
									i.putExtras(bundle);
				
									if (TabGroup3.tabGroup3 != null) {
										android.view.Window window = TabGroup3.tabGroup3.getLocalActivityManager().startActivity(
												"Queue", i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
										View v1 = window.getDecorView();
				
										TabGroup3.tabGroup3.resetRoot(v1);
									}
									Tabs.tabs.SetCurrentTab(2);
						        }
						    });
    		    		}
	                	
						Game gm = GetGameForPopup(activity, game);
	    				
						AlertDialog gameAddedDialog = ShowDialog(PRILATO_QUEUE_GAME_ADDED, activity, gameQueueProfile, gm);
	            		gameAddedDialog.show();
	            		consoleDialog.dismiss();
    		    	}
	            }
	        });
			Button buttonCancelDialog = (Button) gameConsoleInvalidView.findViewById(R.id.close);
			buttonCancelDialog.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
                	consoleDialog.dismiss();
	            }
	        });
			newDialog = consoleDialog;
			break;
		// The title comes from the profile but the message is fixed text.
		case PRILATO_GAME_QUEUE_VERSION_INVALID:
			newDialog = new AlertDialog.Builder(GetProperContext(activity)).setIcon(null).setTitle(gameQueueProfile.getErrorTitle())
			.setMessage("Your Queue is currently in an invalid state.")
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		case PRILATO_GAME_QUEUE_IS_FULL:
			newDialog = new AlertDialog.Builder(GetProperContext(activity)).setIcon(null).setTitle(gameQueueProfile.getErrorTitle())
			.setMessage(gameQueueProfile.getErrorDescription())
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		case PRILATO_GAME_NOT_AVAILABLE_FOR_RENT:
			newDialog = new AlertDialog.Builder(GetProperContext(activity)).setIcon(null).setTitle(gameQueueProfile.getErrorTitle())
			.setMessage(gameQueueProfile.getErrorDescription())
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		// Server code 9208. Contact Us opens a prefilled support email through SendEmail, the same
		// as for code 401 below.
		case PRILATO_UNABLE_TO_KEEP_BUYER:
			newDialog = new AlertDialog.Builder(GetProperContext(activity)).setIcon(null).setTitle(gameQueueProfile.getErrorTitle())
			.setMessage(gameQueueProfile.getErrorDescription())
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setPositiveButton("Contact Us", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String feedbackSubject = "My Suspended Account, from GameCenter for Android";
					String feedbackBody = "My account has been suspended. Please help me.";
					String feedbackEmailAddress = "support@gamerental.example";
					SendEmail(activity, feedbackEmailAddress, feedbackSubject, feedbackBody);
				}
			}).create();
			break;
		case PRILATO_GAME_UNABLE_TO_KEEP_GAME_CONTACT:
			newDialog = new AlertDialog.Builder(GetProperContext(activity)).setIcon(null).setTitle(gameQueueProfile.getErrorTitle())
			.setMessage(gameQueueProfile.getErrorDescription())
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setPositiveButton("Contact Us", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String feedbackSubject = "My Suspended Account, from GameCenter for Android";
					String feedbackBody = "My account has been suspended. Please help me.";
					String feedbackEmailAddress = "support@gamerental.example";
					SendEmail(activity, feedbackEmailAddress, feedbackSubject, feedbackBody);
				}
			}).create();
			break;
		// Update opens the member logon page in a browser so the user can change account details
		// there.
		case PRILATO_GAME_BLOCKED:
			// Have the user update their account information here...
			newDialog = new AlertDialog.Builder(GetProperContext(activity)).setIcon(null).setTitle(gameQueueProfile.getErrorTitle())
			.setMessage(gameQueueProfile.getErrorDescription())
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setPositiveButton("Update", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("https://mobile.gamerental.example/member/logon"));
					activity.startActivity(myIntent);
				}
			}).create();
			break;
		// Codes 208 and 402 share one dialog that shows the server's title and text.
		case PRILATO_GAME_UNABLE_TO_KEEP_GAME:
		case PRILATO_GAME_PURCHASE_FAILED:
			newDialog = new AlertDialog.Builder(GetProperContext(activity)).setIcon(null).setTitle(gameQueueProfile.getErrorTitle())
			.setMessage(gameQueueProfile.getErrorDescription())
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		// Prefers the queued copy of the game from the app context profile and falls back to the
		// passed game when there is none. The passed game must then be non-null to build the
		// message.
		case PRILATO_GAME_NOT_IN_QUEUE:
			Game shownGame = GetGameForPopup(activity, game);
			if (shownGame == null) {
				shownGame = game;
			}
			newDialog = new AlertDialog.Builder(GetProperContext(activity)).setIcon(null).setTitle(gameQueueProfile.getErrorTitle())
			.setMessage( shownGame.getTitle() + " (" + shownGame.getPlatform() + ")" + " is currently not in your queue because it may have been shipped already.")
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		case PRILATO_GAME_UNABLE_TO_ADD_GAME:
			newDialog = new AlertDialog.Builder(GetProperContext(activity)).setIcon(null).setTitle(gameQueueProfile.getErrorTitle())
			.setMessage(gameQueueProfile.getErrorDescription())
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		case PRILATO_UNABLE_TO_RENT:
			newDialog = new AlertDialog.Builder(GetProperContext(activity)).setIcon(null).setTitle(gameQueueProfile.getErrorTitle())
			.setMessage(gameQueueProfile.getErrorDescription())
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		// Any id without its own case, such as an unlisted server code, gets a dialog that uses
		// the profile's title and text when present. Otherwise it uses a generic title and the
		// unavailable text, so this path works with a null profile too.
		default:
			// any other server error code: its own title and text, or the unavailable text
			newDialog = new AlertDialog.Builder(GetProperContext(activity)).setIcon(null)
			.setTitle(gameQueueProfile != null && gameQueueProfile.getErrorTitle() != null ? gameQueueProfile.getErrorTitle() : "PrilaTo")
			.setMessage(gameQueueProfile != null && gameQueueProfile.getErrorDescription() != null ? gameQueueProfile.getErrorDescription()
					: "We sorry. gamerental.example is currently unavailable. Please check back soon.")
			.setPositiveButton("OK", null).create();
			break;
		}
		return newDialog;
	}

    // Picks the context that dialogs for the given activity are attached to
    private static Context GetProperContext(final Activity activity) {
    	// Chooses the dialog's host by the activity's class name relative to the package. Search
    	// screens use TabGroup3's parent, so TabGroup3.tabGroup3 must exist; settings use the
    	// activity itself; the queue list uses its grandparent; anything else uses its direct
    	// parent.
    	Context newContext;
    	if(activity.getLocalClassName().equals("view.activities.SearchGames")) {
    		newContext = TabGroup3.tabGroup3.getParent();
    	}
		else if(activity.getLocalClassName().equals("view.activities.SettingsActivity")) {
			newContext = activity;
		} else if(activity.getLocalClassName().equals("view.activities.QueueOnListActivity")) {
			newContext = activity.getParent().getParent();
		} else {
			newContext = activity.getParent();
		}
    	return newContext;
    }
    
    /**
     * Returns the first queued game in the app context's current profile whose product id matches,
     * or null when there is no queue list or no match. The stored profile must be non-null.
     */
    static Game GetGameForPopup(final Activity activity, Game game) {
    	GCApplicationContext appContext = (GCApplicationContext)activity.getApplicationContext();
    	ArrayList<Game> queuedGames = appContext.getGameQueueProfile().getListGames();
    	if(queuedGames != null) {
	    	for(Game queuedGame : queuedGames) {
	    		if((queuedGame.getProductId() == game.getProductId())) {
	    			return queuedGame;
	    		}
	    	}
    	}
    	return null;
    }

	/**
	 * Inflates the three tab views, puts them into a TabWidgetGF and highlights the one for
	 * tabType (0, 1 or 2) through SwitchTabs. It also sets click handlers that start each tab's
	 * activity and record the tab in GCApplicationContext.
	 */
	public static TabWidgetGF BuildTabBar(final Context context, int tabType) {
		final GCApplicationContext appContext = (GCApplicationContext)context.getApplicationContext();

		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The games tab is first styled as selected and the other two as grey. SwitchTabs below
		// then applies the styling for the requested tab, so any of the three can end up
		// highlighted.
		tabGames = vi.inflate(R.layout.tabgames, null);
		tabGamesView = tabGames.findViewById(R.id.tabGamesView);
		tabGamesView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tabbackhi));
		tabGamesImage = (ImageView) tabGames.findViewById(R.id.tabGamesImage);
		tabGamesImage.setImageDrawable(context.getResources().getDrawable(R.drawable.games_on));
		tabGamesText = (TextView) tabGames.findViewById(R.id.tabGamesText);
		tabGamesText.setTextColor(Color.WHITE);

		tabNews = vi.inflate(R.layout.tabnews, null);
		tabNewsImage = (ImageView) tabNews.findViewById(R.id.tabNewsImage);
		tabNewsView = tabNews.findViewById(R.id.tabNewsView);
		tabNewsText = (TextView) tabNews.findViewById(R.id.tabNewsText);
		tabNewsText.setTextColor(Color.GRAY);

		tabPrilaTo = vi.inflate(R.layout.tabgamefly, null);
		tabPrilaToImage = (ImageView) tabPrilaTo.findViewById(R.id.tabPrilaToImage);
		tabPrilaToView = tabPrilaTo.findViewById(R.id.tabPrilaToView);
		tabPrilaToText = (TextView) tabPrilaTo.findViewById(R.id.tabPrilaToText);
		tabPrilaToText.setTextColor(Color.GRAY);

		TabWidgetGF tabWidget = (TabWidgetGF) vi.inflate(R.layout.tabwidget, null);
		tabWidget.addView(tabGames);
		tabWidget.addView(tabNews);
		tabWidget.addView(tabPrilaTo);
		
		// Must follow the inflation above, because SwitchTabs writes to the static fields that
		// were just filled.
		SwitchTabs(context, tabType);
		
		tabGames.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	Intent i;
		            	// Returns to the last games-module activity recorded in the app context. A
		            	// null record means the games tab has no history yet, so the game list
		            	// opens.
		            	Class<?> previousActivityClass = appContext.getTopGameModulesActivityClassInStack();
		            	if(previousActivityClass != null) {
		            		// When the user was already on the games tab and the earlier top
		            		// activity was not GameList, the tap opens GameList. Otherwise it
		            		// reopens the recorded activity and stores it as the current top
		            		// again.
		            		if((previousActivityClass == appContext.getTopGameModulesActivityClassInStack() &&
		            				appContext.getPreviousTab().equals("tabGames")) &&
		            				appContext.getPreviousTopGameModulesActivityClassInStack() != GameList.class) {
				            	i = new Intent(context, GameList.class);
		            		} else {
		            			i = new Intent(context, previousActivityClass);
		            			appContext.setTopGameModulesActivityClassInStack(previousActivityClass);
		            		}
		            	} else {
			            	i = new Intent(context, GameList.class);
		            	}
		            	context.startActivity(i);
		            	// The tab is recorded after the activity is started. The next games-tab
		            	// click compares against this value.
		            	appContext.setPreviousTab("tabGames");
		            }
		        });
		tabNews.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	Intent i = new Intent(context, NewsList.class);
		            	// RESET_TASK_IF_NEEDED is added only for news. The other two tabs start
		            	// their activity without extra flags.
		            	i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		            	context.startActivity(i);
		            	appContext.setPreviousTab("tabNews");
		            }
		        });
		tabPrilaTo.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		                String auth_key = settings.getString(PREFS_GF_AUTHENTICATED_KEY, "");
		                String session_key = settings.getString(PREFS_GF_SESSION_KEY, "");
		                
		                Intent i;
		                
		                // PrilaToActivity opens when either stored key is empty, QueueActivity
		                // otherwise.
		                if(auth_key.equals("") || session_key.equals("")) {
			            	i = new Intent(context, PrilaToActivity.class);
		                } else {
		                	i = new Intent(context, QueueActivity.class);
		                }
		                
		            	context.startActivity(i);
		            	appContext.setPreviousTab("tabPrilaTo");
		            }
		        });
		return tabWidget;
	}

	/**
	 * Restyles the static tab views: the chosen tab gets its "on" icon, highlighted background and
	 * white text, and the others get "off" icons and grey text. 0 is games, 1 news and 2 the third
	 * tab; any other value leaves the views unchanged. BuildTabBar must have run first, or the
	 * fields are null.
	 */
	public static void SwitchTabs(Context context, int tabType) {
		switch(tabType) {
		case 0:
			tabGamesImage.setImageDrawable(context.getResources().getDrawable(R.drawable.games_on));
			tabGamesView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tabbackhi));
			tabGamesText.setTextColor(Color.WHITE);

			tabNewsImage.setImageDrawable(context.getResources().getDrawable(R.drawable.news_off));
			tabNewsView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tabbacku));
			tabNewsText.setTextColor(Color.GRAY);

			tabPrilaToImage.setImageDrawable(context.getResources().getDrawable(R.drawable.gf_off));
			tabPrilaToView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tabbacku));
			tabPrilaToText.setTextColor(Color.GRAY);
			break;
		case 1:
			tabGamesImage.setImageDrawable(context.getResources().getDrawable(R.drawable.games_off));
			tabGamesView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tabbacku));
			tabGamesText.setTextColor(Color.GRAY);
			tabNewsImage.setImageDrawable(context.getResources().getDrawable(R.drawable.news_on));
			tabNewsView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tabbackhi));
			tabNewsText.setTextColor(Color.WHITE);

			tabPrilaToImage.setImageDrawable(context.getResources().getDrawable(R.drawable.gf_off));
			tabPrilaToView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tabbacku));
			tabPrilaToText.setTextColor(Color.GRAY);
			break;
		case 2:
			tabGamesImage.setImageDrawable(context.getResources().getDrawable(R.drawable.games_off));
			tabGamesView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tabbacku));
			tabGamesText.setTextColor(Color.GRAY);
			tabNewsImage.setImageDrawable(context.getResources().getDrawable(R.drawable.news_off));
			tabNewsView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tabbacku));
			tabNewsText.setTextColor(Color.GRAY);

			tabPrilaToImage.setImageDrawable(context.getResources().getDrawable(R.drawable.gf_on));
			tabPrilaToView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tabbackhi));
			tabPrilaToText.setTextColor(Color.WHITE);
			break;
		}
	}

	/**
	 * Opens an intent inside whichever of the first three tabs is selected, using that tab group's
	 * local activity manager with CLEAR_TOP. Its decor view then replaces the group's current
	 * view. The activity's grandparent must be a TabActivity, and if none of the three tabs is
	 * selected nothing opens.
	 */
	public static void OpenNewActivityInCorrectTab(final Activity activity, Intent intent, String activityId) {
        TabActivity tabActivity = (TabActivity)activity.getParent().getParent();
        if(tabActivity.getTabWidget().getChildTabViewAt(0).isSelected()) {
        	android.view.Window window = TabGroup1.tabGroup1.getLocalActivityManager().startActivity(
					activityId, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			View v = window.getDecorView();
			TabGroup1.tabGroup1.replaceView(v, activityId);
        } else if (tabActivity.getTabWidget().getChildTabViewAt(1).isSelected()) {
        	android.view.Window window = TabGroup2.tabGroup2.getLocalActivityManager().startActivity(
        			activityId, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			View v = window.getDecorView();
			// TabGroup2's replaceView is called without the activity id, while the other two
			// groups receive it.
			TabGroup2.tabGroup2.replaceView(v);
        } else if (tabActivity.getTabWidget().getChildTabViewAt(2).isSelected()) {
        	android.view.Window window = TabGroup3.tabGroup3.getLocalActivityManager().startActivity(
        			activityId, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			View v = window.getDecorView();
			TabGroup3.tabGroup3.replaceView(v, activityId);
	    }
	}
}
