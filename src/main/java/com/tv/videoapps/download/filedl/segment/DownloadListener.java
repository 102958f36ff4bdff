package com.tv.videoapps.download.filedl.segment;

import java.io.File;

public interface DownloadListener {

    /**
     * 下载过程中的进度监听
     *
     * @param bytesDownloaded
     */
    void onProgress(int bytesDownloaded);

    /**
     * 下载完成的监听
     *
     * @param downloadedFile
     */
    void onFinished(File downloadedFile);

    /**
     * 初始文件大小的回调
     *
     * @param totalSize
     */
    void onLengthKnown(int totalSize);
    
    /**
     * 下载失败
     */
    void onError();
}
