/*
 * Watches package install, change, replace and remove broadcasts, and on an install asks the app
 * grid shown by MainActivity to mark the package as installed. Registration keeps one receiver per
 * Context in a static map, as DownloadCommandReceiver does. onReceive takes the package name from
 * the intent's package: URI and dispatches on the action; the removed and replaced handlers have
 * empty bodies.
 */
package com.tv.videoapps.download.filedl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tv.videoapps.MainActivity;
import com.tv.videoapps.screen.AppGridHost;
import com.tv.videoapps.screen.AppGridLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * 安装卸载监控的广播接收器
 */
public class PackageReceiver extends BroadcastReceiver {
	
	private static Map<Context, PackageReceiver> receivers = new HashMap<Context, PackageReceiver>();
	
	private PackageListener listener;
	
	public PackageReceiver(PackageListener listener) {
		this.listener = listener;
	}
	

	public static void register(Context context, PackageListener listener) {
		if(!receivers.containsKey(context)) {
			PackageReceiver receiver = new PackageReceiver(listener);
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			// Package broadcasts carry a package: data URI, and a filter without this scheme would
			// match none of them.
			filter.addDataScheme("package");
			context.registerReceiver(receiver, filter);
			receivers.put(context, receiver);
		}
	}
	
	public static void unregister(Context context) {
		PackageReceiver receiver = receivers.remove(context);
		if(receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String packageName = intent.getDataString();
			if (packageName != null) {
				// Strips the scheme prefix, so "package:com.example.app" becomes
				// "com.example.app".
				packageName = packageName.substring("package:".length());
				final String action=intent.getAction();
				if(action.equals(Intent.ACTION_PACKAGE_REMOVED)){
					onPackageRemoved(packageName);
				}else if(action.equals(Intent.ACTION_PACKAGE_ADDED)){
					onPackageAdded(packageName);
				}else if(action.equals(Intent.ACTION_PACKAGE_REPLACED)
						||action.equals(Intent.ACTION_PACKAGE_CHANGED)){
					onPackageReplaced(packageName);
				}
			}
		} catch (Exception e) {
			// Any exception, including one from a null action, is only printed.
			e.printStackTrace();
        }
	}
	
	/**
	 * 包被移除后触发
	 * 
	 */
	private synchronized void onPackageRemoved(String packageName) {		
	}

	/**
	 * 包刚安装时触发
	 * 
	 */
	private synchronized void onPackageAdded(String packageName) {
		// Skipped when no MainActivity exists or its screen is not an AppGridLayout.
		if(MainActivity.getInstance() != null) {
			AppGridHost host = MainActivity.getInstance().getScreen();
			if(host instanceof AppGridLayout) {
				((AppGridLayout) host).markInstalled(packageName);
			}
		}
	}
	/**
	 * 包刚升级时触发
	 * 
	 */
	private synchronized void onPackageReplaced(String packageName) {
	}
}
