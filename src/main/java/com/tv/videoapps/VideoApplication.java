/*
 * Process-wide setup that runs before any activity. It stores the application in a static field,
 * initializes the ad manager with the channel from ChannelUtils, then configures Flames with a
 * channel and app id before calling init.
 */
package com.tv.videoapps;

import android.app.Application;

import com.b.a.a.g;
import com.dalsaria.edeviceid.c_2;
import com.dalsaria.euthenia.manager.DalsariaAdManager;
import com.dalsaria.flames.Flames;
import com.dalsaria.msg.push.c.b_2;
import com.tv.videoapps.util.ChannelUtils;

public class VideoApplication extends Application {
	public static VideoApplication instance = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Runs before MainActivity asks the ad manager for splash and exit containers.
		DalsariaAdManager.init(this, "YOUR_AD_APP_KEY",
                "YOUR_AD_APP_SECRET", ChannelUtils.getChannel());
		b_2.a().a( this, false );
		Flames.getInstance().setContext(this).setChannel(c_2.a(this))
		.setAppId(g.a(this, "znds")).init();
	}
}
