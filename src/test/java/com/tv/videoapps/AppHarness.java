/*
 * Base class for the Robolectric tests of the TV app: each test launches MainActivity on a 1080p
 * landscape screen and drives it with remote keys while the shared StubServer answers its HTTP
 * requests. Robolectric only queues the services the app asks to start, so deliverServices turns
 * each queued intent into an onStartCommand on one DownloadService built on first use, and idle
 * and waitUntil repeat that after advancing the main looper. State that outlives a test
 * (StubServer switches, AppConfig.cacheDir, the DownloadDbHelper singleton, the service) is reset
 * before or after each test.
 */
package com.tv.videoapps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.tv.videoapps.config.AppConfig;
import com.tv.videoapps.download.filedl.database.DownloadApkDao;
import com.tv.videoapps.download.filedl.database.DownloadApkEntity;
import com.tv.videoapps.download.filedl.database.DownloadDbHelper;
import com.tv.videoapps.download.filedl.service.DownloadService;
import com.tv.videoapps.screen.AppItemView;

import host.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The TV box: launches MainActivity, creates the services it starts, idles the main looper. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public abstract class AppHarness {
	/**
	 * Prefix of the apk URLs in the stub list; tests append a file name such as "video3.apk".
	 */
	protected static final String APK = "http://files.applist.example/apk/";
	protected MainActivity activity;
	/**
	 * Built from the first delivered start intent and reused for every later one in the same test;
	 * endProcess destroys it.
	 */
	protected ServiceController<DownloadService> service;
	/**
	 * JUnit makes a new instance per test, so start ids begin at 1 in each test.
	 */
	private int startId;

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start(); // before the application starts the message fetch
	}

	@Before
	public void newProcess() throws Exception {
		StubServer.off.clear();
		StubServer.requests.clear();
		StubServer.hold = false;
		// Nulled so each launch chooses its storage folder again rather than keeping the previous
		// test's.
		AppConfig.cacheDir = null;
		// Mounted is the default; tests of internal storage switch to MEDIA_REMOVED before they
		// launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void endProcess() throws Exception {
		// Released first so any ranged reply waiting in StubServer finishes instead of sleeping
		// on.
		StubServer.hold = false;
		if (service != null) {
			service.destroy();
		}
		// The helper's static instance is cleared so the next test does not reuse the one created
		// in this test.
		Field f = DownloadDbHelper.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** the folder that a launch with storage mounted downloads to, as a former run left it */
	protected static File downloads() {
		// The folder that a launch with storage mounted sets as AppConfig.cacheDir, so files
		// written here beforehand are found by the app.
		File dir = new File(Environment.getExternalStorageDirectory(), "spyyjx");
		dir.mkdirs();
		return dir;
	}

	protected void launch() {
		// setup() runs the activity through create, start and resume; its start requests are then
		// handed to the service.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		deliverServices();
	}

	/** launch and wait until the list is shown with ap-0 focused */
	protected void launchList() {
		launch();
		// Card 3 existing means all four cards are laid out; focus on card 0 means the list is
		// ready for keys.
		waitUntil("list shown", () -> card(3) != null && card(0).isItemFocused());
	}

	protected void deliverServices() {
		Intent intent;
		// Each call pops one intent, so the loop drains the queue.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(DownloadService.class, intent).create();
			}
			service.get().onStartCommand(intent, 0, ++startId);
		}
	}

	protected void idle() {
		// Runs the main-looper messages due within 20 ms of simulated time, then delivers any
		// service starts they caused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		deliverServices();
	}

	protected void waitUntil(String what, BooleanSupplier done) {
		// Downloads run on real threads over HTTP, so the limit is 20 s of wall-clock time and
		// each round also sleeps 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected void key(int code) {
		// Down then up, as one press of the remote.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	protected AppItemView card(int i) {
		// Cards are tagged "ap-0" to "ap-3"; null while the list is not shown.
		return (AppItemView) activity.getScreen().getView().findViewWithTag("ap-" + i);
	}

	/** a card's private state: installed, failed, progress, total */
	protected static Object state(AppItemView card, String name) {
		try {
			Field f = AppItemView.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(card);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected static List<DownloadApkEntity> rows(String packName) {
		// One row per download thread, so a running download has three rows.
		return new DownloadApkDao(app()).queryWhere("packName", packName);
	}

	protected static int requestsFor(String path) {
		int n = 0;
		for (String r : StubServer.requests) {
			// Matches on the end of "host path?query", so a request with a query or body does not
			// count.
			if (r.endsWith(path)) {
				n++;
			}
		}
		return n;
	}
}
