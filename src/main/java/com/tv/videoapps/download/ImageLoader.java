/*
 * Downloads images on a fixed pool of three worker threads into the app cache directory, then asks
 * the requesting view to redraw. load wraps a URL and view into an ImageDownloadTask. The task
 * names the cache file after the URL's last path segment and streams the body into a ".temp" file.
 * It then renames that file onto the final name. The view is held only through a WeakReference, so
 * a queued task does not keep it reachable.
 */
package com.tv.videoapps.download;

import android.view.View;

import com.tv.videoapps.cache.BitmapCache;
import com.tv.videoapps.config.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageLoader {

    private BlockingQueue<Runnable> taskQueue;

    private ThreadPoolExecutor executor;

    private static ImageLoader instance;

    private ImageLoader() {
        taskQueue = new ArrayBlockingQueue<Runnable>(64);
        // Core and maximum size are both 3, so the pool never grows beyond three threads. The
        // queue holds 64 tasks; with DiscardOldestPolicy, a submit onto a full queue drops the
        // oldest waiting task and retries, so under load the newest requests win.
        executor = new ThreadPoolExecutor(3, 3, 120000L, TimeUnit.MILLISECONDS, taskQueue,
                new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    /**
     * 加载图片
     *
     * @param url
     * @param view
     */
    public void load(String url, View view) {
        try {
            // Any exception from execute is only logged, and the caller gets no signal that the
            // image will not load.
            executor.execute(new ImageDownloadTask(url, view));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ImageLoader getInstance() {
        // The instance is created on the first call and reused afterward.
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * 图片下载任务核心类
     *
     */
    private final class ImageDownloadTask implements Runnable {

        private String url;

        private WeakReference<View> viewRef;

        public ImageDownloadTask(final String url, final View view) {
            this.url = url;

            viewRef = new WeakReference<View>(view);
        }

        @Override
        public void run() {
            String cacheName = url.substring(url.lastIndexOf('/') + 1);
            try {
            	View view = null;
            	if (viewRef != null) {
            	    view = viewRef.get();
            	}
                // The network is skipped only when the view is still alive and BitmapCache already
                // returns something for the name; otherwise the file is fetched.
                if (view == null || BitmapCache.getBitmap(cacheName) == null) {
                    // openStream returns null on failure; the first read then throws, and the
                    // outer catch only logs it.
                    InputStream data = UrlStreams.openStream(url);
                    // Writing to a side file and renaming afterward keeps the final name from ever
                    // pointing at a partly written image.
                    File tmp = new File(AppConfig.cacheDir, cacheName + ".temp");
                    if (!tmp.exists()) {
                        tmp.createNewFile();
                    }

                    FileOutputStream tmpOutput = new FileOutputStream(tmp);

                    int bytesRead;
                    byte[] buffer = new byte[1024];
                    try {
                        while((bytesRead = data.read(buffer)) > 0){
                            tmpOutput.write(buffer, 0, bytesRead);
                            // The 10 ms pause per read of at most 1024 bytes limits throughput to
                            // roughly 100 KB per second.
                            Thread.sleep(10);
                        }

                        tmpOutput.flush();
                    } finally {
                        try {
                            tmpOutput.close();
                        } catch (Exception e) {

                        }
                        if (data != null) {
                            data.close();
                        }
                    }
                    File cachedFile = new File(AppConfig.cacheDir, cacheName);
                    // Any older copy is deleted first so the rename has a free target name.
                    if (cachedFile.exists()) {
                        cachedFile.delete();
                    }
                    tmp.renameTo(cachedFile);
                    Thread.sleep(10);
                    System.out.println("down:" + cacheName);
                    if (view != null) {
                        BitmapCache.getBitmap(cacheName);
                        BitmapCache.evict(cacheName);

                        // postInvalidate may be called from this worker thread; the redraw itself
                        // runs on the view's UI thread.
                        view.postInvalidate();
                    }
                } else {
                    view.postInvalidate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    public static class UrlStreams {

        /**
         * No timeouts are set, and any failure yields null instead of an exception, so callers
         * must handle a null stream.
         */
        public static InputStream openStream(String url) {
            InputStream stream = null;
            HttpURLConnection connection = null;
            try {
                URL u = new URL(url);
                connection = (HttpURLConnection) u.openConnection();
                stream = connection.getInputStream();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return stream;
        }
    }

}
