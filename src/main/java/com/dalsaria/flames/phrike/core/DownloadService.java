/*
 * Background Service that carries out the download actions DownloadManager sends as Intents.
 * onStartCommand reads an action code and either a single entry or a list, and routes them to
 * dispatchAction or dispatchBatch. An entry then either starts a DownloadTask, up to the
 * configured task limit, or waits in a static queue. Running tasks are kept in a static map keyed
 * by entry id and report back through the Handler; messages that finish a task remove it and start
 * the next waiting entry. Status changes go to DownloadDb and are announced through EntryNotifier,
 * which also holds the entries loaded at creation.
 */
package com.dalsaria.flames.phrike.core;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dalsaria.flames.phrike.db.DownloadDb;
import com.dalsaria.flames.phrike.config.DownloadConfig;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.phrike.entity.DownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressLint("NewApi")
public class DownloadService extends Service {

    public static final String KEY_DOWNLOAD_ENTRY = "key_download_entry";

    public static final String KEY_ALL_ENTRY = "key_download_all_entry";

    public static final String KEY_DOWNLOAD_ACTION = "key_download_action";

    public static final int ADD = 1;

    public static final int PAUSE = 2;

    public static final int RESUME = 3;

    public static final int CANCEL = 4;

    public static final int PAUSE_ALL = 5;

    public static final int RECOVER_ALL = 6;

    public static final int ADD_ALL = 7;

    public static final int CANCEL_ALL = 8;

    public static final int DELETE = 9;

    /**
     * Static, so it outlives any single service instance; its size compared with
     * getMaxDownloadTasks decides whether an entry runs or waits.
     */
    private static HashMap<String, DownloadTask> taskMap = new HashMap<String, DownloadTask>();

    public static Context appContext;

    /**
     * Single-thread executor handed to each DownloadTask that executeEntry creates.
     */
    private ExecutorService executor;

    /**
     * FIFO queue of entries waiting for a free slot; contains and remove match entries through
     * DownloadEntry.equals.
     */
    private static LinkedBlockingQueue<DownloadEntry> waitingQueue = new LinkedBlockingQueue<DownloadEntry>();

    private EntryNotifier notifier;

    private DownloadDb database;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        DownloadConfig.context = appContext;
        executor = Executors.newSingleThreadExecutor();
        notifier = EntryNotifier.getInstance();
        database = DownloadDb.getInstance();
        // This runs in onCreate, which happens before any onStartCommand, so entries left active
        // by an earlier run are handled before any Intent is dispatched.
        recoverEntries();
    }

    /**
     * 恢复所有的下载
     */
    private void recoverEntries() {
        ArrayList<DownloadEntry> list = database.queryAll();
        if (list != null) {
            for (DownloadEntry entry : list) {
                if (entry.status == DownloadStatus.downloading || entry.status == DownloadStatus.connecting
                        || entry.status == DownloadStatus.waiting) {
                    if (DownloadConfig.getConfig().isRecoverDownloadWhenStart()) {
                        // Active entries are marked paused first; with recovery on, startEntry
                        // then runs or queues them, and with recovery off the paused status is
                        // only saved.
                        entry.status = DownloadStatus.paused;
                        startEntry(entry);
                    } else {
                        entry.status = DownloadStatus.paused;
                        database.update(entry);
                    }
                }
                // Every entry, active or not, is registered with the notifier, so startAllEntries
                // can later find it through getAllEntries.
                notifier.putEntry(entry.id, entry);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The single-entry dispatch runs for every Intent, and the list dispatch also runs when a
        // non-empty list is attached. Each switch ignores action codes it does not handle,
        // including -1 from a missing extra.
        if (intent != null) {
            int action = intent.getIntExtra(KEY_DOWNLOAD_ACTION, -1);
            DownloadEntry sentEntry =
                    (DownloadEntry) intent.getSerializableExtra(KEY_DOWNLOAD_ENTRY);
            dispatchAction(action, sentEntry);
        }

        if (intent != null) {
            List<DownloadEntry> entryList =
                    (List<DownloadEntry>) intent.getSerializableExtra(KEY_ALL_ENTRY);
            int action = intent.getIntExtra(KEY_DOWNLOAD_ACTION, -1);

            if (entryList != null && entryList.size() > 0) {
                dispatchBatch(action, entryList);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed and deliver a
        // null Intent, which both checks above skip.
        return START_STICKY;
    }

    /**
     * 分发集合任务
     */
    private void dispatchBatch(int action, List<DownloadEntry> list) {
        switch (action) {
            case ADD_ALL:
                enqueueEntries(list);
                break;
            case CANCEL_ALL:
                cancelEntries(list);
                break;
        }
    }

    /**
     * 根据下载的动作分发下载任务
     */
    private void dispatchAction(int action, DownloadEntry entry) {
        switch (action) {
            case ADD:
                startEntry(entry);
                break;
            case PAUSE:
                pauseEntry(entry);
                break;
            case RESUME:
                resumeEntry(entry);
                break;
            case CANCEL:
                cancelEntry(entry);
                break;
            case PAUSE_ALL:
                pauseAllEntries();
                break;
            case RECOVER_ALL:
                startAllEntries();
                break;
            case DELETE:
                deleteEntry(entry);
                break;
        }
    }

    /**
     * 添加多个下载
     */
    private void enqueueEntries(List<DownloadEntry> entryList) {
        if (entryList != null) {
            for (DownloadEntry entry : entryList) {
                startEntry(entry);
            }
        }
    }

    /**
     * 取消多个下载
     */
    private void cancelEntries(List<DownloadEntry> entryList) {
        if (entryList != null) {
            for (DownloadEntry entry : entryList) {
                cancelEntry(entry);
            }
        }
    }

    /**
     * 开始所有的下载
     */
    private void startAllEntries() {
        ArrayList<DownloadEntry> list = notifier.getAllEntries();
        if (list != null) {
            for (DownloadEntry entry : list) {
                startEntry(entry);
            }
        }
    }

    /**
     * 停止所有的下载
     */
    private void pauseAllEntries() {
        // Waiting entries are drained first and announced as paused; then every running task is
        // paused and the map is emptied, so a later start can create fresh tasks.
        while (waitingQueue.iterator().hasNext()) {
            DownloadEntry entry = waitingQueue.poll();
            entry.status = DownloadStatus.paused;
            notifier.notifyEntry(entry);
        }

        Iterator<Map.Entry<String, DownloadTask>> iter = taskMap.entrySet().iterator();
        Map.Entry<String, DownloadTask> nextEntry;
        while (iter.hasNext()) {
            nextEntry = iter.next();
            DownloadTask task = nextEntry.getValue();
            task.pause();
        }
        // The map is cleared after the loop, not during it, so it is never changed while being
        // iterated.
        taskMap.clear();
    }

    /**
     * 叫DownloadService开始下载
     */
    private void startEntry(DownloadEntry entry) {
        // A completed entry is only announced again; it is not restarted.
        if (entry.status == DownloadStatus.completed) {
            notifier.notifyEntry(entry);
        } else {
            // Below the task limit (1 by default) the entry starts at once. At the limit, it is
            // skipped if an equal entry is already running, queued if it is new, or only re-marked
            // waiting if it is already queued with another status.
            if (taskMap.size() < DownloadConfig.getConfig().getMaxDownloadTasks()) {
                Log.d("yl", getClass().getName() + "--------------开始进行一个下载: " + entry.packName + " " + entry.id);
                executeEntry(entry);
            } else {
                Iterator<DownloadTask> iter = taskMap.values().iterator();
                while (iter.hasNext()) {
                    DownloadEntry tempEntry = iter.next().getEntry();
                    if (tempEntry.equals(entry)) {
                        Log.d("yl", getClass().getName() + "--------------已经包含该信息了: " + entry.packName);
                        return;
                    }
                }
                if (!waitingQueue.contains(entry)) {
                    Log.d("yl", getClass().getName() + "--------------添加一个下载到等待队列中: " + entry.packName);
                    waitingQueue.offer(entry);
                    entry.status = DownloadStatus.waiting;
                    DownloadDb.getInstance().update(entry);
                    notifier.notifyEntry(entry);
                } else {
                    if (entry.status != DownloadStatus.waiting) {
                        entry.status = DownloadStatus.waiting;
                        DownloadDb.getInstance().update(entry);
                        notifier.notifyEntry(entry);
                    }
                }
            }
        }
    }

    private void resumeEntry(DownloadEntry entry) {
        startEntry(entry);
    }

    /**
     * 取消一个下载
     */
    private void cancelEntry(DownloadEntry entry) {
        // 删除任务
        deleteDownloadFile(entry.id);
        // 如果内存中正在下，取消下载的情况，停止它，更新状态。
        DownloadTask task = taskMap.get(entry.id);
        if (task != null) {
            task.cancel();
            if (task.getEntry() != null) {
                task.getEntry().status = DownloadStatus.cancelled;
            }
            // 如果是在等待区， 去掉等待区下载
        } else {
            // Only a queued copy equal to entry is removed; the file was already deleted above.
            waitingQueue.remove(entry);
        }
        // 重置状态
        entry.status = DownloadStatus.cancelled;
        entry.currentLength = 0;
        entry.totalLength = 0;

        // The lengths are zeroed before the notify and the save, so listeners and the stored entry
        // both show a cancelled entry with no progress.
        notifier.notifyEntry(entry);
        notifier.saveEntry(entry);
    }

    private void deleteEntry(DownloadEntry entry) {
        // Unlike cancelEntry, the entry is passed to removeEntry instead of being saved with a
        // cancelled status.
        DownloadTask task = taskMap.get(entry.id);
        if (task != null) {
            task.cancel();
        } else {
            waitingQueue.remove(entry);
        }
        deleteDownloadFile(entry.id);
        EntryNotifier.getInstance().removeEntry(entry.id);
    }

    /**
     * 暂停一个下载
     */
    private void pauseEntry(DownloadEntry entry) {
        // A running task is paused. Otherwise, a waiting entry leaves the queue and the status
        // becomes paused, except that a completed entry stays completed.
        DownloadTask task = taskMap.get(entry.id);
        // 先看下在内存中有没有
        if (task != null) {
            task.pause();
            // 如果没在内存中，那么移出等待区，改下数据库中的数据
        } else {
            waitingQueue.remove(entry);
            // 若果进来前已经下载完成，不能更改其状态
            if (entry.status == DownloadStatus.completed) {
                entry.status = DownloadStatus.completed;
                notifier.notifyEntry(entry);
            } else {
                entry.status = DownloadStatus.paused;
                DownloadDb.getInstance().update(entry);
                notifier.notifyEntry(entry);
            }
        }
    }

    /* 生成一个新的任务 */
    private synchronized void executeEntry(DownloadEntry entry) {
        // An id already in taskMap is ignored, so repeated ADD or RESUME actions for a running
        // entry create no extra task.
        DownloadTask task;
        // 添加之前检查该任务是否已存在
        if (taskMap != null && entry != null) {
            if (!taskMap.containsKey(entry.id)) {
                task = new DownloadTask(entry, handler, executor, appContext, notifier.getEntryStore());
                if (task != null) {
                    task.start();
                    taskMap.put(entry.id, task);
                }

            }
        }
    }

    /**
     * 删除本下载任务的文件
     */
    private void deleteDownloadFile(String id) {
        // The path comes from DownloadDb by id; an entry with no stored path has no file to
        // delete.
        File downloadFile = DownloadConfig.getConfig().getDownloadFile(id);
        if (downloadFile != null && downloadFile.exists()) {
            downloadFile.delete();
        }
    }

    // 处理下载任务发回的状态消息
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DownloadEntry entry = (DownloadEntry) msg.obj;
            // Codes 1 and 3 first cancel or pause the entry and then finish it, while codes 4 and
            // 6 only finish it; each finish frees a slot and starts the next waiting entry.
            switch (msg.what) {
                case 1:
                    cancelEntry(entry);
                    finishEntry(entry);
                    break;
                case 3:
                    pauseEntry(entry);
                    finishEntry(entry);
                    break;
                case 4:
                    finishEntry(entry);
                    break;
                case 6:
                    finishEntry(entry);
                    break;
                default:
            }
            // The entry is announced for every code except 2; for code 2 it is announced only
            // while its status is downloading.
            if (msg.what != 2 || entry.status == DownloadStatus.downloading) {
                notifier.notifyEntry(entry);
            }
        }
    };

    /**
     * 移除下载任务
     */
    private void finishEntry(DownloadEntry entry) {
        // The entry leaves both the map and the queue before the poll below, so it cannot be
        // picked as its own successor.
        DownloadTask task = taskMap.remove(entry.id);
        // 即使连接还在等待队列，其也要被移除
        waitingQueue.remove(entry);
        if (task != null) {
            task.cancel();
        }
        // 完成之后启动等待中的下载
        entry = waitingQueue.poll();
        if (entry != null) {
            startEntry(entry);
        }
    }

}
