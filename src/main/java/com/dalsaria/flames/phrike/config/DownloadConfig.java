/*
 * Holds download settings behind a lazily created shared instance, plus static helpers for file
 * permissions and free-space queries. The instance getters return fixed defaults: one task, one
 * thread, a 400 ms minimum gap between operations, and recovery of unfinished downloads on start.
 * getDownloadFile looks up an entry's stored path through DownloadDb. The static SDCARD_ROOT and
 * context fields are shared state that DownloadManager and DownloadService write and read back.
 */
package com.dalsaria.flames.phrike.config;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;

import com.dalsaria.flames.phrike.db.DownloadDb;
import com.dalsaria.flames.phrike.entity.DownloadEntry;

import java.io.File;

public class DownloadConfig {
    /**
     * DownloadManager appends this to the external storage root when it searches for a folder, so
     * the leading slash is what joins the two paths.
     */
    public final String folderName = "/sampleapp_download";  //文件下载目录名字

    public static final String DOMAIN_URL = "download.example";

    private int max_download_tasks = 1;

    private int max_download_threads = 1;

    /**
     * Milliseconds. DownloadManager drops a throttled request unless strictly more than this has
     * passed since the last accepted one; with 400, a call at 1000 ms after one accepted at 700 ms
     * (gap 300) is ignored.
     */
    private int min_operate_interval = 400;

    /**
     * DownloadService reads this when it is created: if true, entries left downloading, connecting
     * or waiting are started again; if false they are only marked paused in the database.
     */
    private boolean recoverDownloadWhenStart = true;

    private static DownloadConfig mConfig;

    /**
     * Last folder that DownloadManager prepared; comparing against it lets getDownloadFile skip
     * mkdirs and permission changes while the folder stays the same.
     */
    private static String SDCARD_ROOT = "";

    /**
     * Set to the application context by DownloadManager.register and DownloadService.onCreate.
     */
    public static Context context;

    private DownloadConfig() {
    }

    /** 获得Phrike的配置 */
    public static DownloadConfig getConfig() {
        if (mConfig == null) {
            synchronized (DownloadConfig.class) {
                mConfig = new DownloadConfig();
            }
        }
        return mConfig;
    }

    public int getMaxDownloadTasks() {
        return max_download_tasks;
    }

    public int getMaxDownloadThreads() {
        return max_download_threads;
    }

    public int getMinOperateInterval() {
        return min_operate_interval;
    }

    public boolean isRecoverDownloadWhenStart() {
        return recoverDownloadWhenStart;
    }

    /** 获得下载后的本地文件对象 */
    public File getDownloadFile(String id) {
        // Returns null when the id has no row or the row's path is empty, so callers must check
        // the result; a non-null File may still point to a file that is gone.
        DownloadEntry entry = DownloadDb.getInstance().findById(id);
        if (entry != null && !TextUtils.isEmpty(entry.filePath)) {
            return new File(entry.filePath);
        }
        return null;
    }

    //加入权限：所有人可读（目录可进入），只有自己可写
    public static void comm(String path){
        File file = new File(path);
        // The boolean results are ignored, so a path that does not exist or cannot be changed is
        // left as it is, with no error.
        file.setReadable(true, false);
        file.setWritable(true);
        if (file.isDirectory()) {
            file.setExecutable(true, false);
        }
    }

    public static String getSdcardRoot() {
        return SDCARD_ROOT;
    }

    public static void setSdcardRoot(String sdcardRoot) {
        SDCARD_ROOT = sdcardRoot;
    }

    /** 获取可用空间，单位MB */
    public static long getSDFreeSize(String path) {
        long ret = 0;

        try {
            StatFs stat = new StatFs(path);
            //获取单个数据块的大小(Byte)
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Available blocks times block size gives bytes, then dividing by 1024 twice gives MB;
            // for example 51200 blocks of 4096 bytes are 209715200 bytes, or 200 MB. Any
            // exception, such as a bad path, yields 0.
            ret = availableBlocks * blockSize / 1024L / 1024L;
        } catch (Exception e) {
            e.printStackTrace();
            ret = 0;
        }

        return ret;
    }

    public static long[] getCacheSpace(String path) {
        // Index 0 is total bytes and index 1 is available bytes; unlike getSDFreeSize the values
        // stay in bytes, and on any exception both stay 0.
        long[] space = new long[]{0, 0};
        try {
            File cache = new File(path);
            StatFs stat = new StatFs(cache.getPath());
            long blockSize = stat.getBlockSize();
            long blockCount = stat.getBlockCount();
            long availableBlocks = stat.getAvailableBlocks();
            space[0] = blockCount * blockSize;
            space[1] = availableBlocks * blockSize;
        } catch (Exception e) {

        }
        return space;
    }
}
