/*
 * Tests two app-wide events: a package-added broadcast marks only the matching card installed, and
 * Back stops the download service and deletes cached apks, temp files and download rows while
 * icons stay.
 */
package com.tv.videoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.tv.videoapps.config.AppConfig;
import com.tv.videoapps.download.filedl.database.DownloadApkDao;
import com.tv.videoapps.download.filedl.service.DownloadService;

import org.junit.Test;

import java.io.File;

public class PackageAndExitTest extends AppHarness {

	/** PACKAGE_ADDED marks the card installed */
	@Test
	public void packageAddedMarksCardInstalled() {
		launchList();
		// The stub list does not mark video3 installed.
		assertEquals(false, state(card(2), "installed"));
		// The package name comes from the intent's "package:" data URI.
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.video3")));
		idle();
		assertEquals(true, state(card(2), "installed"));
		assertEquals(false, state(card(1), "installed"));
	}

	/** Back runs the exit ad, stops the service and removes cached apks, temp files and download rows */
	@Test
	public void backExitsAndCleansUp() throws Exception {
		launchList();
		waitUntil("icons", () -> new File(AppConfig.cacheDir, "video1.png").isFile());
		// "OLD.APK" checks that the cleanup also matches an upper-case extension.
		String[] names = { "video2.apk", "video3.temp", "OLD.APK" };
		for (String name : names) {
			assertTrue(new File(AppConfig.cacheDir, name).createNewFile());
		}
		// A download row for appId 103 that the exit must delete.
		new DownloadApkDao(app()).insertForwardThreads(APK + "video3.apk", 103, "com.example.video3", 3, false);

		key(KeyEvent.KEYCODE_BACK);
		// Robolectric records the stop without destroying the service.
		Intent stopped = shadowOf(app()).getNextStoppedService();
		assertEquals(DownloadService.class.getName(), stopped.getComponent().getClassName());
		// Destroyed here and nulled so endProcess does not destroy it a second time.
		service.destroy();
		service = null;
		assertTrue(activity.isFinishing());
		for (String name : names) {
			assertFalse(name, new File(AppConfig.cacheDir, name).exists());
		}
		// Cached icons are kept.
		assertTrue(new File(AppConfig.cacheDir, "video1.png").exists());
		assertTrue(new DownloadApkDao(app()).queryWhere("appId", 103).isEmpty());
	}
}
