/*
 * Tells EventBus listeners that an install of packageName has started, then hands the APK file to
 * the system installer through an ACTION_VIEW intent.
 */
package com.dalsaria.flames.ui.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalsaria.flames.provider.download.control.event.CarpoEvent;
import com.dalsaria.flames.provider.download.control.event.CarpoEventResultType;
import com.dalsaria.flames.provider.download.control.event.CarpoEventType;
import com.dalsaria.flames.provider.support.bus.EventBus;

import java.io.File;

public class ApkInstaller {

    /**
     * 通知开始安装, 再打开系统安装界面; newTask 为 true 时在新任务中打开
     */
    public static void install(Context context, File apk, String packageName, boolean newTask) {
        // The event is posted before startActivity, so it goes out even if the installer activity
        // cannot be started.
        EventBus.getInstance().post(new CarpoEvent(packageName, CarpoEventType.INSTALL, CarpoEventResultType.START));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
