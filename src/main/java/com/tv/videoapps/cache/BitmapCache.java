/*
 * Returns decoded bitmaps by name from a class-wide map, falling back to decoding a file of that
 * name in AppConfig.cacheDir and then an asset of that name; every method locks the class.
 */
package com.tv.videoapps.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tv.videoapps.VideoApplication;
import com.tv.videoapps.config.AppConfig;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 图片缓存：内存，其次缓存目录中的同名文件，最后同名 asset
 */
public class BitmapCache {
	private static HashMap<String, Bitmap> bitmaps;

	public static synchronized void init() {
		if (bitmaps == null) {
			bitmaps = new HashMap<String, Bitmap>();
		}
	}

	public static synchronized Bitmap getBitmap(String name) {
		init();
		Bitmap bitmap = bitmaps.get(name);
		if (bitmap != null) {
			return bitmap;
		}
		if (AppConfig.cacheDir != null) {
			File file = new File(AppConfig.cacheDir, name);
			if (file.isFile()) {
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		}
		if (bitmap == null) {
			try {
				InputStream in = VideoApplication.instance.getAssets().open(name);
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
			}
		}
		// Only successful decodes are kept, so a missing name is searched on disk and in the
		// assets again on every call.
		if (bitmap != null) {
			bitmaps.put(name, bitmap);
		}
		return bitmap;
	}

	/**
	 * Removes only the memory entry, so the next getBitmap decodes again.
	 */
	public static synchronized void evict(String name) {
		init();
		bitmaps.remove(name);
	}
}
