/*
 * Contract through which the key handler and download updates reach an app grid screen.
 */
package com.tv.videoapps.screen;

import android.view.View;

public interface AppGridHost {
	View getView();
	KeyHandler getKeyHandler();
	void setTotal(String packname, int total);
	void setProgress(String app, int progress);
	void markFailed(String app);
}
