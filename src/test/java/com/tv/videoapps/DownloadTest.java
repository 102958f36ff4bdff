/*
 * Tests the apk download flow end to end against StubServer: OK on a card fetches the apk's
 * length, then three byte ranges, each tracked by its own database row, into a .temp file, and
 * ends with the .apk in AppConfig.cacheDir, the .temp gone and the package installer opened.
 * Setting StubServer.hold stops each ranged reply after its first 8 KB, so a test can inspect a
 * download while it is under way; StubServer.off makes a host fail. Broadcasts with the download
 * service's actions pause, resume and cancel a download by its URL and package name.
 */
package com.tv.videoapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import com.tv.videoapps.config.AppConfig;
import com.tv.videoapps.download.filedl.database.DownloadApkDao;
import com.tv.videoapps.download.filedl.database.DownloadApkEntity;

import host.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DownloadTest extends AppHarness {
	/**
	 * The centre key of the remote's pad, which selects the focused card.
	 */
	private static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;

	private static byte[] original(String name) throws Exception {
		// The bytes the stub server sends for this apk, to compare with what the app wrote.
		return Files.readAllBytes(new File(StubServer.DATA, "files.applist.example/apk/" + name).toPath());
	}

	private Intent nextInstall() {
		// One-element array so the lambda can store the intent it pops.
		Intent[] started = new Intent[1];
		// getNextStartedActivity pops, so each call consumes one started activity.
		waitUntil("install screen", () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, started[0].getAction());
		assertEquals("application/vnd.android.package-archive", started[0].getType());
		return started[0];
	}

	/** until the card shows progress and each of the three threads has stored its first part */
	private void waitForProgress(int card) {
		// Progress alone is not enough: every row must also show stored length before the test
		// reads rows or sends commands.
		waitUntil("progress on the card", () -> (Long) state(card(card), "progress") > 0
				&& rows(card(card).getPackname()).stream().allMatch(row -> row.getDownloadLength() > 0));
	}

	private void broadcast(String command, String name, int state) {
		// The download is addressed by its URL under "key" and its package under "pn".
		app().sendBroadcast(new Intent("com.dangbeimarket.downloadservice." + command)
				.putExtra("key", APK + name + ".apk").putExtra("pn", "com.example." + name).putExtra("state", state));
		idle();
	}

	/** OK downloads in three ranges with progress on the card, then the install screen; OK again installs the cached apk */
	@Test
	public void okDownloadsThenInstalls() throws Exception {
		launchList();
		// Held ranges stay open after 8 KB, so the download cannot finish yet.
		StubServer.hold = true;
		key(OK);
		waitForProgress(0);
		// The stub's video1.apk is 300000 bytes.
		assertEquals(300000L, state(card(0), "total"));
		assertTrue((Long) state(card(0), "progress") < 300000);
		assertEquals(4, requestsFor("/apk/video1.apk")); // the length, then three ranges
		File temp = new File(AppConfig.cacheDir, "video1.temp");
		assertTrue(temp.exists());
		// A second OK while running adds no request and no rows: still 4 requests and 3 rows.
		key(OK); // under way: no second download
		assertEquals(4, requestsFor("/apk/video1.apk"));
		assertEquals(3, rows("com.example.video1").size());

		// Releasing the hold lets the three held ranges finish.
		StubServer.hold = false;
		File apk = new File(AppConfig.cacheDir, "video1.apk");
		assertEquals(Uri.fromFile(apk), nextInstall().getData());
		assertArrayEquals(original("video1.apk"), Files.readAllBytes(apk.toPath()));
		assertFalse(temp.exists());
		// The card's total drops back to 0 once the download has ended.
		assertEquals(0L, state(card(0), "total"));

		// The apk is already cached, so the installer opens again with no new request: the count
		// stays 4.
		key(OK);
		assertEquals(Uri.fromFile(apk), nextInstall().getData());
		assertEquals(4, requestsFor("/apk/video1.apk"));
	}

	/** With no external storage the apk goes to the app's cache: the installer may read it, only the app write it */
	@Test
	public void internalApkNotWorldWritable() throws Exception {
		// Without mounted storage the app falls back to its own cache directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		launchList();
		key(OK);
		File apk = new File(app().getCacheDir(), "video1.apk");
		assertEquals(Uri.fromFile(apk), nextInstall().getData());
		// Host POSIX permissions of the written file: others may read, which the installer needs,
		// but not write.
		Set<PosixFilePermission> perms = Files.getPosixFilePermissions(apk.toPath());
		assertTrue(perms.contains(PosixFilePermission.OTHERS_READ));
		assertFalse(perms.contains(PosixFilePermission.OTHERS_WRITE));
	}

	/** Downloads that the server fails end on their cards and free their places; OK downloads again */
	@Test
	public void failedDownloadsFreeTheirPlaces() throws Exception {
		launchList();
		// Every request to the apk host now gets a 502.
		StubServer.off.add("files.applist.example");
		key(OK);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(OK);
		waitUntil("both failed", () -> (Boolean) state(card(0), "failed") && (Boolean) state(card(1), "failed"));
		// Host back on: a new OK on card 0 must download and reach the installer, so the failed
		// download no longer holds a place.
		StubServer.off.clear();
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(OK);
		assertEquals(Uri.fromFile(new File(AppConfig.cacheDir, "video1.apk")), nextInstall().getData());
	}

	/** Two downloads run, a third waits in rows of its own three threads and starts when one ends */
	@Test
	public void thirdWaitsUntilOneEnds() throws Exception {
		launchList();
		// Holding keeps the first two downloads running while the third is requested.
		StubServer.hold = true;
		key(OK);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(OK);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(OK);
		// 4 requests each: the length, then three ranges.
		waitUntil("two under way", () -> requestsFor("video1.apk") == 4 && requestsFor("video2.apk") == 4);
		Set<Integer> threads = new HashSet<Integer>();
		// Every waiting row (state 1) belongs to video3, and the three together carry thread ids
		// 1, 2 and 3.
		for (DownloadApkEntity row : new DownloadApkDao(app()).queryWhere("state", 1)) {
			assertEquals("com.example.video3", row.getPackName());
			threads.add(row.getThreadId());
		}
		assertEquals(Set.of(1, 2, 3), threads);
		// The waiting download has sent nothing yet.
		assertEquals(0, requestsFor("video3.apk"));

		StubServer.hold = false;
		Set<Uri> installed = new HashSet<Uri>();
		// The three installs may come in any order, so they are collected as a set.
		for (int i = 0; i < 3; i++) {
			installed.add(nextInstall().getData());
		}
		for (int i = 1; i <= 3; i++) {
			File apk = new File(AppConfig.cacheDir, "video" + i + ".apk");
			assertTrue(installed.contains(Uri.fromFile(apk)));
			assertArrayEquals(original(apk.getName()), Files.readAllBytes(apk.toPath()));
		}
	}

	/** A download stored by an earlier run goes on from its stored ranges when the app starts again */
	@Test
	public void storedDownloadResumesOnStart() throws Exception {
		byte[] original = original("video1.apk");
		DownloadApkDao dao = new DownloadApkDao(app());
		// Rows for a download with appId 101 and three threads, as a previous run would have left
		// them.
		dao.insertForwardThreads(APK + "video1.apk", 101, "com.example.video1", 3, false);
		HashMap<Integer, Integer> done = new HashMap<Integer, Integer>();
		// 300000 bytes in three ranges of 100000: thread 1 has finished its range, threads 2 and 3
		// are halfway through theirs.
		done.put(1, 100000);
		done.put(2, 50000);
		done.put(3, 50000);
		dao.updateThreadProgressWhere("appId", 101, done);
		// The temp file matches the rows: bytes 0 to 149999 (thread 1 whole, thread 2 half) and
		// 200000 to 249999 (thread 3 half).
		try (RandomAccessFile temp = new RandomAccessFile(new File(downloads(), "video1.temp"), "rw")) {
			temp.write(original, 0, 150000);
			temp.seek(200000);
			temp.write(original, 200000, 50000);
		}

		// No key press: the stored download must resume from launch alone.
		launch();
		File apk = new File(AppConfig.cacheDir, "video1.apk");
		assertEquals(Uri.fromFile(apk), nextInstall().getData());
		assertArrayEquals(original, Files.readAllBytes(apk.toPath()));
		assertEquals(3, requestsFor("/apk/video1.apk")); // the length, then the two unfinished ranges
	}

	/** OK on an installed card opens the app; a card whose apk is cached installs it */
	@Test
	public void installedOpensAndCachedInstalls() throws Exception {
		// An activity for com.example.video1 with MAIN and LAUNCHER makes card 0 an installed app
		// with a launch intent.
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		ComponentName main = new ComponentName("com.example.video1", "com.example.video1.Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		// A complete apk already in the download folder for card 1.
		File cached = new File(downloads(), "video2.apk");
		Files.write(cached.toPath(), original("video2.apk"));

		launchList();
		key(OK);
		assertEquals(main, shadowOf(app()).getNextStartedActivity().getComponent());
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(OK);
		assertEquals(Uri.fromFile(cached), nextInstall().getData());
		// Installing from the cached file creates no download rows.
		assertTrue(rows("com.example.video2").isEmpty());
	}

	/** Pause, resume and cancel broadcasts act on the running download; a pause once it is done leaves it done */
	@Test
	public void pauseResumeCancel() throws Exception {
		launchList();
		StubServer.hold = true;
		key(OK);
		waitForProgress(0);
		broadcast("pause", "video1", -1);
		for (DownloadApkEntity row : new DownloadApkDao(app()).queryWhere("state", 3)) {
			assertEquals("com.example.video1", row.getPackName());
		}
		// Pausing sets all three of video1's rows to state 3.
		assertEquals(3, new DownloadApkDao(app()).queryWhere("state", 3).size());
		StubServer.hold = false;
		// Holds are released and 600 ms of real time pass; a paused download must neither finish
		// nor open the installer.
		Thread.sleep(600);
		idle();
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertTrue((Long) state(card(0), "progress") < 300000);
		// Resume finishes the download, and its rows end in state 2.
		broadcast("resume", "video1", 0);
		assertEquals(Uri.fromFile(new File(AppConfig.cacheDir, "video1.apk")), nextInstall().getData());
		waitUntil("done", () -> new DownloadApkDao(app()).queryWhere("state", 2).size() == 3);
		broadcast("pause", "video1", -1); // done: stays done
		assertEquals(3, new DownloadApkDao(app()).queryWhere("state", 2).size());

		StubServer.hold = true;
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(OK);
		waitForProgress(1);
		// Cancel removes the rows and the temp file at once.
		broadcast("cancel", "video2", -1);
		assertTrue(rows("com.example.video2").isEmpty());
		assertFalse(new File(AppConfig.cacheDir, "video2.temp").exists());
		StubServer.hold = false;
		// After releasing the hold, neither an apk nor a temp file may reappear and no installer
		// opens.
		Thread.sleep(600);
		idle();
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertFalse(new File(AppConfig.cacheDir, "video2.apk").exists());
		assertFalse(new File(AppConfig.cacheDir, "video2.temp").exists());
	}
}
