/*
 * Shows the settingsabout layout and nothing more; the configuration-change override only calls
 * the superclass.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.prilato.android.gamecenter.R;

public class SettingsAboutActivity extends Activity {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.settingsabout);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	    
	}
}
