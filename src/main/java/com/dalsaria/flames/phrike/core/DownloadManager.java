/*
 * Client-side facade that turns download requests into Intents for DownloadService, each carrying
 * an entry or a list plus an action code. register must run first: it stores the Context, starts
 * the service, and hooks a DataWatcher and the listener into EntryNotifier; until then most
 * methods throw PhrikeException through checkRegister. Most user operations go through a shared
 * throttle that drops calls arriving within the configured minimum interval. Queries read
 * DownloadDb directly and reset completed entries whose file is missing or the wrong size.
 * getDownloadFile picks a writable folder and a hashed file name for a new download.
 */
package com.dalsaria.flames.phrike.core;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.dalsaria.flames.phrike.db.DownloadDb;
import com.dalsaria.flames.phrike.exception.PhrikeException;
import com.dalsaria.flames.phrike.util.FileNameHasher;
import com.dalsaria.flames.phrike.util.StorageChecker;
import com.dalsaria.flames.phrike.config.DownloadConfig;
import com.dalsaria.flames.phrike.contract.PhrikeListener;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.phrike.entity.DownloadStatus;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class DownloadManager {

    /**
     * Created lazily by getInstance; because that method is synchronized, two threads cannot each
     * create their own instance.
     */
    public static DownloadManager mInstance;

    private Context context;

    private String downloadFolderPath;

    private DataWatcher dataWatcher;

    /**
     * Time in ms of the last accepted throttled call. One value is shared by all throttled
     * operations, so a pause sent within the interval after an accepted add is dropped as well.
     */
    private long mLastOperatedTime = 0;

    /**
     * Free space in MB that a candidate folder must exceed to pass isAllowWrite.
     */
    private static final int SDCARD_RESERVER = 200;

    private DownloadManager() {
    }

    //保证单例
    public static synchronized DownloadManager getInstance() {
        if (mInstance == null) {
            mInstance = new DownloadManager();
        }
        return mInstance;
    }

    /**
     * 添加多个下载项，list中所有的项目都会下载
     */
    public void addall(List<DownloadEntry> list) {
        // The list is cast to Serializable for the Intent extra, so it must be a serializable List
        // such as ArrayList, or the cast throws ClassCastException.
        if (checkIfExecutable()) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra(DownloadService.KEY_ALL_ENTRY, (Serializable) list);
            intent.putExtra(DownloadService.KEY_DOWNLOAD_ACTION, DownloadService.ADD_ALL);
            context.startService(intent);
        }
    }

    /**
     * 取消多个下载项，list中所有包含的下载都会被取消，没有被包含的下载不受影响
     */
    public void cancelAll(List<DownloadEntry> list) {
        if (checkIfExecutable()) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra(DownloadService.KEY_ALL_ENTRY, (Serializable)list);
            intent.putExtra(DownloadService.KEY_DOWNLOAD_ACTION, DownloadService.CANCEL_ALL);
            context.startService(intent);
        }
    }

    /**
     * 添加项目
     */
    public void add(DownloadEntry entry) {
        if (checkIfExecutable()) {
            // checkRegister runs after the throttle, so a call made before registration still uses
            // up the interval before it throws.
            checkRegister();

            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra(DownloadService.KEY_DOWNLOAD_ENTRY, entry);
            intent.putExtra(DownloadService.KEY_DOWNLOAD_ACTION, DownloadService.ADD);
            context.startService(intent);
        }
    }

    /**
     * 需要限制最小下载时间，防止频繁的下载请求导致无法操作
     */
    private boolean checkIfExecutable() {
        // The comparison is strictly greater, and the time is recorded only when a call is
        // accepted, so rejected calls do not extend the wait. After a call accepted at 1000 ms, a
        // call at 1300 is dropped (300 ≤ 400) and one at 1500 is accepted.
        long currentTime = System.currentTimeMillis();
        if(currentTime - mLastOperatedTime > DownloadConfig.getConfig().getMinOperateInterval()) {
            mLastOperatedTime = currentTime;

            return true;
        }
        return false;
    }

    /**
     * 核查是不是含有注册
     */
    private void checkRegister() {
        // A null context means register has not run, or unRegister has cleared it.
        if (this.context == null) {
            throw new PhrikeException("you must register first in application");
        }
    }

    /**
     * 在下载表中删除该项
     */
    public void delete(String id) {
        // The lookup goes through queryDownloadEntry, so a completed entry with a bad file is
        // reset before it is deleted; an unknown id does nothing.
        DownloadEntry entry = queryDownloadEntry(id);
        if (entry != null) {
            delete(entry);
        }
    }

    /**
     * 删除
     */
    public void delete(@NonNull DownloadEntry entry) {
        // Deletion skips the throttle, so it is sent even right after another operation.
        checkRegister();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.KEY_DOWNLOAD_ENTRY, entry);
        intent.putExtra(DownloadService.KEY_DOWNLOAD_ACTION, DownloadService.DELETE);
        context.startService(intent);
    }

    public void pause(String id) {
        // An unknown id is ignored; the throttle is applied inside pause(entry).
        DownloadEntry entry = queryDownloadEntry(id);


        if(entry != null) {
            pause(entry);
        }
    }

    public void pause(DownloadEntry entry) {
        if(checkIfExecutable()) {
            checkRegister();
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra(DownloadService.KEY_DOWNLOAD_ENTRY, entry);
            intent.putExtra(DownloadService.KEY_DOWNLOAD_ACTION, DownloadService.PAUSE);
            context.startService(intent);
        }
    }

    public void resume(DownloadEntry entry) {
        if(checkIfExecutable()) {
            checkRegister();
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra(DownloadService.KEY_DOWNLOAD_ENTRY, entry);
            intent.putExtra(DownloadService.KEY_DOWNLOAD_ACTION, DownloadService.RESUME);
            context.startService(intent);
        }
    }

    public void cancel(DownloadEntry entry) {
        if(checkIfExecutable()) {
            checkRegister();
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra(DownloadService.KEY_DOWNLOAD_ENTRY, entry);
            intent.putExtra(DownloadService.KEY_DOWNLOAD_ACTION, DownloadService.CANCEL);
            context.startService(intent);
        }
    }

    /**
     * 暂停所有的下载项
     */
    public void pauseAll() {
        if (checkIfExecutable()) {
            checkRegister();
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra(DownloadService.KEY_DOWNLOAD_ACTION, DownloadService.PAUSE_ALL);
            context.startService(intent);
        }
    }

    /**
     * 重新开始所有暂停的任务
     */
    public void recoverAll() {
        if (checkIfExecutable()) {
            checkRegister();
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra(DownloadService.KEY_DOWNLOAD_ACTION, DownloadService.RECOVER_ALL);
            context.startService(intent);
        }
    }

    /**
     * 清空所有的下载项目
     *
     * @return true代表删除了所有的下载
     */
    public boolean clearAllSyc() {
        // Each entry is reset and saved straight to DownloadDb, and no Intent goes to the service,
        // so this call does not touch the service's running tasks or its queue. It returns true in
        // every case, even when queryAll finds nothing.
        List<DownloadEntry> entries = queryAll();
        if (entries != null) {
            for (DownloadEntry entry : entries) {
                entry.reset();
                DownloadDb.getInstance().save(entry);
            }
        }
        return true;
    }

    /**
     * 绑定Context，用于初始化，并注册事件监听器
     */
    public void register(final PhrikeListener listener, Context context) {
        // Only the first registration takes effect; a second call while registered prints a
        // PhrikeException stack trace and keeps the old context and listener.
        if (this.context == null) {
            this.context = context;
            DownloadConfig.context = context.getApplicationContext();
            // Starting the service with no action triggers onCreate, which recovers unfinished
            // entries; the resulting -1 action is then ignored by both of the service's
            // dispatchers.
            this.context.startService(new Intent(this.context, DownloadService.class));

            // The watcher forwards each EntryNotifier update to the listener and does nothing when
            // the listener is null.
            dataWatcher = new DataWatcher() {
                @Override
                public void onUpdate(DownloadEntry entry) {
                    if(listener != null) {
                        listener.onPhrikeUpdate(entry);
                    }
                }
            };
            EntryNotifier.getInstance().addObserver(dataWatcher);
            EntryNotifier.getInstance().setListener(listener);
        } else {
            try {
                throw new PhrikeException("you have already registered before");
            } catch (PhrikeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解绑监听和Context
     */
    public void unRegister() {
        // Clearing context makes later calls fail checkRegister until register runs again; if
        // register never ran, dataWatcher is null and nothing changes.
        if (dataWatcher != null) {
            EntryNotifier.getInstance().deleteObserver(dataWatcher);
            EntryNotifier.getInstance().setListener(null);

            this.dataWatcher = null;
            this.context = null;
        }
    }

    /**
     * 查询某个下载的状态
     *
     * @param id 下载的Id
     * @return 下载对象
     */
    public DownloadEntry queryDownloadEntry(String id) {
        checkRegister();
        DownloadEntry entry = DownloadDb.getInstance().findById(id);
        checkDownloadEntryStatus(entry);
        return entry;
    }

    /** 再次核查状态，已完成但本地文件缺失或不完整时重置该项 */
    private void checkDownloadEntryStatus(DownloadEntry entry) {
        if (entry != null) {
            switch (entry.status) {
                case completed:
                    File realFile = new File(entry.filePath);
                    if (!realFile.exists() || realFile.length() != entry.totalLength) {
                        // The file to delete is looked up again by id through the path stored in
                        // DownloadDb, not taken from realFile.
                        File file = DownloadConfig.getConfig().getDownloadFile(entry.id);
                        if (file.exists()) {
                            file.delete();
                        }
                        // Setting the entry to idle with an empty path and zero length lets a
                        // later add start from scratch; update writes this, so later queries
                        // return the reset entry.
                        entry.tryTimes = 0;
                        entry.filePath = "";
                        entry.currentLength = 0;
                        entry.status = DownloadStatus.idle;
                        DownloadDb.getInstance().update(entry);
                    }
                    break;
            }
        }
    }

    /**
     * 查询数据库
     *
     * @Deprecated 当前以id为唯一标识，弃用该api
     * 查询下载的信息
     * @param url 查询的url
     * @return 下载对象
     */
    @Deprecated
    public DownloadEntry queryDownloadEntryByUrl(String url) {
        checkRegister();
        return DownloadDb.getInstance().findByUrl(url);
    }

    /**
     * 查询所有的信息
     *
     * @return 下载对象的链表
     */
    public List<DownloadEntry> queryAll() {
        checkRegister();

        // Because each entry is checked, a plain queryAll can write database updates for completed
        // entries whose file is gone.
        List<DownloadEntry> entryList = DownloadDb.getInstance().queryAll();

        for (DownloadEntry entry : entryList) {
            checkDownloadEntryStatus(entry);
        }
        return entryList;
    }

    /**
     * 获得下载的本地地址
     */
    public String getDownloadFolderPath() {
        checkRegister();
        return downloadFolderPath;
    }

    /**
     * 设置下载的本地地址
     */
    public void setDownloadFolderPath(String downloadFolderPath) {
        checkRegister();
        this.downloadFolderPath = downloadFolderPath;
    }


    /**
     * 获取对应文件名的file句柄
     */
    public File getDownloadFile(String id, String url) {
        checkRegister();
        // An id that already has a stored path reuses that File as it is; only an id with no
        // stored path reaches the folder search and file creation below.
        File file = DownloadConfig.getConfig().getDownloadFile(id);
        if (file == null) {
            String downloadFolder = getDownloadFolder();
            Log.d("test", "downloadManager:------------------" + downloadFolder);
            if (!TextUtils.isEmpty(downloadFolder)) {
                // When the folder differs from the one last recorded in DownloadConfig, it is
                // created, opened to other readers and recorded, so later calls with the same
                // folder skip this step.
                if (!downloadFolder.equals(DownloadConfig.getSdcardRoot())) {
                    File f = new File(downloadFolder);
                    if (!f.exists())
                        f.mkdirs();

                    DownloadConfig.comm(downloadFolder);

                    DownloadConfig.setSdcardRoot(downloadFolder);
                }

                // The name is a base-36 hash of the whole URL followed by its last path segment,
                // so two URLs that share a final segment still get different names.
                String fileName = FileNameHasher.toCacheFileName(url);
                file = new File(downloadFolder, fileName);

                // A failure to create the file is printed, and the File is returned anyway.
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    DownloadConfig.comm(file.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /** 获得可读取的文件夹路径 */
    private String getDownloadFolder() {
        checkRegister();
        // With storage mounted, the candidates are tried in order: the public Downloads folder,
        // the storage root plus folderName, the app's external Downloads files folder and its
        // external cache. Otherwise the download cache directory and the app cache are tried. Each
        // candidate must pass isAllowWrite. The folderName candidate has no trailing slash, which
        // new File(folder, name) in getDownloadFile treats the same way.
        String stage = Environment.getExternalStorageState();
        if (!TextUtils.isEmpty(stage) && stage.equals(Environment.MEDIA_MOUNTED)) {
            File downloadDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir != null) {
                String downloadDirPath = downloadDir.getAbsolutePath();
                if (isAllowWrite(downloadDirPath)) {
                    return downloadDirPath + "/";
                }
            }
            File externalStorageDir = Environment.getExternalStorageDirectory();

            if (externalStorageDir != null) {
                String externalDownloadDirPath =
                        externalStorageDir.getAbsolutePath() + DownloadConfig.getConfig().folderName;
                if (isAllowWrite(externalDownloadDirPath)) {
                    return externalDownloadDirPath;
                }
            }
            if (this.context != null) {
                File externalFilesDir =
                        this.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

                if (externalFilesDir != null) {
                    String externalFileDirPath = externalFilesDir.getAbsolutePath();
                    if (isAllowWrite(externalFileDirPath)) {
                        return externalFileDirPath + "/";
                    }
                }
                File externalCacheDir = context.getExternalCacheDir();
                if (externalCacheDir != null) {
                    String externalCacheDirPath = externalCacheDir.getAbsolutePath();
                    if (isAllowWrite(externalCacheDirPath)) {
                        return externalCacheDirPath + "/";
                    }
                }
            }
        } else {
            if (Environment.getDownloadCacheDirectory() != null) {
                String downloadCacheDirPath = Environment.getDownloadCacheDirectory().getAbsolutePath();
                if (isAllowWrite(downloadCacheDirPath)) {
                    return downloadCacheDirPath + "/";
                }
            }
            File cacheDir = this.context.getCacheDir();
            if (cacheDir != null) {
                String cacheDirPath = cacheDir.getAbsolutePath();
                if (isAllowWrite(cacheDirPath)) {
                    return cacheDirPath + "/";
                }
            }
        }
        // Reached when no candidate passes; the app's internal cache is then returned without the
        // writability or free-space check.
        return this.context.getCacheDir().toString() + "/";
    }

    /**
     * Each check writes and deletes a probe file through StorageChecker, which also creates the
     * folder if it is missing.
     */
    private boolean isAllowWrite(String path) {
        checkRegister();
        if (!TextUtils.isEmpty(path)) {
            if (StorageChecker.checkWritable(path)) {
                long availableSize = DownloadConfig.getSDFreeSize(path);
                // The free space must be strictly above 200 MB; a folder with exactly 200 MB free
                // is rejected.
                if (availableSize > SDCARD_RESERVER) {
                    return true;
                }
            }
        }
        return false;
    }
}
