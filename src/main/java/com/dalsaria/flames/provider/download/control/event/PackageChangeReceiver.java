/*
 * Turns system package broadcasts into CarpoEvent posts on the EventBus. The constructor builds
 * the filter that DownloadController.init registers this receiver with. onReceive extracts the
 * package name and posts an uninstall event for a real removal. For additions and replacements it
 * first requires a launcher activity before posting an install or update event.
 */
package com.dalsaria.flames.provider.download.control.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dalsaria.flames.provider.support.bus.EventBus;

public class PackageChangeReceiver extends BroadcastReceiver {

    private IntentFilter intentFilter = new IntentFilter();

    public PackageChangeReceiver() {
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Android matches intents that carry data only against filters that declare their scheme;
        // package broadcasts carry a package: URI, so without this they would not arrive.
        intentFilter.addDataScheme("package");
    }

    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String scheme = intent.getScheme();

        if (action == null || scheme == null || !scheme.equalsIgnoreCase("package")) {
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        // For package:com.example.app this yields com.example.app.
        String packageName = uri.getSchemeSpecificPart();
        // A removal with EXTRA_REPLACING set is the first half of an update. It falls to the else
        // branch, where neither inner case matches, so the update is reported once, via
        // ACTION_PACKAGE_REPLACED.
        if (action.equals(Intent.ACTION_PACKAGE_REMOVED)
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            // 1.卸载

            CarpoEvent carpoEvent = new CarpoEvent(packageName, CarpoEventType.UNINSTALL, CarpoEventResultType.SUCCESS);
            EventBus.getInstance().post(carpoEvent);
        } else {
            if (packageName != null) {
                //判断这个应用是不是有入口
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainIntent.setPackage(packageName);
                // Packages with no launcher activity produce no install or update event;
                // uninstalls skip this check.
                if (context.getPackageManager().resolveActivity(mainIntent, PackageManager.GET_RESOLVED_FILTER) == null) {
                    //没入口就拦截,不发更新或安装事件
                    return;
                }
            }

            // An ADDED broadcast with EXTRA_REPLACING set matches neither case, leaving REPLACED
            // as the single update signal.
            if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                // 2.  更新

                CarpoEvent carpoEvent = new CarpoEvent(packageName, CarpoEventType.UPDATE, CarpoEventResultType.SUCCESS);
                EventBus.getInstance().post(carpoEvent);

            } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // 3.  安装

                CarpoEvent carpoEvent = new CarpoEvent(packageName, CarpoEventType.INSTALL, CarpoEventResultType.SUCCESS);
                EventBus.getInstance().post(carpoEvent);
            }
        }
    }

}
