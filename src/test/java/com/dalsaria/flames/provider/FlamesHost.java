package com.dalsaria.flames.provider;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.dalsaria.flames.phrike.core.DownloadManager;
import com.dalsaria.flames.phrike.core.DownloadService;
import com.dalsaria.flames.phrike.db.DownloadDb;
import com.dalsaria.flames.provider.config.DownloadController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import host.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the SDK's provider side as the app does: stub servers, DownloadController.init, phrike's service. */
public final class FlamesHost {

    public static Application start() throws Exception {
        StubServer.start();
        StubServer.requests.clear();
        StubServer.off.clear();
        Application app = RuntimeEnvironment.getApplication();
        // a new process: no registration and no database handle left from an earlier test
        if (DownloadManager.mInstance != null) {
            DownloadManager.mInstance.unRegister();
            DownloadManager.mInstance = null;
        }
        Field db = DownloadDb.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        DownloadController.getInstance().init(app, "flames-app", "device-1");
        // Android creates the service that DownloadManager.register started
        Robolectric.setupService(DownloadService.class);
        return app;
    }

    /** installs a package of that version code, with a launcher activity when asked */
    public static void install(Application app, String pkg, int versionCode, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        if (launcher) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /** the form fields of the last request to that host and path, or null */
    public static Map<String, String> lastReport(String hostPath) {
        for (int i = StubServer.requests.size() - 1; i >= 0; i--) {
            String request = StubServer.requests.get(i);
            if (request.startsWith(hostPath)) {
                Map<String, String> fields = new HashMap<>();
                for (String pair : request.substring(request.indexOf('\n') + 1).split("&")) {
                    String[] kv = pair.split("=", 2);
                    fields.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                return fields;
            }
        }
        return null;
    }
}
