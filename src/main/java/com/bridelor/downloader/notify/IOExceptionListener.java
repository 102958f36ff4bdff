package com.bridelor.downloader.notify;

import com.bridelor.downloader.entities.DownloadEntry;

import java.io.File;

/**
 * receives the download thread's reports: progress logs, a file whose md5 failed, no space left
 */
public interface IOExceptionListener {
    void reportProgressLog(String time, DownloadEntry entry, String message, int status, String packName);

    void uplodaFile(String url, File file);

    void onNoMemory(DownloadEntry entry);
}
