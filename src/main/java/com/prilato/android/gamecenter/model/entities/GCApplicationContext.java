/*
 * Keeps state for the whole app process as its Application object, so every activity that reaches
 * it through the application context sees the same values. onCreate runs before any activity and
 * sets the static service URLs on BaseParserFactory from one root, which a system property can
 * override. The rest is plain in-memory storage: navigation state such as which activity classes
 * sit on top of the Game, News and Queue tabs and the previous tab, plus the last requested game,
 * the queue profile, image paths and a list of pids. None of it is written to disk here, so it is
 * lost when the process ends.
 */
package com.prilato.android.gamecenter.model.entities;

import android.app.Application;
import android.content.Intent;

import com.prilato.android.gamecenter.R;
import com.prilato.android.gamecenter.model.BaseParserFactory;

import java.util.ArrayList;

public class GCApplicationContext extends Application {
	private ArrayList<Integer> gcPids;
	private GameQueueProfile gameQueueProfile;
	private Game lastRequestedGame;
	private String gameGameDetailsImagePath;
	private String gameGameDetailsNoImagePath;
	private String gameGameTileImagePath;
	private String gameGameTileNoImagePath;
	private String mobilePath;
	private Intent intent;
	private boolean commonHeaderIsRegistered;
	private String previousTab;
	private String topGameModuleActivityInStack;
	/**
	 * Each of these class fields stays null until an activity sets it, so readers must handle
	 * null.
	 */
	private Class<?> topGameModuleActivityClassInStack;
	private Class<?> previousGameModuleActivityClassInStack;
	private Class<?> topNewsModuleActivityClassInStack;
	private Class<?> topQueueModuleActivityClassInStack;

	/** System property that, when set, names the feed service's root instead of R.string.feed_service_url. */
	public static final String FEED_SERVICE_PROPERTY = "gamecenter.feeds";

	@Override
	public void onCreate() {
		super.onCreate();
		// The system property wins when it is set; otherwise the root comes from the string
		// resource.
		String root = System.getProperty(FEED_SERVICE_PROPERTY, getString(R.string.feed_service_url));
		// Adds the slash so each suffix below joins cleanly. For example, a root "R" becomes "R/",
		// which makes baseUrl "R/Service/XML/1.0/Android/".
		if (!root.endsWith("/"))
			root = root + "/";
		BaseParserFactory.baseUrl = root + "Service/XML/1.0/Android/";
		BaseParserFactory.baseUrlHD = root + "Service/XML/1.0/AndroidHD/";
		// The secure URL is the same string as the plain one.
		BaseParserFactory.secureBaseUrl = BaseParserFactory.baseUrl;
		BaseParserFactory.baseContentUrl = root + "Content/1.0/Android/";
		BaseParserFactory.baseContentUrlHD = root + "Content/1.0/AndroidHD/";
		// Unlike the other URLs, this one keeps a %s format slot, so it is a pattern to fill
		// rather than a finished URL.
		BaseParserFactory.baseAndroidConfig = root + "Static/android.%s.xml";
	}
		
	public Intent getIntent() {
		return intent;
	}
	public void setIntent(Intent intent) {
		this.intent = intent;
	}
	
	public Game getLastRequestedGame() {
		return lastRequestedGame;
	}
	public void setLastRequestedGame(Game lastRequestedGame) {
		this.lastRequestedGame = lastRequestedGame;
	}
	
	/**
	 * Tells us from which module hierarchy gamedetails/screenshot etc has been invoked
	 */
	public String getTopGameModulesActivityInStack() {
		return topGameModuleActivityInStack;
	}
	public void setTopGameModulesActivityInStack(String tabName) {
		this.topGameModuleActivityInStack = tabName;
	}
	
	/**
	 * Stores the top Activity from the Game module, basically whatever is the last activity from the Game module on the stack
	 */
	public Class<?> getTopGameModulesActivityClassInStack() {
		return topGameModuleActivityClassInStack;
	}
	public void setTopGameModulesActivityClassInStack(Class activityClass) {
		this.topGameModuleActivityClassInStack = activityClass;
	}
	
	/**
	 * Tells us the second from top Activity in the Game module.
	 */
	public Class<?> getPreviousTopGameModulesActivityClassInStack() {
		return previousGameModuleActivityClassInStack;
	}
	public void setPreviousTopGameModulesActivityClassInStack(Class activityClass) {
		this.previousGameModuleActivityClassInStack = activityClass;
	}
	
	/**
	 * Stores the last top activity on the screen from News Tab
	 */
	public Class<?> getTopNewsModulesActivityClassInStack() {
		return topNewsModuleActivityClassInStack;
	}
	public void setTopNewsModulesActivityClassInStack(Class activityClass) {
		this.topNewsModuleActivityClassInStack = activityClass;
	}
	
	/**
	 * Stores the last top activity on the screen from My Queue Tab(Any module which is accessible from My Queue tab)
	 */
	public Class<?> getTopQueueModulesActivityClassInStack() {
		return topQueueModuleActivityClassInStack;
	}
	public void setTopQueueModulesActivityClassInStack(Class activityClass) {
		this.topQueueModuleActivityClassInStack = activityClass;
	}
	
	public String getPreviousTab() {
		return previousTab;
	}
	public void setPreviousTab(String tabName) {
		this.previousTab = tabName;
	}

	/**
	 * Creates the list on first use, so callers always get a non-null list they can add to; after
	 * setGCPids(null), the next call starts a fresh empty list.
	 */
	public ArrayList<Integer> getGCPids() {
		if (gcPids == null)
			gcPids = new ArrayList<Integer>();
		return gcPids;
	}
	
	/**
	 * Stores the caller's list itself, so later changes the caller makes to it show through
	 * getGCPids.
	 */
	public void setGCPids(ArrayList<Integer> pids) {
		gcPids = pids;
	}
	
	public GameQueueProfile getGameQueueProfile() {
		return gameQueueProfile;
	}
	public void setGameQueueProfile(GameQueueProfile gameQueueProfile) {
		this.gameQueueProfile = gameQueueProfile;
	}
	public String getGameDetailsImagePath() {
		return gameGameDetailsImagePath;
	}
	public void setGameDetailsImagePath(String gameGameDetailsImagePath) {
		this.gameGameDetailsImagePath = gameGameDetailsImagePath;
	}
	public String getGameDetailsNoImagePath() {
		return gameGameDetailsNoImagePath;
	}
	public void setGameDetailsNoImagePath(String gameGameDetailsNoImagePath) {
		this.gameGameDetailsNoImagePath = gameGameDetailsNoImagePath;
	}
	public String getGameTileImagePath() {
		return gameGameTileImagePath;
	}
	public void setGameTileImagePath(String gameGameTileImagePath) {
		this.gameGameTileImagePath = gameGameTileImagePath;
	}
	public String getGameTileNoImagePath() {
		return gameGameTileNoImagePath;
	}
	public void setGameTileNoImagePath(String gameGameTileNoImagePath) {
		this.gameGameTileNoImagePath = gameGameTileNoImagePath;
	}
	
	public String getMobilePath() {
		return mobilePath;
	}
	public void setMobilePath(String mobilePath) {
		this.mobilePath = mobilePath;
	}
	public boolean getCommonHeaderIsRegistered() {
		return commonHeaderIsRegistered;
	}
	public void setCommonHeaderIsRegistered(boolean commonHeaderIsRegistered) {
		this.commonHeaderIsRegistered = commonHeaderIsRegistered;
	}
}
