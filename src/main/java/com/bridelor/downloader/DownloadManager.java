package com.bridelor.downloader;

import android.content.Context;

import java.io.File;

import okhttp3.OkHttpClient;

public class DownloadManager {
    public static DownloadManager mInstance;
    /**
     * a shared client for the download threads; null lets each thread build its own
     */
    public OkHttpClient client;
    private final Context context;

    private DownloadManager(Context context) {
        this.context = context;
    }

    public static DownloadManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DownloadManager.class) {
                if (mInstance == null) {
                    mInstance = new DownloadManager(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * The entry's recorded file, else a new one named from the url in the download folder.
     */
    public File getDownloadFile(String url) {
        File file = DownloadConfig.getConfig().getDownloadFile(url, context);
        if (file == null) {
            String name = url.split("\\?")[0];
            file = new File(DownloadConfig.getConfig().getDownloadDir(context), name.substring(name.lastIndexOf('/') + 1));
        }
        return file;
    }
}
