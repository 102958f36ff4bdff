/*
 * Returns whatever g.a gives for the application instance and a fixed string.
 */
package com.tv.videoapps.util;

import com.b.a.a.g;
import com.tv.videoapps.VideoApplication;

public class ChannelUtils {
	public static String getChannel() {
		return g.a(VideoApplication.instance, "znds");
	}
}
