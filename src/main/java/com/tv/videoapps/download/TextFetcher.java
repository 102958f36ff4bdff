/*
 * Fetches a URL body as UTF-8 text on a new thread per call. fetch only starts the thread, and
 * fetchText does the work. The callback therefore runs on that background thread. It receives the
 * whole text on success, or null when any step throws.
 */
package com.tv.videoapps.download;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class TextFetcher {

    public static void fetch(final String url, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchText(url, callback);
            }
        }).start();
    }

    private static void fetchText(String url, ResultCallback callback) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(false);
            // Only the connect step is limited to one second; no read timeout is set, so a stalled
            // body read blocks this thread.
            conn.setConnectTimeout(1000);
            InputStream in = conn.getInputStream();
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringWriter sw = new StringWriter();
            char[] ch = new char[1024];
            int len;
            while ((len = reader.read(ch)) > 0) {
                sw.write(ch, 0, len);
                // The 10 ms pause after each chunk of up to 1024 chars throttles reading.
                Thread.sleep(10);
            }
            String result = sw.getBuffer().toString();
            if (callback != null) {
                // An exception thrown by onResult here reaches the outer catch, so the callback is
                // then invoked a second time with null.
                callback.onResult(result);
            }
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }  catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (callback != null) {
                    callback.onResult(null);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }
}
