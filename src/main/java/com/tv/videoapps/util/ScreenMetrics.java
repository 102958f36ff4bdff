/*
 * Holds the longer screen side, which is 1920 until init reads the display, and scales design
 * pixels to it.
 */
package com.tv.videoapps.util;

import android.util.DisplayMetrics;

import com.tv.videoapps.VideoApplication;

/**
 * 屏幕尺寸，按 1920 宽的设计稿换算
 */
public class ScreenMetrics {
	private static int screenLong = 1920;

	public static void init() {
		DisplayMetrics dm = VideoApplication.instance.getResources().getDisplayMetrics();
		screenLong = Math.max(dm.widthPixels, dm.heightPixels);
	}

	public static int getScreenLong() {
		return screenLong;
	}

	public static int scaleToDesign(int px) {
		// Multiplying before dividing keeps precision: on a 1280 screen, 300 becomes 200 and 100
		// becomes 66.
		return px * screenLong / 1920;
	}
}
