/*
 * Reports one download's lifecycle. DownloadThread calls start and connect for each attempt, trace
 * for log lines, the two exception methods from its error handlers, and no-space on space or
 * missing-file errors. DownloadTask calls complete.
 */
package com.dalsaria.flames.phrike.contract;

import com.dalsaria.flames.phrike.entity.DownloadEntry;

import java.io.IOException;

/** 下载过程的回调，除onPhrikeUpdate外都在下载线程上调用 */
public interface PhrikeListener {

    void onPhrikeStart(DownloadEntry entry);

    void onPhrikeConnect(DownloadEntry entry);

    void onPhrikeComplete(DownloadEntry entry);

    void onPhrikeError(DownloadEntry entry);

    void onPhrikeUpdate(DownloadEntry entry);

    void onPhrikeTrace(DownloadEntry entry, String message);

    void onPhrikeNoSpace(DownloadEntry entry);

    void onPhrikeIOException(DownloadEntry entry, IOException e);

    void onPhrikeException(DownloadEntry entry, Exception e);
}
