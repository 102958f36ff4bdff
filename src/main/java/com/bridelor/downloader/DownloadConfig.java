/*
 * Holds download settings in a lazily created singleton and picks a writable download directory.
 * getDownloadDir tries candidate paths in order, accepting the first that isAllowWrite approves;
 * that check joins SDPermission.checkFsWritable with a free-space test from getSDFreeSize. The
 * chosen root is cached in the static SDCARD_ROOT, which getSdcardRoot and setSdcardRoot share.
 * getDownloadFile looks up a stored entry by URL through DBController. The static context must be
 * set before getDownloadFile is called with a null context.
 */
package com.bridelor.downloader;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.bridelor.downloader.db.DBController;
import com.bridelor.downloader.entities.DownloadEntry;

import java.io.File;
import java.io.IOException;

public class DownloadConfig {

    public static Context context;
    public static final String DOMAIN_URL = "app.market.example";
    /**
     * Volatile so the double-checked locking in getConfig publishes a fully constructed instance
     * to other threads.
     */
    private static volatile DownloadConfig mConfig;
    public final String folderName = "/dangbeimarket_download";
    private int max_download_tasks = 1;
    private int max_download_threads = 1;
    private int min_operate_interval = 1000;
    private boolean recoverDownloadWhenStart = true;

    /**
     * Empty means no root chosen yet; getDownloadDir fills it on first call and returns the cached
     * value afterwards until setSdcardRoot replaces it.
     */
    private static String SDCARD_ROOT = "";

    /**
     * for check SDCARD size
     */
    private final static int SDCARD_RESERVER = 200;

    private DownloadConfig() {
    }

    public static DownloadConfig getConfig() {
        if (mConfig == null) {
            synchronized (DownloadConfig.class) {
                // The second check under the lock stops two threads that both passed the first
                // check from each creating an instance.
                if (mConfig == null) {
                    mConfig = new DownloadConfig();
                }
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

    public File getDownloadFile(String url, Context context) {
        // A null argument falls back to the static context field.
        DBController mController = DBController.getInstance(context == null ? DownloadConfig.context
                : context);
        DownloadEntry mEntry = mController.queryByUrl(url);
        // Returns null when no entry matches or its path is empty; a returned File is not checked
        // to exist on disk.
        if (mEntry != null && !TextUtils.isEmpty(mEntry.filePath)) {
            return new File(mEntry.filePath);
        }
        return null;
    }

    /**
     * The download folder: the first writable one of the external downloads, the external
     * folderName and the app files, else the cache; remembered as the sdcard root.
     */
    public String getDownloadDir(Context context) {
        if (TextUtils.isEmpty(SDCARD_ROOT)) {
            String[] paths = {
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
                    Environment.getExternalStorageDirectory().getAbsolutePath() + folderName,
                    context.getFilesDir().getAbsolutePath()};
            // Used only when none of the candidates passes isAllowWrite.
            String root = context.getCacheDir().getAbsolutePath();
            for (String path : paths) {
                // Probing can create directories as a side effect, since checkFsWritable calls
                // mkdirs before the free-space test may still reject the path.
                if (isAllowWrite(path)) {
                    root = path;
                    break;
                }
            }
            setSdcardRoot(root);
        }
        return SDCARD_ROOT;
    }

    private boolean isAllowWrite(String path) {
        if (TextUtils.isEmpty(path))
            return false;
        if (SDPermission.checkFsWritable(path)) {
            // Needs strictly more than 200 MB free; since getSDFreeSize returns 0 when StatFs
            // fails, an unreadable path is rejected.
            if (getSDFreeSize(path) > SDCARD_RESERVER)
                return true;
        }

        return false;
    }

    public static void comm(String path) {
        File file = new File(path);
        // Readable and executable by everyone, but writable only by the owner because ownerOnly is
        // true.
        file.setReadable(true, false);
        file.setExecutable(true, false);
        file.setWritable(true, true);
    }

    public static String getSdcardRoot() {
        return SDCARD_ROOT;
    }

    public static void setSdcardRoot(String SDCARD_ROOT) {
        DownloadConfig.SDCARD_ROOT = SDCARD_ROOT;
    }

    /**
     * free space at the path in MB, 0 on failure
     */
    public static long getSDFreeSize(String path) {
        StatFs sf;
        try {
            sf = new StatFs(path);
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            // The multiplication is in long before dividing, e.g. 102400 blocks of 4096 bytes give
            // 419430400 bytes, which is 400 MB.
            return availCount * blockSize / 1024 / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static long[] getCacheSpace(String path) {
        long blockCount = 0;
        long blockSize = 0;
        // Returned as {0, 0} if StatFs throws; otherwise index 0 holds total bytes and index 1
        // available bytes.
        long res[] = {blockCount, blockSize};
        try {
            File checkFile = new File(path);
            StatFs statfs = new StatFs(checkFile.getPath());
            blockSize = statfs.getBlockSize();
            blockCount = statfs.getBlockCount();
            long availableBlocks = statfs.getAvailableBlocks();
            res[0] = blockCount * blockSize;
            res[1] = availableBlocks * blockSize;
        } catch (Exception e) {

        }

        return res;
    }
}
