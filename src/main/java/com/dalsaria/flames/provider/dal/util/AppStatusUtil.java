/*
 * Reports whether a package is installed and whether its installed version is older than a wanted
 * version code. Both public methods go through getPackageInfo, which asks the PackageManager of
 * DownloadController's context. It returns null for an empty name or on NameNotFoundException.
 */
package com.dalsaria.flames.provider.dal.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dalsaria.flames.provider.app.model.AppDownloadState.AppStatus;
import com.dalsaria.flames.provider.config.DownloadController;

/**
 * 应用安装状态, 以 DownloadController 的 context 查询
 */
public class AppStatusUtil {

    /**
     * 未安装 notInstalled, 已装版本号低于 versionCode 为 update, 否则 installed
     */
    public static AppStatus getAppStatus(String packageName, int versionCode) {
        PackageInfo info = getPackageInfo(packageName);
        if (info == null) {
            return AppStatus.notInstalled;
        }
        // Example: installed versionCode 5 with wanted 6 gives update, while wanted 5 or 4 gives
        // installed.
        return info.versionCode < versionCode ? AppStatus.update : AppStatus.installed;
    }

    public static boolean isAppInstalled(String packageName) {
        return getPackageInfo(packageName) != null;
    }

    private static PackageInfo getPackageInfo(String packageName) {
        // Null or empty names return at once, so the PackageManager is never asked about them.
        if (TextUtil.isEmpty(packageName)) {
            return null;
        }
        try {
            // Flags 0: only the basic fields are needed, and versionCode is one of them.
            return DownloadController.getInstance().getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
