/*
 * Exercises the repository that pairs a message's app with a phrike DownloadEntry and with its
 * install state, giving an AppDownloadState whose label and action follow that entry.
 * buildAppEntry takes a stored entry from DownloadDb when one exists for the id, and otherwise
 * makes an idle one. handleAppAction turns the entry's status into an intent to DownloadService,
 * which the tests read back from Robolectric's started-service queue. Labels are checked against
 * the download status, the installing flag and the installed version code.
 */
package com.dalsaria.flames.provider.message.impl;

import android.app.Application;
import android.content.Intent;

import com.dalsaria.flames.phrike.core.DownloadService;
import com.dalsaria.flames.phrike.db.DownloadDb;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.phrike.entity.DownloadStatus;
import com.dalsaria.flames.provider.FlamesHost;
import com.dalsaria.flames.provider.app.model.AppDownloadState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", application = Application.class) // without the app's start
public class AppDownloadRepositoryImplTest {

    private static final String APK = "http://files.applist.example/apk/video1.apk";

    private Application app;
    private ShadowApplication shadowApp;
    /**
     * JUnit makes a new test instance per test method, so each test gets its own repository.
     */
    private final AppDownloadRepositoryImpl repository = new AppDownloadRepositoryImpl();

    @Before
    public void setUp() throws Exception {
        app = FlamesHost.start();
        // The empty loop below drains the started-service queue, dropping init's start of
        // DownloadService, so act sees only the intent that handleAppAction sends.
        shadowApp = shadowOf(app);
        while (shadowApp.getNextStartedService() != null) ;
    }

    @Test
    public void buildAppEntryReusesTheStoredEntryOrMakesAnIdleOne() {
        // The id 2001 becomes the entry id string, the url becomes url1, and with nothing stored
        // the status is idle; the fourth argument is blank here.
        AppDownloadState fresh = repository.buildAppEntry(2001, "icon", APK, "", 300000L, "1.0", "com.flames.movie.one", 1);
        DownloadEntry entry = fresh.getAppEntity();
        assertEquals("2001 com.flames.movie.one " + APK + " idle", entry.id + " " + entry.packName + " " + entry.url1 + " " + entry.status);
        assertEquals("下载", fresh.getAppStatusStr());

        // Entry 2002 is saved as paused first, so the repository finds it and keeps its paused
        // status instead of giving an idle one.
        DownloadEntry stored = new DownloadEntry("2002", "icon", "com.flames.movie.two", "2.1", 260000, APK, "", "", "", "", "21");
        stored.status = DownloadStatus.paused;
        DownloadDb.getInstance().save(stored);
        AppDownloadState known = repository.buildAppEntry(2002, "icon", APK, "", 260000L, "2.1", "com.flames.movie.two", 21);
        assertEquals(DownloadStatus.paused, known.getAppEntity().status);
        assertEquals("已暂停", known.getAppStatusStr());
    }

    @Test
    public void handleAppActionDrivesPhrike() throws Exception {
        AppDownloadState state = repository.buildAppEntry(2001, "icon", APK, "", 300000L, "1.0", "com.flames.movie.one", 1);
        DownloadEntry entry = state.getAppEntity();

        // idle gives ADD, downloading gives PAUSE, paused gives RESUME. Each status is set on the
        // entry object the state holds, so every act call sees the change.
        assertEquals(DownloadService.ADD, act(state));
        entry.status = DownloadStatus.downloading;
        assertEquals(DownloadService.PAUSE, act(state));
        entry.status = DownloadStatus.paused;
        assertEquals(DownloadService.RESUME, act(state));
    }

    @Test
    public void labelFollowsAppStatusAndEntry() {
        AppDownloadState state = repository.buildAppEntry(2001, "icon", APK, "", 300000L, "1.0", "com.flames.movie.one", 1);
        DownloadEntry entry = state.getAppEntity();
        entry.status = DownloadStatus.downloading;
        // 45.5 is shown with two decimals as 45.50%, while getDownloadProgress gives only the
        // whole part, 45.
        entry.progress = 45.5;
        state.setAppEntity(entry);
        assertEquals("45.50%", state.getAppStatusStr());
        assertEquals(45, state.getDownloadProgress());
        // another app's progress leaves this label as it is
        AppDownloadState other = repository.buildAppEntry(2003, "icon", APK, "", 1L, "1.0", "com.flames.movie.three", 1);
        other.getAppEntity().status = DownloadStatus.downloading;
        other.setAppEntity(other.getAppEntity());
        assertEquals("45.50%", state.getAppStatusStr());
        entry.status = DownloadStatus.completed;
        state.setAppEntity(entry);
        // completed switches to the install label. setInstalling then replaces it with the
        // installing label while the entry stays completed.
        assertEquals("安装", state.getAppStatusStr());
        state.setInstalling(true);
        assertEquals("正在安装", state.getAppStatusStr());

        // an installed version lower than the message's is an update; equal or higher runs
        FlamesHost.install(app, "com.flames.movie.two", 20, true);
        // The last argument is the message's version code: 21 here, against 20 installed, gives
        // AppStatus.update.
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
        // The observable emits the very state object it was given.
        assertSame(state, repository.handleAppAction(app, state).blockingFirst());
        Intent sent = shadowApp.getNextStartedService();
        // No started service means the call sent nothing to phrike.
        if (sent == null) {
            return -1;
        }
        // The intent carries the state's own entry under KEY_DOWNLOAD_ENTRY, and the action is
        // read from KEY_DOWNLOAD_ACTION with -1 as the default.
        assertSame(state.getAppEntity(), sent.getSerializableExtra(DownloadService.KEY_DOWNLOAD_ENTRY));
        return sent.getIntExtra(DownloadService.KEY_DOWNLOAD_ACTION, -1);
    }
}
