/*
 * Tests focus movement with the remote's arrow keys over the four cards and up to the message bar,
 * and a touch that focuses a card and starts its download service.
 */
package com.tv.videoapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

public class NavigationTest extends AppHarness {

	/**
	 * Exactly card i is focused; -1 means no card.
	 */
	private void assertFocused(int i) {
		for (int c = 0; c < 4; c++) {
			assertEquals("ap-" + c, c == i, card(c).isItemFocused());
		}
	}

	/** Left/right/up/down over the cards, up to the message bar and back down, touch */
	@Test
	public void remoteAndTouch() {
		launchList();
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertFocused(1);
		// From card 1, right goes to 2, then 3, and a third right stays on 3.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertFocused(3);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertFocused(2);

		View bar = activity.getScreen().getView().findViewWithTag("message-1");
		// Up from the top row leaves the cards for the message bar tagged "message-1".
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertFocused(-1);
		assertTrue(bar.hasFocus());
		// Down from the bar goes to card 0, not back to card 2.
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertFocused(0);
		assertFalse(bar.hasFocus());

		// Moving between rows takes more than one idle, hence the wait.
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		waitUntil("down a row", () -> card(3).isItemFocused());
		assertFocused(3);
		key(KeyEvent.KEYCODE_DPAD_UP);
		waitUntil("up a row", () -> card(0).isItemFocused());
		assertFocused(0);

		card(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFocused(2);
		// The touch queued a download service start, read here before any idle delivers it.
		Intent download = shadowOf(app()).getNextStartedService();
		assertEquals("com.example.video3", download.getStringExtra("packName"));
		assertEquals(APK + "video3.apk", download.getStringExtra("downloadurl"));
	}
}
