/*
 * States a download record can hold, stored in DownloadEntry's status column.
 */
package com.bridelor.downloader.entities;

public enum DownloadStatus {
    downloading, paused, cancelled, completed, error
}
