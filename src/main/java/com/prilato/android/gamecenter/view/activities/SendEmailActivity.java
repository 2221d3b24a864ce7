/*
 * Opens the platform chooser with a plain-text send intent. The intent is prefilled with a fixed
 * recipient, subject and body. The chooser starts once from onCreate, after the settingsnews
 * layout is set as this activity's own content. The activity does not finish itself, so it stays
 * behind the chooser.
 */
package com.prilato.android.gamecenter.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.prilato.android.gamecenter.R;

public class SendEmailActivity extends Activity
{
	String mySubject = "I've recommended GameCenter from the Android Market";
	String myBodyText = "I wanted to let you know about GameCenter - the ultimate video games app for your Android device. GameCenter gives you game info, news, and videos for more than 7,000 console and handheld games. \r\n"+
	 " Click below to download GameCenter for FREE from the Android Market. \r\n http://www.app.example/download/";
	String emailAddress = "contact@mail.example";
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingsnews);
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
        emailIntent.setType("text/plain");
        // EXTRA_EMAIL takes an array of addresses; here it holds a single one.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ emailAddress});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySubject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, myBodyText);
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);	    
	}

}
