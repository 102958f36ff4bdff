/*
 * Maps remote-control key codes to handler methods. dispatchKey calls the matching method and
 * returns true for back, menu, the four d-pad arrows, and center or enter. Other keys return
 * false. If a handler throws, the exception is printed and dispatchKey returns false. Subclasses
 * supply the moves and use focusedView, set through setFocusedView, as the current card. Menu does
 * nothing by default.
 */
package com.tv.videoapps.screen;

import android.view.KeyEvent;
import android.view.View;

public abstract class KeyHandler {

	protected AppGridHost host;

	protected View focusedView;

	public KeyHandler(AppGridHost host) {
		super();
		this.host = host;
	}


	public boolean dispatchKey(int keycode) {
		try {			
			if (keycode == KeyEvent.KEYCODE_BACK) {
				onBack();
				return true;
			} else if (keycode == KeyEvent.KEYCODE_MENU) {
				onMenu();
				return true;
			} else if (keycode == KeyEvent.KEYCODE_DPAD_LEFT) {
				onLeft();
				return true;
			} else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				onRight();
				return true;
			} else if (keycode == KeyEvent.KEYCODE_DPAD_UP) {
				onUp();
				return true;
			} else if (keycode == KeyEvent.KEYCODE_DPAD_DOWN) {
				onDown();
				return true;
			} else if (keycode == KeyEvent.KEYCODE_DPAD_CENTER
					|| keycode == KeyEvent.KEYCODE_ENTER) {
				onSelect();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void onMenu() {
		
	}

	public View getFocusedView() {		
		return focusedView;
	}

	public void setFocusedView(View view) {		
		focusedView = view;
	}

	public AppGridHost getHost() {
		return host;
	}

	public abstract void onDown();

	public abstract void onUp();

	public abstract void onRight();

	public abstract void onLeft();

	public abstract void onSelect();

	public abstract void onBack();
}
