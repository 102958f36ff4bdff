/*
 * Bridges one entry's DownloadThread to the Handler side. start records the entry in the shared
 * store and submits the thread to the executor. The thread's callbacks are then posted as Handler
 * messages that carry the entry. Pause and cancel only raise flags on the entry, which the
 * thread's write loop checks between reads.
 */
package com.dalsaria.flames.phrike.core;

import android.content.Context;
import android.os.Handler;

import com.dalsaria.flames.phrike.config.DownloadConfig;
import com.dalsaria.flames.phrike.contract.PhrikeListener;
import com.dalsaria.flames.phrike.entity.DownloadEntry;

import java.util.Map;
import java.util.concurrent.ExecutorService;

/** 一个下载项的任务：在executor上运行DownloadThread，把状态以消息发回DownloadService */
public class DownloadTask implements DownloadThread.TaskCallback {

    private final DownloadEntry entry;
    private final Handler handler;
    private final ExecutorService executor;
    private final Context context;
    private final Map<String, DownloadEntry> store;
    private PhrikeListener listener;

    public DownloadTask(DownloadEntry entry, Handler handler, ExecutorService executor, Context context,
                        Map<String, DownloadEntry> store) {
        this.entry = entry;
        this.handler = handler;
        this.executor = executor;
        this.context = context;
        this.store = store;
    }

    public void start() {
        store.put(entry.id, entry);
        // The listener is read once per start, so a listener set later reaches only the next
        // start.
        listener = EntryNotifier.getInstance().getListener();
        executor.execute(new DownloadThread(context, entry,
                DownloadConfig.getConfig().getDownloadFile(entry.id), this, listener));
    }

    public void pause() {
        entry.isPaused = true;
    }

    public void cancel() {
        entry.isCancelled = true;
    }

    public DownloadEntry getEntry() {
        return entry;
    }

    @Override
    public void onProgress(int currentLength) {
        if (entry.totalLength > 0) {
            // Progress is a percentage: 512 of 2048 bytes gives 25.0. While the total is unknown
            // (0 or -1), the previous value stays.
            entry.progress = currentLength * 100.0 / entry.totalLength;
        }
        // RateGate may drop this message, but the entry's fields are already updated, so the next
        // message sent carries the latest values.
        if (RateGate.getInstance().allow()) {
            handler.obtainMessage(2, entry).sendToTarget();
        }
    }

    @Override
    public void onComplete() {
        if (listener != null) {
            // The listener hears about completion on the download thread, before the Handler
            // message is posted.
            listener.onPhrikeComplete(entry);
        }
        handler.obtainMessage(4, entry).sendToTarget();
    }

    @Override
    public void onPause() {
        handler.obtainMessage(3, entry).sendToTarget();
    }

    @Override
    public void onCancel() {
        handler.obtainMessage(1, entry).sendToTarget();
    }
}
