/*
 * Plays a game video full screen in a VideoView and closes when playback completes or Back is
 * pressed. The URL comes from the game parcelable. If reading it throws NullPointerException, as
 * when no game extra is present, a plain "videoUrl" string extra is used instead. Every onResume
 * calls PlayVideo, which shows a loading dialog, attaches a new MediaController and starts the
 * stream. Once the stream is prepared, a buffering listener toggles a buffering dialog by
 * comparing the playback position with the last one it saw. mDialog, lastCurrentPosition and mc
 * are shared between these callbacks and the lifecycle methods.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.entities.Game;

public class GameVideoActivity extends BaseActivity 
{
    VideoView videoView;
    ProgressDialog mDialog;
    String videoUrl;
    /**
     * Ids passed to showDialog and matched in onCreateDialog. An id without a case there yields a
     * null dialog.
     */
    private static final int DIALOG_LOADING = 0;
    private static final int DIALOG_ERROR = 1;
    private static final int DIALOG_BUFFERING = 2;  // Buffering message.

    MediaController mc;

    Game game;
    
    String tempPath = "http://media.example/public/video/%s";
    /**
     * Holds the percent from the most recent buffering callback that found playback stalled.
     */
    int percentBuffer;
    /**
     * The playback position in milliseconds last recorded by the buffering listener. It starts at
     * 0.
     */
    int lastCurrentPosition;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE and 1024 is
        // WindowManager.LayoutParams.FLAG_FULLSCREEN. The feature request must come before
        // setContentView, or the framework throws.
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        
        setContentView(R.layout.gamevideo);
        Bundle b = getIntent().getExtras();
        
        try
        {
        	game = b.getParcelable("game"); 
            videoUrl = game.getVideoUrl();
        }
        catch ( NullPointerException e )
        {
            // game stays null on this path, and onStart uses that to skip analytics.
            videoUrl = b.getString("videoUrl");	    	
        }
        videoView = (VideoView) findViewById(R.id.videoview);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
        {                       
            @Override
            public void onCompletion(MediaPlayer mp) 
            {
                GameVideoActivity.this.finish();                
            }
        });
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_LOADING: 
            	// The activity caches managed dialogs, so this runs once per id. After both ids
            	// have been shown, mDialog holds whichever dialog was created later.
            	mDialog = new ProgressDialog(this);
            	mDialog.setMessage("Loading...");
            	mDialog.setIndeterminate(true);
            	mDialog.setCancelable(true);
                return mDialog;
            case DIALOG_BUFFERING:
                mDialog = new ProgressDialog(this);
            	mDialog.setMessage("Buffering...");
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(true);
                return mDialog;
        }
        
        return null;
    }
    
    private void PlayVideo()
    {
        // Showing this first also creates mDialog on the first call, which the buffering listener
        // and onDestroy rely on.
        showDialog(DIALOG_LOADING);
        
        // A new controller is created on every resume and replaces the previous one in mc.
        mc = new MediaController(this);
        mc.setAnchorView(videoView);
        
        Uri video = Uri.parse(videoUrl);
        videoView.setMediaController(mc);        
        videoView.setVideoURI(video);
        videoView.start();
        videoView.requestFocus();
       
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	            public void onPrepared(MediaPlayer mp) {
	            	mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() 
                	{	
                		public void onBufferingUpdate(MediaPlayer mp, int percent) 
                		{
                			// An unchanged position counts as a stall. For example, if both values
                			// are 12000 ms, the percent is stored and the buffering dialog is
                			// shown only while the player reports playing. The very first callback
                			// at position 0 also counts as a stall, because lastCurrentPosition
                			// starts at 0.
                			if ( videoView.getCurrentPosition() == lastCurrentPosition )
                			{
                        		percentBuffer = percent;
                        		
                        		mDialog.setMessage("Buffering...");                    		
                        		
                        		if ( mp.isPlaying() )
                        			showDialog(DIALOG_BUFFERING);
                			}
                			else
                			{
                    			// When playback has moved on, the new position becomes the
                    			// baseline for the next callback.
                    			lastCurrentPosition = videoView.getCurrentPosition();
                    			// hide keeps the dialog object so it can be shown again, unlike
                    			// dismiss.
                    			mDialog.hide();   	                				
                			}
                		}
	                });
           		// This hides the loading dialog shown at the top of PlayVideo once the media is
           		// prepared (by its id: mDialog may be the buffering dialog by then).
           		dismissDialog(DIALOG_LOADING);
              }
        });              
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
   		// game is null when the URL came from the string extra, so no tracking is sent then.
   		if ( game != null)
   		{
			tracker.trackPageView(String.format(getString(R.string.platform_game_trailer_google),game.getPlatform(), Integer.toString(game.getProductId())));
	    		
			FlurryAgent.onEvent(String.format(getString(R.string.platform_game_trailer_flurry), game.getPlatform()));
   		}
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
        // mc is set by PlayVideo, reached from onResume, which in the activity lifecycle precedes
        // onPause and onStop.
        mc.show();    	
    }
    
    @Override
    protected void onPause()
    {	
    	super.onPause();
	    mc.show();    		    	
    }
    
    @Override
    protected void onResume() 
    {
       	super.onResume();
	    // Each resume restarts playback from a fresh controller and prepare listener.
	    PlayVideo();
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
        // mDialog is first assigned when PlayVideo shows the loading dialog from onResume.
        mDialog.dismiss();
    }  
    
    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent keyEvent) 
    {
    	boolean returnValue = true;
    	
    	// Back finishes the activity directly and reports the key as handled. Other keys fall
    	// through to the default handling.
    	if (iKeyCode == KeyEvent.KEYCODE_BACK)
        {
    		GameVideoActivity.this.finish();
        }
        else
        	returnValue = super.onKeyDown(iKeyCode, keyEvent);
        
        return returnValue;
    }

}
