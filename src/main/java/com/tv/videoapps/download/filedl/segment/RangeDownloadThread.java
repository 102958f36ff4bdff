/*
 * Downloads one byte range of the shared target file and writes it in place. The range follows
 * from the 1-based segment id, the common segment size and the bytes this segment already has. It
 * is requested with an HTTP Range header and written through a RandomAccessFile at its start
 * offset. Progress goes to the owning FileDownloader as deltas and as an absolute count, and to
 * the listener as deltas. Other threads control the loop through the volatile stopped and paused
 * flags; pause blocks on pauseLock until resumeDownload or stopDownload notifies.
 */
package com.tv.videoapps.download.filedl.segment;

import com.tv.videoapps.MainActivity;
import com.tv.videoapps.config.AppConfig;
import com.tv.videoapps.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class RangeDownloadThread extends Thread {

    private FileDownloader owner;

    private URL url;

    private File file;

    private int segmentSize;

    /**
     * Bytes of this segment already on disk, starting from the value persisted by the owner.
     */
    private int downloaded;

    private DownloadListener listener;

    /**
     * 1-based; the constructor always replaces the default.
     */
    private int segmentId = -1;

    private volatile boolean stopped = false;

    private volatile boolean paused = false;

    private final Object pauseLock = new Object();

    /**
     * @param url 下载链接
     * @param file 保存到本地的目标文件
     * @param segmentSize 每条线程下载的大小
     * @param downloaded 当前线程下载过的大小
     */
    public RangeDownloadThread(FileDownloader downloader, URL url, File file, int segmentSize, int downloaded, int
            segmentId, DownloadListener listener) {
        this.url = url;
        this.file = file;
        this.segmentSize = segmentSize;
        this.owner = downloader;
        this.segmentId = segmentId;
        this.downloaded = downloaded;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (downloaded < segmentSize) {// 未下载完成
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.setRequestMethod("GET");
                // With segmentSize 4, segmentId 3 and 1 byte done, startPos is 1 + 4 * 2 = 9 and
                // endPos is 4 * 3 - 1 = 11. Because the owner rounds the size up, the last range
                // can extend past the end of the file.
                int startPos = downloaded + (segmentSize * (segmentId - 1));// 开始位置
                int endPos = ((segmentSize * segmentId)) - 1;// 结束位置
                conn.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
                conn.setRequestProperty("Connection", "Keep-Alive");
                InputStream inStream = conn.getInputStream();
                byte[] buffer = new byte[1024 * 4];
                int offset = 0;
                RandomAccessFile threadfile = new RandomAccessFile(this.file, "rw");

                if (!AppConfig.externalStorageMounted || !AppConfig.externalStorageWritable) {
                    // 更改文件的读取模式：安装器可读，只有本应用可写
                    file.setReadable(true, false);
                }
                // Seeking to startPos makes writes land in this segment's slice of the
                // preallocated file.
                threadfile.seek(startPos);
                int count = 0;
                int totalCount = 0;
                // stopped is checked only before each read, so a stop takes effect after the read
                // in progress returns.
                while (!stopped && (offset = inStream.read(buffer)) != -1) {
                    threadfile.write(buffer, 0, offset);
                    downloaded = downloaded + offset;// 累加已下载进度
                    totalCount += offset;
                    // count is 0 on the first read, so progress is reported immediately and then
                    // every 20 reads, about 80 KB with 4 KB reads. It is also reported when the
                    // segment fills exactly.
                    if (count % 20 == 0 || downloaded == segmentSize) {
                        owner.addProgress(totalCount);
                        owner.saveSegmentProgress(segmentId, downloaded);// 保存线程下载进度
                        // The listener gets the delta since the last report, not a running total.
                        this.listener.onProgress(totalCount);
                        totalCount = 0;
                        count = 0;
                    }
                    count++;

                    // 检查线程锁标示
                    if (paused) {
                        synchronized (pauseLock) {
                            // Waiting in a loop re-checks the flag, so a spurious wakeup does not
                            // resume the download.
                            while (paused) {
                                pauseLock.wait();
                            }
                        }
                    }
                }
                // 强制更新进度
                owner.addProgress(totalCount);
                // Flushes the remaining delta, possibly 0, whether the loop ended at end of stream
                // or because of stop.
                owner.saveSegmentProgress(segmentId, downloaded);// 保存线程下载进度
                this.listener.onProgress(totalCount);

                try {
                    inStream.close();
                    threadfile.close();
                } catch (Exception e) {

                }
                // Marking stopped lets the owner's wait loop count this segment as done.
                stopped = true;
            } catch (IOException e) {
                e.printStackTrace();
                // An I/O failure stops the segment, notifies the listener and shows a message on
                // the UI thread.
                stopped = true;
                listener.onError();
                // 下载失败，提示空间不足
                MainActivity.getInstance().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ToastUtils.showToast(MainActivity.getInstance(), "\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u6e05\u7406\u540e\u518d\u8bd5");
					}
				});
            } catch (Exception e) {
                e.printStackTrace();
                stopped = true;
                listener.onError();
            }
        }
    }

    /**
     * 下载是否已经结束
     *
     * @return
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Clearing paused before the notify lets a waiting thread leave its wait loop and then see
     * stopped.
     */
    public void stopDownload() {
        // 当前是否为暂停状态，如果是，需要先唤醒线程，然后结束线程的下载
        if (paused) {
            paused = false;
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }
        stopped = true;
    }

    /**
     * 暂停下载
     */
    public void pause() {
        // Takes effect at the check after the next write; a thread blocked in read stays there
        // until data arrives.
        paused = true;
    }

    /**
     * 恢复下载
     */
    public void resumeDownload() {
        paused = false;
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    /**
     * 已经下载的内容大小
     *
     * @return
     */
    public long getDownloaded() {
        return downloaded;
    }
}
