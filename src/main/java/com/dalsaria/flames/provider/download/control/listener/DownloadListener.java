/*
 * Receives callbacks from the download library, as registered in DownloadController.init, and
 * splits them between two outlets. DownloadEvent posts on the EventBus cover start, completion and
 * updates. DownloadNotifier notices cover start, success and the error callbacks. Errors produce
 * notices only, and the connect and trace callbacks do nothing.
 */
package com.dalsaria.flames.provider.download.control.listener;

import com.dalsaria.flames.phrike.contract.PhrikeListener;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.phrike.entity.DownloadStatus;
import com.dalsaria.flames.provider.dal.util.LogUtils;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.provider.support.bus.EventBus;
import com.dalsaria.flames.ui.base.report.DownloadNoticeType;
import com.dalsaria.flames.ui.base.report.DownloadNotifier;

import java.io.IOException;

public class DownloadListener implements PhrikeListener {
    private static final String TAG = DownloadListener.class.getSimpleName();

    @Override
    public void onPhrikeStart(DownloadEntry entry) {
        if (entry != null) {
            EventBus.getInstance().post(new DownloadEvent(DownloadEvent.EVENT_TYPE_START, entry));

            // The start notice is shown only when progress is below 1.0: an entry at 0 gets one,
            // one at 2.5 gets only the bus event.
            if (entry.progress < 1.0)
                DownloadNotifier.getInstance().notifyApp(entry, "down start", "", DownloadNoticeType.DOWN_START);
        }
    }

    @Override
    public void onPhrikeConnect(DownloadEntry downloadEntry) {
        // do nothing
    }

    @Override
    public void onPhrikeComplete(DownloadEntry entry) {
        LogUtils.d(TAG, "onPhrikeComplete = " + entry.toString());
        // The complete event is posted only when TextUtil reports the file path non-empty;
        // otherwise the callback only logs.
        if (!TextUtil.isEmpty(entry.filePath)) {
            // APP数据下载完成
            EventBus.getInstance().post(new DownloadEvent(DownloadEvent.EVENT_TYPE_COMPLETE, entry));
        }
    }

    @Override
    public void onPhrikeError(DownloadEntry entry) {
        // Errors reach only the notifier, not the EventBus.
        DownloadNotifier.getInstance().notifyApp(entry, "onPhrikeError", "onPhrikeError", DownloadNoticeType.DOWN_ERROR);

    }

    @Override
    public void onPhrikeUpdate(DownloadEntry entry) {
        LogUtils.d(TAG, "onPhrikeUpdate = " + entry);

        if (entry != null) {
            EventBus.getInstance().post(new DownloadEvent(DownloadEvent.EVENT_TYPE_UPDATE, entry));

            // The success notice comes from this update callback when the status is completed, not
            // from onPhrikeComplete, which only posts the bus event.
            if (entry.status == DownloadStatus.completed)
                DownloadNotifier.getInstance().notifyApp(entry, "down succeed", "", DownloadNoticeType.DOWN_SUCCEED);
        }
    }

    @Override
    public void onPhrikeTrace(DownloadEntry downloadEntry, String message) {
    }

    @Override
    public void onPhrikeNoSpace(DownloadEntry entry) {
        DownloadNotifier.getInstance().notifyApp(entry, "down error no space", "down error no space", DownloadNoticeType.DOWN_ERROR);
    }

    @Override
    public void onPhrikeIOException(DownloadEntry entry, IOException e) {
        // The exception's message fills both text arguments.
        DownloadNotifier.getInstance().notifyApp(entry, e.getMessage(), e.getMessage(), DownloadNoticeType.DOWN_ERROR);
    }

    @Override
    public void onPhrikeException(DownloadEntry entry, Exception e) {
        DownloadNotifier.getInstance().notifyApp(entry, e.getMessage(), e.getMessage(), DownloadNoticeType.DOWN_ERROR);
    }
}
