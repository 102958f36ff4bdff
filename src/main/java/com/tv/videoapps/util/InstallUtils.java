/*
 * Chooses between two install routes using AppConfig.silentInstallAllowed, which must be set
 * before this is called.
 */
package com.tv.videoapps.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tv.videoapps.config.AppConfig;

import java.io.File;

public class InstallUtils {
	/**
	 * 文件存在时安装：允许时静默安装，否则打开系统安装界面
	 */
	public static void installIfExists(Context context, final File file, String packName) {
		if (file == null || !file.exists()) {
			return;
		}
		if (AppConfig.silentInstallAllowed) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// -r lets pm replace an installed package. The thread waits for pm to
						// exit, but the caller has already returned, and failures are only
						// printed.
						Runtime.getRuntime().exec(new String[] { "pm", "install", "-r", file.getAbsolutePath() }).waitFor();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK is needed because context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
