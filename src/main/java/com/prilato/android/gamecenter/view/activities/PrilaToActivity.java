/*
 * Shows a promotional web page in a WebView inside a tab and offers a sign-in dialog for a game
 * rental account. onCreateDialog builds each dialog from its integer id. The LOGIN dialog checks
 * the address, runs the sign-on parser in a background UserTask, and stores the returned auth key,
 * session key and email in shared preferences. It then fetches the queue in a second task and
 * replaces this tab's view with QueueActivity. onResume reads the same preference keys, so once
 * both are stored and non-empty, returning to the tab goes straight to the queue.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.BaseParserFactory;
import com.prilato.android.gamecenter.model.ParserType;
import com.prilato.android.gamecenter.model.QueueSignOnParser;
import com.prilato.android.gamecenter.model.ResourceUtility;
import com.prilato.android.gamecenter.model.UserTask;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.GameQueueProfile;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrilaToActivity extends BaseActivity {

	/**
	 * Created in onCreate; onNewIntent and onKeyDown use it and expect onCreate to have run first.
	 */
	WebView webView;

	/**
	 * Read from preferences on each onResume; both must be non-empty for the tab to switch to the
	 * queue.
	 */
	String auth_key;
	String session_key;

	/**
	 * Product passed in the "game" extra; it stays null when the launching intent carries no
	 * extras, because the lookup's exception is swallowed.
	 */
	Game game;

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each must differ from every other
	 * dialog id in the class, including PROGRESS_LOADINGPAGE and INFO.
	 */
	private static final int LOGIN = 6;

	private static final int PRILATO_LOGIN_ERROR = 2;
	private static final int PRILATO_LOGIN_FAILED = 3;
	private static final int PRILATO_IS_UNAVAILABLE = 4;
	private static final int PRILATO_LOGIN_SUCCESSFUL = 5;
	private static final int PRILATO_RESTART_YOUR_MEMBERSHIP = 7;
	private static final int PRILATO_ACCOUNT_SUSPENDED = 8;
	private static final int PRILATO_PARTIAL_ACCOUNT = 11;
	
	
	/**
	 * Compared with GameQueueProfile.getStatus() after a sign-on whose profile has a message
	 * title; these are not dialog ids, even where the numbers overlap (4 is also
	 * PRILATO_IS_UNAVAILABLE).
	 */
	private static final int STATUS_PARTIAL_ACCOUNT = 0;
	private static final int STATUS_CANCELLED = 4;
	private static final int STATUS_SUSPENDED = 9;

	/**
	 * Values under this file are written after a successful sign-on and read back in onResume.
	 */
	public static final String PREFS_NAME = "GameCenterPreferencesFile";
	private static final String PREFS_GF_AUTHENTICATED_KEY = "gfauthenticatedkey";
	private static final String PREFS_GF_SESSION_KEY = "gfsessionkey";
	private static final String PREFS_GF_EMAIL = "gfemail";

	SharedPreferences prefs;

	private static final int PROGRESS_LOADINGPAGE = 0;
	private ProgressDialog dialog;

	private static final int INFO = 10;

	final String GAMEFLYMOBILE = "http://www.promo.example/android.promotion.htm";
	final String RENTALURL = "http://www.promo.example/android.promotion.htm";

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The sync manager must exist before onResume calls getInstance().startSync() and before
		// the WebView client syncs on a followed link.
		CookieSyncManager.createInstance(this);
		setContentView(R.layout.prilato);

		try {
			// getExtras() returns null when the intent has no extras; the exception is caught and
			// game stays null, so the page loads without a product.
			game = (Game) getIntent().getExtras().getParcelable("game");
		} catch (Exception e) {

		}
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);
		// A wide viewport with zoom off and a fixed 50 percent scale gives a zoomed-out layout;
		// caching is disabled and the cache cleared so each load comes from the network.
		webView.setInitialScale(50);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setDrawingCacheEnabled(false);
		webView.clearCache(true);
		webView.setWebViewClient(new HelloWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		if (game != null) {
			webView.loadUrl(String.format(GAMEFLYMOBILE, game.getProductId()));
		} else {
			webView.loadUrl(GAMEFLYMOBILE);
		}

	}

	/**
	 * Hands each link the page navigates to to an external viewer through an ACTION_VIEW intent;
	 * returning true stops the WebView from loading it itself, so followed links leave this tab.
	 */
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			// Flushes the in-memory cookies to persistent storage as the link is handed off.
			CookieSyncManager.getInstance().sync();
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		try {
			// If the new intent has extras but no "game" entry, game becomes null and the page is
			// left as is; if it has no extras at all, the caught exception leaves the previous
			// game in place and the page reloads for it.
			game = (Game) intent.getExtras().getParcelable("game");
		} catch (Exception e) {

		}

		if (game != null) {
			webView.loadUrl(String.format(GAMEFLYMOBILE, game.getProductId()));
		}

		
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reports the same marketing tag, formatted from a string resource with a fixed path, to
		// both the tracker and Flurry on every start.
		tracker.trackPageView(String.format(
				getString(R.string.marketing_page_tag),
				"and001?redirectUrl=MobileAppGateway/Home"));
		FlurryAgent.onEvent(String.format(
				getString(R.string.marketing_page_tag),
				"and001?redirectUrl=MobileAppGateway/Home"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes periodic cookie syncing, using the manager created in onCreate.
		CookieSyncManager.getInstance().startSync();
		
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		auth_key = prefs.getString(PREFS_GF_AUTHENTICATED_KEY, "");
		session_key = prefs.getString(PREFS_GF_SESSION_KEY, "");

		// Already signed in: switch this tab to the queue
		if (!auth_key.equals("") && !session_key.equals("")) {
			// Starts QueueActivity under the id "Queue" in the tab group's local activity manager
			// with CLEAR_TOP and swaps its decor view into the tab in place of this page.
			LocalActivityManager am = TabGroup3.tabGroup3.getLocalActivityManager();
			Window win = am.startActivity("Queue",
					(new Intent(this, QueueActivity.class)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			View view = win.getDecorView();
			TabGroup3.tabGroup3.replaceView(view, "Queue");
		}
		

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Activity.showDialog calls this only the first time an id is shown and reuses the dialog
		// afterwards, so typed text in LOGIN and the INFO page index carry over between showings;
		// an unknown id returns null.
		Dialog alertDialog = null;

		switch (id) {
		// Indeterminate and cancelable by the user; the instance is also kept in the dialog field.
		case PROGRESS_LOADINGPAGE:
			dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			alertDialog = dialog;
			break;

		case PRILATO_RESTART_YOUR_MEMBERSHIP:

			// Dialogs are built with the parent activity as context; OK opens the member logon
			// page in an external viewer and Close only dismisses.
			alertDialog = new AlertDialog.Builder(getParent())
					.setIcon(R.drawable.alert_dialog_icon_copy)
					.setTitle("Restart Your Membership")
					.setMessage(
									"Sorry but your PrilaTo account is not currently active. Visit gamerental.example to restart your membership.")
					.setNegativeButton("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									Intent myIntent = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("https://mobile.usablenet.com/mt/www.gamerental.example/member/logon"));
									startActivity(myIntent);
								}
							}).create();

			break;

		case PRILATO_ACCOUNT_SUSPENDED:

			alertDialog = new AlertDialog.Builder(getParent())
					.setIcon(R.drawable.alert_dialog_icon_copy)
					.setTitle("Account Suspended")
					.setMessage(
									"Your PrilaTo Account has been suspended. Please contact customer service.")
					.setNegativeButton("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).setPositiveButton("Contact Us",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									final String feedbackSubject = "My Suspended Account, from GameCenter for Android";
									final String feedbackBody = "My account has been suspended. Please help me.";
									final String feedbackEmailAddress = "support@gamerental.example";

									// Passes the fixed support address, subject and body to
									// ResourceUtility.SendEmail.
									ResourceUtility.SendEmail(PrilaToActivity.this,
											feedbackEmailAddress, feedbackSubject,
											feedbackBody);
								}
							}).create();

			break;
				
		case PRILATO_PARTIAL_ACCOUNT:

			alertDialog = new AlertDialog.Builder(getParent())
					.setIcon(R.drawable.alert_dialog_icon_copy)
					.setTitle("Partial Account")
					.setMessage(
									"You have created a partial account on gamerental.example  Once you complete your registration, you will be able to access your GameQ.")
					.setNegativeButton("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									Intent myIntent = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("https://mobile.usablenet.com/mt/www.gamerental.example/member/logon"));
									startActivity(myIntent);
								}
							}).create();

			break;

		case PRILATO_LOGIN_ERROR:

			// Shown for input that fails the local check; Retry reopens LOGIN, which is the same
			// cached dialog with its typed values.
			alertDialog = new AlertDialog.Builder(getParent())
					.setIcon(R.drawable.alert_dialog_icon_copy)
					.setTitle("PrilaTo Login Error")
					.setMessage(
									"We were unable to log you in to PrilaTo. Remember, passwords are case sensitive.")
					.setNeutralButton("Retry",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									showDialog(LOGIN);
								}
							}).create();
			break;
		case PRILATO_LOGIN_FAILED:

			// Shown when the server answers without success; Retry reopens LOGIN.
			alertDialog = new AlertDialog.Builder(getParent())
					.setIcon(R.drawable.alert_dialog_icon_copy)
					.setTitle("PrilaTo Login Failed")
					.setMessage(
									"The info you entered does not match any PrilaTo accounts. Remember, passwords are case sensitive.")
					.setNegativeButton("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									showDialog(LOGIN);
								}
							}).create();
			break;

		case PRILATO_LOGIN_SUCCESSFUL:

			alertDialog = new AlertDialog.Builder(getParent())
					.setIcon(R.drawable.alert_dialog_icon_copy)
					.setTitle("PrilaTo Login")
					.setMessage("You are now logged in to PrilaTo.")
					.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;

		case PRILATO_IS_UNAVAILABLE:

			// Shown when the sign-on parse returns null rather than a profile.
			alertDialog = new AlertDialog.Builder(getParent())
					.setIcon(R.drawable.alert_dialog_icon_copy)
					.setTitle("PrilaTo Login Error")
					.setMessage(
							"We sorry. gamerental.example is currently unavailable. Please check back soon.")
					.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;

		case LOGIN: {

			LayoutInflater factory = LayoutInflater.from(this);

			// The OK handler reads the email and password fields from this view, which is why it
			// is held in a final local the listener can capture.
			final View textEntryView = factory.inflate(
					R.layout.alert_dialog_text_entry, null);

			alertDialog = new AlertDialog.Builder(getParent())
					.setIcon(0).setTitle("Log in to PrilaTo")
					.setView(textEntryView)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									EditText email = (EditText) textEntryView
											.findViewById(R.id.email);
									EditText emailSecret = (EditText) textEntryView
											.findViewById(R.id.email_secret);

									Pattern p = Pattern.compile(".+@.+\\.[a-z]+");

									Matcher m = p.matcher(email.getText()
											.toString());

									boolean matchFound = m.matches();

									if (!matchFound
											|| email.getText().toString().equals("")
											|| emailSecret.getText().toString().equals("")) {
										showDialog(PRILATO_LOGIN_ERROR);
										return;
									} else {
										// One table carries the credentials to the sign-on parser
										// and is later cleared and refilled with the queue
										// options.
										final Hashtable<String, String> parameterList = new Hashtable<String, String>();
										parameterList.put("email", email
												.getText().toString());
										parameterList.put("password",
												emailSecret.getText()
														.toString());

										// The parser is built on the UI thread; only parse() runs
										// in the background task below.
										final QueueSignOnParser parser = (QueueSignOnParser) BaseParserFactory
												.getQueueParser(ParserType.SIGNON,
														PrilaToActivity.this,
														parameterList);

										// The sign-on and the queue request go to the network, so they run off the UI
										// thread.
										new UserTask<Void, Void, GameQueueProfile>() {
											@Override
											protected GameQueueProfile doInBackground(Void... unused) {
												return parser.parse();
											}

											@Override
											protected void onPostExecute(GameQueueProfile gameQueueProfile) {
										
												// Three outcomes: null shows the unavailable dialog,
												// a profile reporting success stores the keys, and
												// any other profile is treated as a failed login.
												if (gameQueueProfile == null) {

													showDialog(PRILATO_IS_UNAVAILABLE);

												}

												else if (gameQueueProfile.getSuccess()) {

													// The keys and email are committed before the status
													// check below, so even for a cancelled, suspended or
													// partial account the next onResume finds the stored
													// keys and switches to the queue when both are
													// non-empty.
													SharedPreferences prefs = getSharedPreferences(
															PREFS_NAME, MODE_PRIVATE);

													SharedPreferences.Editor editor = prefs
															.edit();

													editor.putString(
															PREFS_GF_AUTHENTICATED_KEY,
															gameQueueProfile
																	.getAuthenticateKey());

													editor.putString(
															PREFS_GF_SESSION_KEY,
															gameQueueProfile
																	.getSessioneKey());

													editor.putString(PREFS_GF_EMAIL,
															email.getText().toString());
													editor.commit();
											
													// A message title means the account is not fully usable
													if (gameQueueProfile.getMessageTitle() != null) {

														// Checked only when a message title is present:
														// status 4 shows the restart dialog, 9 the suspended
														// dialog and 0 the partial-account dialog, each
														// returning without fetching the queue; any other
														// status goes on to the queue fetch.
														switch (gameQueueProfile.getStatus()) {
														case STATUS_CANCELLED:
															showDialog(PRILATO_RESTART_YOUR_MEMBERSHIP);
															return;
														case STATUS_SUSPENDED:
															showDialog(PRILATO_ACCOUNT_SUSPENDED);
															return;
														case STATUS_PARTIAL_ACCOUNT:
															showDialog(PRILATO_PARTIAL_ACCOUNT);
															return;
														default:
															break;
														}
													}								

													// The queue request options replace the credentials
													// in the shared table.
													parameterList.clear();
													parameterList.put("withDetails",
															"Full");
													parameterList.put("withMedia",
															"Images");
													parameterList.put("withStatistic",
															"Ratings");

													final QueueSignOnParser queueParser = (QueueSignOnParser) BaseParserFactory
															.getQueueParser(
																	ParserType.GETGAMEQUEUE,
																	PrilaToActivity.this,
																	parameterList);

													// Runs the queue fetch in the background; its result
													// is discarded here, and onPostExecute opens the
													// queue screen once it finishes.
													new UserTask<Void, Void, Void>() {
														@Override
														protected Void doInBackground(Void... unused) {
															queueParser.parse();
															return null;
														}

														@Override
														protected void onPostExecute(Void unused) {

															Intent intent = new Intent(
																	PrilaToActivity.this, QueueActivity.class);
											
															// The success dialog is shown first, then the tab's
															// view is replaced with QueueActivity, started under
															// "Queue" with CLEAR_TOP.
															showDialog(PRILATO_LOGIN_SUCCESSFUL);
											
															LocalActivityManager am = TabGroup3.tabGroup3
																	.getLocalActivityManager();
															Window win = am.startActivity(
																	"Queue",
																	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
															View view = win.getDecorView();
															TabGroup3.tabGroup3
																	.replaceView(view);
														}
													}.execute();

												} else {
													showDialog(PRILATO_LOGIN_FAILED);
												}
											}
										}.execute();
									}
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();

			// The dialog window resizes around the soft keyboard and asks for the keyboard to
			// appear when the dialog opens.
			Window window = alertDialog.getWindow();
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			break;
		}

		

		case INFO: {

			// Because dialogs are cached, this page view is recorded only when the tour dialog is
			// first created.
			tracker.trackPageView(getString(R.string.prilato_tour));

			LayoutInflater factory = LayoutInflater.from(this);

			final View textEntryView = factory.inflate(R.layout.howitworks,
					null);

			final ImageView hiwImage = (ImageView) textEntryView.findViewById(R.id.hiw_images);

			// Tour pages indexed by the place field; with nine entries, place runs from 0 to 8.
			final ArrayList<Integer> images = new ArrayList<Integer>();

			images.add(R.drawable.hiw_rental2x_01);
			images.add(R.drawable.hiw_7000titles2x_02);
			images.add(R.drawable.hiw_prepaid2x_03);
			images.add(R.drawable.hiw_cancel2x_05);
			images.add(R.drawable.hiw_shipping_center2x_06);
			images.add(R.drawable.hiw_rewards2x_07);
			images.add(R.drawable.hiw_cost2x_08);
			images.add(R.drawable.hiw_game_info2x_09);
			images.add(R.drawable.hiw_gf2x_10);

			final Button buttonNext = (Button) textEntryView
					.findViewById(R.id.Next);
			buttonNext.setText(">");

			final Button buttonPrevious = (Button) textEntryView
					.findViewById(R.id.Previous);
			buttonPrevious.setText("<");
			// Previous starts hidden, matching place 0 when the dialog is first built.
			buttonPrevious.setVisibility(View.INVISIBLE);

			buttonNext.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {

					// Moves forward one page while not on the last: from place 7 it goes to 8 and
					// shows the ninth image, then the check below hides Next because 8 equals size
					// minus one.
					if (place < images.size() - 1) {
						place++;
						hiwImage.setImageResource(images.get(place));
						buttonNext.setVisibility(View.VISIBLE);
						buttonPrevious.setVisibility(View.VISIBLE);
					}

					if (place == images.size() - 1) {
						buttonNext.setVisibility(View.INVISIBLE);
						buttonPrevious.setVisibility(View.VISIBLE);
					}
				}
			});

			buttonPrevious.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {

					// Mirrors Next: steps back while above 0 and hides Previous once page 0 is
					// reached.
					if (place > 0) {
						place--;
						hiwImage.setImageResource(images.get(place));
						buttonPrevious.setVisibility(View.VISIBLE);
						buttonNext.setVisibility(View.VISIBLE);
					}

					if (place == 0) {
						buttonPrevious.setVisibility(View.INVISIBLE);
						buttonNext.setVisibility(View.VISIBLE);
					}
				}
			});

			// The dialog itself has no buttons; the paging buttons live in the inflated view.
			alertDialog = new AlertDialog.Builder(getParent())
					.setView(textEntryView).create();
			break;
		}
		}

		return alertDialog;
	}

	/**
	 * Current tour page, shared by both paging listeners; it belongs to the activity rather than
	 * the dialog and starts at 0.
	 */
	int place;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Search opens the parent's search UI. Back first walks the WebView history, and with none
		// left it selects tab 0 through Tabs.tabs instead of finishing this activity. Each of
		// these branches consumes the key.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			this.getParent().startSearch(null, false, null,
					false);
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && !webView.canGoBack()) {
			Tabs.tabs.SetCurrentTab(0);
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens LOGIN through ResourceUtility.ShowDialog and shows the dialog it returns, instead of
	 * calling showDialog as InfoClick_Handler does.
	 */
	public void LogInClick_Handler(View target) {
		ResourceUtility.ShowDialog(LOGIN, this, null, null).show();

	}

	/**
	 * Shows the tour dialog that onCreateDialog builds once and then reuses.
	 */
	public void InfoClick_Handler(View target) {
		showDialog(INFO);
	}

}
