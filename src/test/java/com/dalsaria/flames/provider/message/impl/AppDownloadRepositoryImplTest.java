package com.dalsaria.flames.provider.message.impl;

import android.app.Application;
import android.content.Intent;

import com.dalsaria.flames.phrike.core.DownloadService;
import com.dalsaria.flames.phrike.db.DownloadDb;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.phrike.entity.DownloadStatus;
import com.dalsaria.flames.provider.FlamesHost;
import com.dalsaria.flames.provider.app.model.AppDownloadState;
import com.dalsaria.flames.provider.download.control.event.CarpoEvent;
import com.dalsaria.flames.provider.support.bus.EventBus;
import com.dalsaria.flames.provider.support.bus.EventBus2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class AppDownloadRepositoryImplTest {

    private static final String APK = "http://files.applist.example/apk/video1.apk";

    private Application app;
    private ShadowApplication shadowApp;
    private final AppDownloadRepositoryImpl repository = new AppDownloadRepositoryImpl();

    @Before
    public void setUp() throws Exception {
        app = FlamesHost.start();
        shadowApp = shadowOf(app);
        while (shadowApp.getNextStartedService() != null) ;
    }

    @Test
    public void buildAppEntryReusesTheStoredEntryOrMakesAnIdleOne() {
        AppDownloadState fresh = repository.buildAppEntry(2001, "icon", APK, "", 300000L, "1.0", "com.flames.movie.one", 1);
        DownloadEntry entry = fresh.getAppEntity();
        assertEquals("2001 com.flames.movie.one " + APK + " idle", entry.id + " " + entry.packName + " " + entry.url1 + " " + entry.status);
        assertEquals("下载", fresh.getAppStatusStr());

        DownloadEntry stored = new DownloadEntry("2002", "icon", "com.flames.movie.two", "2.1", 260000, APK, "", "", "", "", "21");
        stored.status = DownloadStatus.paused;
        DownloadDb.getInstance().save(stored);
        AppDownloadState known = repository.buildAppEntry(2002, "icon", APK, "", 260000L, "2.1", "com.flames.movie.two", 21);
        assertEquals(DownloadStatus.paused, known.getAppEntity().status);
        assertEquals("已暂停", known.getAppStatusStr());
    }

    @Test
    public void handleAppActionDrivesPhrikeTheInstallerAndTheLauncher() throws Exception {
        AppDownloadState state = repository.buildAppEntry(2001, "icon", APK, "", 300000L, "1.0", "com.flames.movie.one", 1);
        DownloadEntry entry = state.getAppEntity();

        assertEquals(DownloadService.ADD, act(state));
        entry.status = DownloadStatus.downloading;
        assertEquals(DownloadService.PAUSE, act(state));
        entry.status = DownloadStatus.paused;
        assertEquals(DownloadService.RESUME, act(state));

        // completed: CarpoEvent START on the bus, then the system install screen for the file
        List<CarpoEvent> events = new ArrayList<>();
        EventBus2<CarpoEvent> bus = EventBus.getInstance().register(CarpoEvent.class);
        bus.a(bus.new Subscriber<CarpoEvent>(1) {
            @Override
            public void a(CarpoEvent event) {
                events.add(event);
            }
        });
        entry.status = DownloadStatus.completed;
        entry.filePath = "/sdcard/Download/movie-one.apk";
        assertEquals(-1, act(state));
        EventBus.getInstance().unregister(CarpoEvent.class, bus);
        assertEquals("com.flames.movie.one START", events.get(0).getPackageName() + " " + events.get(0).getCarpoEventResultType());
        Intent install = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file:///sdcard/Download/movie-one.apk", install.getData().toString());

        // installed: the app's launcher activity is opened
        FlamesHost.install(app, "com.flames.movie.one", 1, true);
        AppDownloadState installed = repository.buildAppEntry(2001, "icon", APK, "", 300000L, "1.0", "com.flames.movie.one", 1);
        assertEquals(-1, act(installed));
        Intent launch = shadowApp.getNextStartedActivity();
        assertEquals("com.flames.movie.one.Main", launch.getComponent().getClassName());
    }

    @Test
    public void labelFollowsAppStatusAndEntry() {
        AppDownloadState state = repository.buildAppEntry(2001, "icon", APK, "", 300000L, "1.0", "com.flames.movie.one", 1);
        DownloadEntry entry = state.getAppEntity();
        entry.status = DownloadStatus.downloading;
        entry.progress = 45.5;
        state.setAppEntity(entry);
        assertEquals("45.50%", state.getAppStatusStr());
        assertEquals(45, state.getDownloadProgress());
        entry.status = DownloadStatus.completed;
        state.setAppEntity(entry);
        assertEquals("安装", state.getAppStatusStr());
        state.setInstalling(true);
        assertEquals("正在安装", state.getAppStatusStr());

        // an installed version lower than the message's is an update; equal or higher runs
        FlamesHost.install(app, "com.flames.movie.two", 20, true);
        AppDownloadState older = repository.buildAppEntry(2002, "icon", APK, "", 260000L, "2.1", "com.flames.movie.two", 21);
        assertEquals(AppDownloadState.AppStatus.update, older.appStatus);
        assertEquals("更新", older.getAppStatusStr());
        AppDownloadState same = repository.buildAppEntry(2002, "icon", APK, "", 260000L, "2.1", "com.flames.movie.two", 20);
        assertEquals("运行", same.getAppStatusStr());
    }

    /** runs handleAppAction and answers the action sent to phrike's service, -1 for none */
    private int act(AppDownloadState state) throws InterruptedException {
        // DownloadManager takes one call per 400 ms
        Thread.sleep(410);
        assertSame(state, repository.handleAppAction(app, state).blockingFirst());
        Intent sent = shadowApp.getNextStartedService();
        if (sent == null) {
            return -1;
        }
        assertSame(state.getAppEntity(), sent.getSerializableExtra(DownloadService.KEY_DOWNLOAD_ENTRY));
        return sent.getIntExtra(DownloadService.KEY_DOWNLOAD_ACTION, -1);
    }
}
