/*
 * Turns cancel, pause and resume broadcasts into calls on a DownloadCommandListener. It reads the
 * download URL from the extra "key", the package from "pn" and, for resume, an int state. register
 * keeps at most one receiver per Context in a static map and unregister removes it, so the two
 * calls are paired per Context.
 */
package com.tv.videoapps.download.filedl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载管理命令监听器
 *
 */
public class DownloadCommandReceiver extends BroadcastReceiver {

	private static Map<Context, DownloadCommandReceiver> receivers = new HashMap<Context, DownloadCommandReceiver>();

	private DownloadCommandListener listener;

	public DownloadCommandReceiver(DownloadCommandListener listener){
		this.listener=listener;
	}

	public static void register(Context context, DownloadCommandListener listener) {
		// A second register for the same Context is ignored, and the first listener stays.
		if(!receivers.containsKey(context)) {
			DownloadCommandReceiver receiver = new DownloadCommandReceiver(listener);
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.dangbeimarket.downloadservice.cancel");
			filter.addAction("com.dangbeimarket.downloadservice.pause");
			filter.addAction("com.dangbeimarket.downloadservice.resume");
			// From API 33 the receiver is registered as not exported, so broadcasts from other
			// apps are not delivered to it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(receiver, filter);
			}
			receivers.put(context, receiver);
		}
	}

	public static void unregister(Context context) {
		DownloadCommandReceiver receiver = receivers.remove(context);
		if(receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String downloadUrl = intent.getStringExtra("key");
		String packName = intent.getStringExtra("pn");
		if(action.equals("com.dangbeimarket.downloadservice.cancel")){
			if(listener!=null)
				listener.cancelDownload(downloadUrl,packName);
		}else if(action.equals("com.dangbeimarket.downloadservice.pause")){
			if(listener!=null)
				listener.pauseDownload(downloadUrl);
		}else if(action.equals("com.dangbeimarket.downloadservice.resume")){
			// A missing state extra passes -1 to the listener.
			int state = intent.getIntExtra("state", -1);
			if(listener!=null)
				listener.updateDownloadState(downloadUrl,state);
		}
	}
}
