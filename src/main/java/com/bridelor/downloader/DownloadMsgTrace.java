package com.bridelor.downloader;

/**
 * receives the download thread's trace messages
 */
public interface DownloadMsgTrace {
    void trace(String msg);
}
