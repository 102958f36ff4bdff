/*
 * Plays the host application's part around the SDK inside a Robolectric test. The constructor
 * starts StubServer and clears its request log and blocked-host set. It then nulls phrike's
 * singletons and empties DownloadService's static task map and waiting queue through reflection,
 * so an earlier test's state in the same JVM is not seen. No real system runs services here, so
 * drive hands each intent the SDK started to one DownloadService and idles the main looper; await,
 * broadcast and key all call it. The static helpers read results back: message history ids and
 * visible texts.
 */
package com.dalsaria.flames;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsaria.flames.phrike.config.DownloadConfig;
import com.dalsaria.flames.phrike.core.DownloadManager;
import com.dalsaria.flames.phrike.core.DownloadService;
import com.dalsaria.flames.phrike.core.EntryNotifier;
import com.dalsaria.flames.phrike.db.DownloadDb;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import host.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for the SDK: a new process, the app's init call, started services run, looper idled. */
public final class SdkHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the first started intent and reused, as Android keeps one instance of a running
     * service; startId numbers each startCommand from 1 upward.
     */
    private ServiceController<DownloadService> service;
    private int startId;

    public SdkHost() throws Exception {
        StubServer.start();
        StubServer.requests.clear();
        StubServer.off.clear();
        // a new process: phrike's singletons and queues start empty
        DownloadManager.mInstance = null;
        field(EntryNotifier.class, "instance").set(null, null);
        field(DownloadDb.class, "instance").set(null, null);
        ((Map<?, ?>) field(DownloadService.class, "taskMap").get(null)).clear();
        ((Collection<?>) field(DownloadService.class, "waitingQueue").get(null)).clear();
        DownloadConfig.setSdcardRoot("");
        DownloadConfig.context = app;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100000 blocks each for total, free and available space on Downloads, about 390 MiB at
        // Robolectric's 4096-byte block size.
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                100000, 100000, 100000);
    }

    /** VideoApplication's call; answers the page that the SDK then hands to its callbacks */
    public ALLMessagePageData init() throws InterruptedException {
        List<ALLMessagePageData> pages = new ArrayList<>();
        Flames.getInstance().registerMessagePageCallback(pages::add);
        // Counted after registering: if an earlier init already fetched a page, registration hands
        // it over at once, and only a page beyond this count is the new fetch.
        int before = pages.size();
        Flames.getInstance().setContext(app).setChannel("device-1").setAppId("flames-app").init();
        await(() -> pages.size() > before);
        return pages.get(pages.size() - 1);
    }

    /** runs each started service as Android does and idles the main looper */
    public void drive() {
        Intent intent;
        // Loops until no started service is left, so intents started while a command runs are
        // handled in the same pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Runs tasks posted to the main looper, including those posted by the commands above.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds with 10 ms sleeps, about five seconds of sleeping plus drive time,
        // before the test fails.
        for (int i = 0; i < 500; i++) {
            drive();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    public void broadcast(String action, String pkg) {
        // The package goes as a package: URI, the data form that package-change broadcasts carry.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        drive();
    }

    /** a remote key, pressed and released */
    public void key(android.app.Activity activity, int code) {
        // Both halves go through the activity, so views that act on either down or up see the key;
        // drive then runs what they posted.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        drive();
    }

    /** the openids in the message history */
    public static String history() {
        // TreeSet sorts the ids and drops duplicates, so the string is stable, for example [m1001,
        // m1004], whatever order the db returns.
        TreeSet<String> ids = new TreeSet<>();
        for (MessageHistory history : DownloadDb.getInstance().getMessageHistories()) {
            ids.add(history.getId());
        }
        return ids.toString();
    }

    /** the texts of the shown text views under a view */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so a dropped item leaves no text
        // behind.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Children are walked in index order, which fixes the order of the returned texts.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on the class itself; setAccessible lets
        // private statics be read and set.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
