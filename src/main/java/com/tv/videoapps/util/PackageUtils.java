/*
 * Launches, checks and locates apps by package name through the application-wide PackageManager,
 * and maps download urls to file names and files in AppConfig.cacheDir.
 */
package com.tv.videoapps.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tv.videoapps.VideoApplication;
import com.tv.videoapps.config.AppConfig;

import java.io.File;

public class PackageUtils {
	public static void launchApp(String packName) {
		Context context = VideoApplication.instance;
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packName);
		// A null intent, for a missing package or one without a launcher activity, launches
		// nothing.
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static boolean isPackageInstalled(String packName) {
		try {
			VideoApplication.instance.getPackageManager().getPackageInfo(packName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 下载地址中的文件名
	 */
	public static String fileNameFromPath(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	public static boolean isFileInConfigDir(String name) {
		return new File(AppConfig.cacheDir, name).exists();
	}
}
