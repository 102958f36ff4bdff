/*
 * Tests startup: where AppConfig.cacheDir goes with and without external storage, the start of the
 * download service, the app list taken from the primary server or its backup, the toast when both
 * fail, icon caching, and how cards are placed when the list skips a numbered entry.
 */
package com.tv.videoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.KeyEvent;

import com.tv.videoapps.cache.BitmapCache;
import com.tv.videoapps.config.AppConfig;
import com.tv.videoapps.screen.AppGridLayout;

import host.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

public class LaunchAndListTest extends AppHarness {

	/** Launch picks storage, starts the service, shows the grid with the list from the server */
	@Test
	public void launchShowsListFromServer() {
		// Marking video2 installed makes card 1 the only card whose installed flag is true.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.video2";
		shadowOf(app().getPackageManager()).installPackage(installed);

		launchList();

		// With storage mounted the cache is the external "spyyjx" folder, given with a trailing
		// slash.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/spyyjx/", AppConfig.cacheDir);
		assertTrue(new File(AppConfig.cacheDir).isDirectory());
		assertNotNull(service);
		// The screen's view is the activity's content.
		assertEquals(activity.getScreen().getView(),
				((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// Names as given in the stub applist.json.
		String[] names = { "视频一", "视频二", "视频三", "视频四" };
		for (int i = 0; i < 4; i++) {
			assertEquals(names[i], card(i).getName());
			assertEquals("com.example.video" + (i + 1), card(i).getPackname());
			assertEquals(i == 1, state(card(i), "installed"));
		}
		assertEquals("8600", card(1).getDownnum());
		// The list request carries a brand parameter in its query.
		assertTrue(StubServer.requests.stream().anyMatch(r -> r.startsWith("www.applist.example/api/sp.php?brand=")));
		// Icons are fetched in the background; the test waits for the fourth one's file before
		// checking the bitmap cache.
		waitUntil("icons fetched", () -> new File(AppConfig.cacheDir, "video4.png").isFile());
		assertNotNull(BitmapCache.getBitmap("video1.png"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** Primary server off: the list from the backup; both off: the toast (a box without storage) */
	@Test
	public void backupServerThenToast() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The primary list server answers 502, so the list must come from the backup.
		StubServer.off.add("www.applist.example");
		launchList();
		assertEquals("视频三", card(2).getName());
		assertTrue(StubServer.requests.stream().anyMatch(r -> r.startsWith("backup.applist.example/api/sp.php")));

		StubServer.off.add("backup.applist.example");
		// A second launch in the same test, now with both list servers off.
		launch();
		waitUntil("toast", () -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(card(0));
		// Storage is removed in this test, so the cache is not the external folder.
		assertFalse(AppConfig.cacheDir.contains("spyyjx"));
	}

	/** A list that skips a numbered entry: the cards take the grid's positions, right goes to the next */
	@Test
	public void listWithAGap() throws Exception {
		// Both servers off, so launch shows no list and the edited list below is the only one
		// parsed.
		StubServer.off.add("www.applist.example");
		StubServer.off.add("backup.applist.example");
		launch();
		String list = new String(Files.readAllBytes(new File(StubServer.DATA, "applist.json").toPath()), "UTF-8");
		Method parse = AppGridLayout.class.getDeclaredMethod("parseApps", String.class);
		parse.setAccessible(true);
		// The entry keyed "2" is renamed "5"; the test expects 视频三 on the second card and no
		// fourth card.
		parse.invoke(activity.getScreen(), list.replace("\"2\":", "\"5\":"));
		waitUntil("list shown", () -> card(0) != null && card(0).isItemFocused());
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("视频三", card(1).getName());
		assertTrue(card(1).isItemFocused());
		assertNull(card(3));
	}
}
