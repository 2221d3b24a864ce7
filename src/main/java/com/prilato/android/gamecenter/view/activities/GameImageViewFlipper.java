/*
 * Shows a news article's or a game's image URLs as full-screen pages in a ViewFlipper, one WebView
 * per image, moved by swipes or nav buttons. onCreate reads the extras, builds pages from index 0
 * up to two past the clicked image, and shows the clicked one. NavRight appends pages in URL
 * order, so a flipper child's index matches its URL's index. Each page renders the shared HTML
 * template with the escaped URL in place of its placeholder. Every navigation bumps counter and
 * starts RemoveAddNavBarTask, which hides the nav bar three seconds later unless another
 * navigation came first; taps toggle the bar.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.UserTask;
import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.NewsArticle;

import java.util.ArrayList;

public class GameImageViewFlipper extends BaseActivity {

	private ViewFlipper viewFlipper;
	private LinearLayout imagenav;
	/**
	 * Mirrors the nav bar's visibility: true while imagenav is VISIBLE, false once it is GONE.
	 */
	private boolean imagenavtoggle;
	private TextView navText;
	private TextView navLeft;
	private TextView navRight;
	/**
	 * Number of image URLs, used for the "n of m" label and as NavRight's upper bound.
	 */
	private int imagesUrlsSize;
	private ArrayList<WebView> webViewsCollection;
	Animation inAnim;
	Animation outAnim;
	/**
	 * Set from the clicked URL only on the news path; on the game path it keeps its default of 0,
	 * so the first image is shown.
	 */
	private int startIndex;
	private int selectedItem;
	private boolean zoomtoggle;
	private WebView clearCacheWebView;
	/**
	 * Index of the displayed image, which is also the flipper child index.
	 */
	private int position = 0;
	/**
	 * Bumped on every navigation; RemoveAddNavBarTask compares a snapshot of it to detect newer
	 * navigation.
	 */
	private int counter = 0;
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	/**
	 * Swipe limits in pixels (distance, vertical drift) and pixels per second (velocity).
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private Game game = null;
	private NewsArticle newsArticle = null;
	private String clickedImageUrl;
	private boolean isNews = true;
	/**
	 * Index of the next URL with no page yet, which equals the number of pages built so far.
	 */
	private int flipCounter = 0;
	private String platform;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.gameimage);
		clearCacheWebView = new WebView(this);
		webViewsCollection = new ArrayList<WebView>();
		Bundle b = this.getIntent().getExtras();
		// A missing newsArticle extra yields null, so newsArticle.getImageUrls() throws and
		// control falls through to the game path.
		try {
			newsArticle = (NewsArticle) b.getParcelable("newsArticle");
			clickedImageUrl = b.getString("url");
			this.platform = b.getString("platform");
			game = new Game();
			game.setImageUrls(newsArticle.getImageUrls());
			startIndex = game.getImageUrls().indexOf(clickedImageUrl);
		 	isNews = true;
		} catch (NullPointerException e) {
			// no news article in the extras, so a game was passed instead
			try {
				isNews = false;
				game = (Game) b.getParcelable("game");
				this.platform = game.getPlatform();
			} catch (NullPointerException ex) {

			}
		}
		viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
		imagenav = (LinearLayout) findViewById(R.id.imagenav);
		imagesUrlsSize = game.getImageUrls().size();
		// Starts the first hide timer, so the nav bar disappears three seconds after opening
		// unless the user navigates.
		RemoveAddNavBarTask removeAddNavBarTask = new RemoveAddNavBarTask();
		removeAddNavBarTask.execute();
		navLeft = (TextView) findViewById(R.id.navLeft);
		navRight = (TextView) findViewById(R.id.navRight);
		navText = (TextView) findViewById(R.id.navText);
		// The same detector serves the pages (through gestureListener) and touches reaching the
		// activity itself.
		gestureDetector = new GestureDetector(new MyGestureDetector(this));
		gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		position = startIndex;
		navText.setText(Integer.toString(position + 1) + " of "
				+ Integer.toString(imagesUrlsSize));
		selectedItem = position;
		imagenav.setBackgroundColor(R.color.transparentgrey);
		int count = game.getImageUrls().size();
		// Builds pages 0 through startIndex + 2, capped at the list size; e.g. startIndex 4 with
		// 10 URLs builds pages 0..6 and leaves flipCounter at 7.
		for (int i = 0; i <= startIndex + 2 ; i++) {
			if(i < count ){
				AddWebView(i);
				flipCounter++;
			}
		}
		viewFlipper.setDisplayedChild(startIndex);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Builds one page: a RelativeLayout stacking a centred spinner, a hidden boxart placeholder
	 * and the WebView, adds it as the next flipper child and records the WebView.
	 */
	private WebView AddWebView(int i) {
		RelativeLayout imageLayout = new RelativeLayout(this);
	    imageLayout.setLayoutParams(new Gallery.LayoutParams(
	            LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	    final ProgressBar progress = new ProgressBar(this);
	    progress.setLayoutParams(imageParams);
	    progress.setIndeterminate(true);
	    progress.setProgressDrawable(this.getResources().getDrawable(R.drawable.loading));
	    imageLayout.addView(progress);
	    final ImageView imageView = new ImageView(this);
	    imageView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.loading));
	    imageView.setLayoutParams(imageParams);
	    imageView.setImageResource(R.drawable.boxart);
	    imageView.setVisibility(View.INVISIBLE);
	    imageLayout.addView(imageView);
		WebView loadView = new WebView(this);
		loadView.setWebViewClient(new WebViewClient() {
			
			Message response = new Message();
			
			
		    // Runs when documentHasImages reports back: arg1 is nonzero when the document
		    // references images, which reveals the placeholder; the spinner is hidden either way.
		    Handler handler = new Handler() {
		        public void handleMessage(Message msg) {
		            if(msg.arg1 !=0)
		            	imageView.setVisibility(View.VISIBLE);
		            progress.setVisibility(View.INVISIBLE);
		        }
		    };
		    
		    @Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			}
		    
			// Returning true keeps the WebView from following any link inside the page.
			@Override
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {
			     return true;
			 }
			
			@SuppressWarnings("deprecation")
			@Override
		    public void onPageFinished(WebView view, String url) {
		       response.setTarget(handler);
		    	// A content height under 10 means the template hid its image (height of 20 px or
		    	// less), so the page is checked for images to decide whether the placeholder
		    	// should show.
		    	if( view.getContentHeight() < 10) {
		    		response.getTarget();
		    		view.documentHasImages(response);
		    	}
		    }
		});
	
	// Transparent background lets the spinner and placeholder behind the WebView show through.
	loadView.setBackgroundColor(0x00000000);
		loadView.setScrollBarStyle(-1);
		loadView.setOnTouchListener(gestureListener);
		loadView.getSettings().setJavaScriptEnabled(true);
		// Exposes MyJavaScriptInterface to page script under the name HTMLOUT.
		loadView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		// During onCreate flipCounter equals i, so page i loads URL i; pages built later have i
		// past startIndex + 2 and are loaded by NavRight instead.
		if(i <= startIndex +2 ){
			loadView.loadData(data.replaceAll("----", escapeImageUrl(game.getImageUrls().get(flipCounter))), "text/html", Xml.Encoding.US_ASCII.name());
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		loadView.setLayoutParams(params);
		imageLayout.addView(loadView);
		viewFlipper.addView(imageLayout);

		webViewsCollection.add(loadView);
		return loadView;
	}

	/**
	 * Percent is replaced first so the %23 produced for # isn't escaped again, and & is replaced
	 * before the entities are added so their ampersands stay intact; e.g. "a#b&c" becomes
	 * "a%23b&amp;c". Null gives an empty string.
	 */
	private static String escapeImageUrl(String url) {
		if (url == null) {
			return "";
		}
		return url.replace("%", "%25")
				.replace("#", "%23")
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * Page script can call HTMLOUT.showHTML(text) to show the text in a non-cancelable dialog
	 * titled "HTML".
	 */
	class MyJavaScriptInterface {
		public void showHTML(String html) {
			new AlertDialog.Builder(GameImageViewFlipper.this).setTitle("HTML")
					.setMessage(html)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(false).create().show();
		}
	}

	/**
	 * Needs no page building, since every page below the current one already exists. Each move
	 * logs a page view carrying the platform, "article" or "game", and the image URL, plus a
	 * Flurry event.
	 */
	public void NavLeft() {
		if (position != 0) {
			position = position - 1;
			viewFlipper.setDisplayedChild(position);
			navText.setText(Integer.toString(position + 1) + " of "
					+ Integer.toString(imagesUrlsSize));
			
			if (isNews){
				tracker.trackPageView(String.format(
							getString(R.string.platform_object_images_google),
							this.platform, "article", game.getImageUrls().get(position)
							));
				FlurryAgent.onEvent(String.format(
						getString(R.string.platform_object_images_flurry),
						this.platform, "Article"));
			}else {

				tracker.trackPageView(String.format(
						getString(R.string.platform_object_images_google),
						this.platform, "game", game.getImageUrls().get(position)
						));
				FlurryAgent.onEvent(String.format(
						getString(R.string.platform_object_images_flurry),
						this.platform, "Game"));
				
			}
		}
	}

	public void NavRight() {
		// Stops at the last image, so position never passes imagesUrlsSize - 1.
		if (position < imagesUrlsSize - 1) {
			position = position + 1;
			if (position > flipCounter){
				flipCounter = position;
			}
			
			// Appends up to three pages past flipCounter on every step; e.g. startIndex 0 with 10
			// URLs holds pages 0..2, the first step adds 3..5 and the next adds 6..8.
			for (int i = 0; i <=2 ; i++) {
				if(flipCounter < game.getImageUrls().size()){
				AddWebView(flipCounter).loadData(data.replaceFirst("----", escapeImageUrl(game.getImageUrls().get(flipCounter))), "text/html", Xml.Encoding.US_ASCII.name());
				flipCounter++;
				}
			}
			viewFlipper.setDisplayedChild(position);
			navText.setText(Integer.toString(position + 1) + " of "
					+ Integer.toString(imagesUrlsSize));

			if (isNews){
				tracker.trackPageView(String.format(
							getString(R.string.platform_object_images_google),
							this.platform, "article", game.getImageUrls().get(position)
							));
				FlurryAgent.onEvent(String.format(
						getString(R.string.platform_object_images_flurry),
						this.platform, "Article"));
			}else {

				tracker.trackPageView(String.format(
						getString(R.string.platform_object_images_google),
						this.platform, "game", game.getImageUrls().get(position)
						));
				FlurryAgent.onEvent(String.format(
						getString(R.string.platform_object_images_flurry),
						this.platform, "Game"));
				
			}

		}
	}

	/**
	 * Touches not consumed by a page go to the same detector, so swipes work outside the WebViews
	 * too.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		private Context mContext;

		public MyGestureDetector(Context mContext) {
			this.mContext = mContext;
		}



		/**
		 * Returning false from these callbacks leaves the events unconsumed.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			try {
				ToggleNavBar();
			 
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			return false;
		}

		/**
		 * A double tap doesn't also produce a confirmed single tap, so it toggles the bar once.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {

			try {
				ToggleNavBar();
			
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			return false;
		}
		

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			try {

				// A fling drifting more than 250 px vertically is ignored, so vertical scrolling
				// doesn't flip pages.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}

				try {
					// right to left swipe
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						NavRight();
						counter++;
						imagenav.setVisibility(View.VISIBLE);
						imagenavtoggle = true;
						new RemoveAddNavBarTask().execute();
					}

					else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						NavLeft();
						counter++;						imagenav.setVisibility(View.VISIBLE);
						imagenavtoggle = true;
						new RemoveAddNavBarTask().execute();
						}
				} catch (Exception e) {
				}
			
				// Any fling that passed the drift check shows the bar, even if it didn't move a
				// page.
				imagenav.setVisibility(View.VISIBLE);
				imagenavtoggle = true;
					
			} catch (Exception e) {
			}
			return false;
		}

	}

	/**
	 * Declares InterruptedException but never throws it; callers catch it only because of the
	 * signature.
	 */
	private void ToggleNavBar() throws InterruptedException {
		if (imagenavtoggle == false) {
			imagenav.setVisibility(View.VISIBLE);
			imagenavtoggle = true;
		} else {
			imagenav.setVisibility(View.GONE);
			imagenavtoggle = false;
		}
	}

	

	/**
	 * Button handlers named in the layout; they do what a swipe does and restart the hide timer.
	 */
	public void navNewsLeftClickHandler(View target) {
		NavLeft();
		counter++;
		imagenav.setVisibility(View.VISIBLE);
		imagenavtoggle = true;
		RemoveAddNavBarTask removeAddNavBarTask = new RemoveAddNavBarTask();
		removeAddNavBarTask.execute();
	}

	public void navNewsRightClickHandler(View target) {
		NavRight();
		counter++;
		imagenav.setVisibility(View.VISIBLE);
		imagenavtoggle = true;
		RemoveAddNavBarTask removeAddNavBarTask = new RemoveAddNavBarTask();
		removeAddNavBarTask.execute();
	}

	/**
	 * Calls loadUrl for every image URL in list order on a single WebView.
	 */
	private class DownloadImagesTask extends UserTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			WebView loadView = new WebView(GameImageViewFlipper.this);
			int count = game.getImageUrls().size();
			for (int i = 0; i < count; i++) {
				String imagepath = game.getImageUrls().get(i);
				loadView.loadUrl(imagepath);
			}
			return null;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back empties the flipper and the WebView list before finishing; returning true stops the
		// default back handling from also running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			viewFlipper.removeAllViews();
			viewFlipper = null;
			webViewsCollection.clear();
			webViewsCollection = null;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Compares counter before and after a three-second sleep; e.g. navigations at 0 s and 2 s make
	 * the first task return "Cancel" at 3 s, and the second hides the bar at 5 s.
	 */
	private class RemoveAddNavBarTask extends UserTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params)
				throws InterruptedException {
			// hide the nav bar only if no navigation happened while waiting
			int thisCounter = counter;
			Thread.sleep(3000);
			if (thisCounter != counter) {
				return "Cancel";
			} else {
				return "Done";
			}
		}

		@Override
		protected void onPostExecute(String result) throws InterruptedException {
			if (result.equals("Done")) {
				imagenav.setVisibility(View.GONE);
				imagenavtoggle = false;
			}
		}
	}


    /**
     * Page template: "----" is the image URL slot and "%25" encodes a literal percent for
     * loadData. The image stays hidden until loaded, then resizeImage fits it and centres it with
     * 50% margins and negative offsets of half its size. For an 800x400 image in a 400x600 window,
     * the height ratio is 0.67 and the width ratio 2, so the width becomes 100% and the image
     * shows at 400x200. Images 20 px tall or less are hidden, and onresize refits the image after
     * a size change.
     */
    String data = "<html><head><title>Image</title><script type='text/javascript'>"+
    		  "window.onresize = resizeImage;" +
    		  "function resizeImage(){" +
    		  		"if(document.images[0].height <= 20 && document.images[0].complete == true){" +
					"document.images[0].style.display = 'none'; " +
					"return;"+
    		  	"}" + 
    		    "var window_height = document.body.clientHeight;" +
				"var window_width  = document.body.clientWidth;" +
				"var image_width   = document.images[0].width;" +
				"var image_height  = document.images[0].height;" +
				"var height_ratio  = image_height / window_height;" +
				"var width_ratio   = image_width / window_width;"+
				"if (height_ratio > width_ratio)"+
				"{"+
				"	document.images[0].style.width  = 'auto';"+
				"	document.images[0].style.height = '100%25';"+
				"}"+
				"else"+
				"{"+
					"	document.images[0].style.width  = '100%25';"+
				"	document.images[0].style.height = 'auto';"+
				"}"+
				"var x = 0 - document.images[0].width/2;"+
				"var y = 0 - document.images[0].height/2;"+
				"document.images[0].style.top =  y + 'px';"+
				"document.images[0].style.left =  x + 'px';"+
			"}"+
			"</script></head><body style='margin:0;'><div id='mydiv' style='background-color:black'><img id='img' style='position:absolute;margin-top:50%25;margin-left:50%25;' class='image' margin='0' border='0' src='----'></div>"+
			"<script>document.images[0].style.visibility = 'hidden';img.onload = function(){resizeImage();" +
			"if(this.height <= 20 && this.complete == true){this.style.display = 'none'; }" +
			"else if(this.complete == true){" +
			"document.images[0].style.visibility = 'visible';" +
			"}}</script></body></html>";

}
