/*
 * Probes the external storage root with a hidden file.
 */
package com.tv.videoapps.util;

import android.os.Environment;

import java.io.File;

public class StorageUtils {
	/**
	 * 外部存储能否写入：试写一个文件
	 */
	public static boolean canUseExternalStorage() {
		try {
			File probe = new File(Environment.getExternalStorageDirectory(), ".probe");
			// Deleting first makes createNewFile return true only when it really creates the file;
			// any exception counts as not writable.
			probe.delete();
			boolean ok = probe.createNewFile();
			probe.delete();
			return ok;
		} catch (Exception e) {
			return false;
		}
	}
}
