/*
 * Returns true only when the INSTALL_PACKAGES permission check on the application instance reports
 * PERMISSION_GRANTED.
 */
package com.tv.videoapps.util;

import android.content.pm.PackageManager;

import com.tv.videoapps.VideoApplication;

public class AdbUtils {
	/**
	 * 有安装权限（系统应用）时可以用 pm 静默安装
	 */
	public static boolean isSilentInstallAllowed() {
		return VideoApplication.instance.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES")
				== PackageManager.PERMISSION_GRANTED;
	}
}
