/*
 * Lets focus code mark a view focused or unfocused for drawing.
 */
package com.tv.videoapps.screen;

public interface Focusable {
	void setFocused(boolean focus);
}
