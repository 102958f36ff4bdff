/*
 * Launches an installed app's launcher activity, and does nothing when the package has no launch
 * intent.
 */
package com.dalsaria.flames.provider.dal.util;

import android.content.Context;
import android.content.Intent;

public class AppUtil {

    /**
     * 打开应用的启动页, 没有启动页时不做处理
     */
    public static void runApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // NEW_TASK lets startActivity work when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
