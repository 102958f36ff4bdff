/*
 * Grid that leaves every key event unhandled, returning false from dispatch, key down and key up,
 * so arrow keys do not move its own selection. FOCUS_AFTER_DESCENDANTS lets a child take focus
 * first; the grid takes it only when no child wants it.
 */
package com.tv.videoapps.screen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.GridView;

public class NGridView extends GridView {

	public NGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setDescendantFocusability(GridView.FOCUS_AFTER_DESCENDANTS);
	}

	public NGridView(Context context) {
		super(context);
		super.setDescendantFocusability(GridView.FOCUS_AFTER_DESCENDANTS);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keycode, KeyEvent event) {
		return false;
	}
}
