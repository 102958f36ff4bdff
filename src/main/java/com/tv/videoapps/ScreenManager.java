/*
 * Lazily creates a single instance that builds the app grid for the current main activity and
 * starts its app fetch.
 */
package com.tv.videoapps;

import com.tv.videoapps.screen.AppGridLayout;

public class ScreenManager {
	private static ScreenManager instance;
	private AppGridLayout screen;
	public static ScreenManager getInstance() {
		if( instance == null ) {
			instance = new ScreenManager();
		}
		return instance;
	}
	
	/**
	 * Each call replaces the stored grid. MainActivity.getInstance must already be set.
	 */
	public AppGridLayout createScreen() {
		screen = new AppGridLayout( MainActivity.getInstance() );
		screen.fetchApps();
		return screen;
	}
}
