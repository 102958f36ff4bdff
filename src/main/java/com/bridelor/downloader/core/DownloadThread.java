/*
 * Downloads one DownloadEntry to a local file, resuming from entry.currentLength with an HTTP
 * Range request and checking the result by file length and, when entry.md5v is set, by MD5. run()
 * calls download() repeatedly until isInterrupt is set or entry.trytimes reaches tryTimes, and
 * each attempt picks a URL by its try number. download() copies the body through a memory-mapped
 * channel, falls back to RandomAccessFile writes, then either completes, retries (bumping trytimes
 * or restarting through resetDownload) or gives up with pauseDownloadInAccident. The entry is the
 * shared state: the copy loops re-check its isPaused and isCannceled flags after every chunk, and
 * refreshData in the finally block saves it through DBController or deletes it with its file.
 * Results go to the DownloadListener, and logs go to IOExceptionListener and DownloadMsgTrace.
 */
package com.bridelor.downloader.core;

import android.content.Context;
import android.text.TextUtils;

import com.bridelor.downloader.DownloadConfig;
import com.bridelor.downloader.DownloadManager;
import com.bridelor.downloader.DownloadMsgTrace;
import com.bridelor.downloader.db.DBController;
import com.bridelor.downloader.entities.DownloadEntry;
import com.bridelor.downloader.entities.DownloadStatus;
import com.bridelor.downloader.notify.IOExceptionListenManager;
import com.bridelor.downloader.notify.IOExceptionListener;
import com.bridelor.downloader.utilities.UrlUtils;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

public class DownloadThread implements Runnable {
    private DownloadEntry entry;
    private File destFile;
    private IOExceptionListener reportListener;
    /**
     * Set true only when a final outcome (paused, cancelled, completed) is reached, which ends the
     * loop in run(); the retry branches leave it false.
     */
    private boolean isInterrupt = false;
    private final DownloadListener listener;
    private Context context;
    private FileChannel channel;
    private int startPos;
    /**
     * Attempt numbers 0, 1 and 2 line up with the three URL cases in download(), so the default
     * case is reached only if trytimes arrives above 2.
     */
    private int tryTimes = 3;
    OkHttpClient mClient;
    Request.Builder requestBuilder;
    Request request;
    Response response;
    private DownloadMsgTrace mDownloadMsgTrace;
    /**
     * Taken once per instance and passed with every progress log, so all reports from one download
     * share the same value.
     */
    private String longTime;

    public DownloadThread(Context context, DownloadEntry entry, File destFile, DownloadListener listener, DownloadMsgTrace downloadMsgTrace) {
        this.context = context;
        this.destFile = destFile;
        this.entry = entry;
        this.listener = listener;
        mDownloadMsgTrace = downloadMsgTrace;
        longTime = System.currentTimeMillis() + "";
    }

    @Override
    public void run() {
        // The listener may be null, which is why reportLog and the other calls check it first.
        reportListener = IOExceptionListenManager.getInstance().getListenr();
        if (reportListener != null)
            reportLog(reportListener, "download start " + entry.packName, 3, entry.packName);
        // Without the file, saved progress cannot be resumed, so the counters and the try count
        // are cleared and the download starts at byte 0.
        if (destFile == null || !destFile.exists()) {
            resetDownloadState(entry);
        }
        // The loop ends only if download() sets isInterrupt or advances trytimes, either directly
        // or through resetDownload.
        while (!isInterrupt && entry.trytimes < tryTimes) {
            traceMessage("download start: \ntrytimes: " + entry.trytimes + " packnames: " + entry.packName);
            download();
        }
    }

    private void download() {
        String downloadUrl = null;
        BufferedInputStream is = null;
        RandomAccessFile file = null;
        int responseCode = 0;
        int downloadLength = 0;

        try {
            entry.status = DownloadStatus.downloading;
            entry.isCannceled = false;
            entry.isPaused = false;
            // The entry is stored as downloading before any network work, so the saved row shows
            // an active transfer while the request runs.
            DBController.getInstance(context).newOrUpdate(entry);
            // With no bytes counted, any existing file is stale and is removed so the write starts
            // from an empty file.
            if (destFile != null && destFile.exists() && entry.currentLength == 0)
                destFile.delete();
            // The target path is derived again from entry.url on every attempt, replacing the file
            // passed to the constructor.
            destFile = DownloadManager.getInstance(context).getDownloadFile(entry.url);
            traceMessage("destFile is not exist, now is create " + destFile);
            entry.filePath = destFile.getAbsolutePath();
            requestBuilder = null;
            // Try 0 uses url, try 1 uses reurl and try 2 uses reurl2; an empty mirror URL leaves
            // the builder null.
            switch (entry.trytimes) {
                case 0:
                    downloadUrl = UrlUtils.encodeUrl(entry.url.trim());
                    requestBuilder = new Request.Builder().url(new URL(downloadUrl.trim()));
                    break;
                case 1:
                    if (!TextUtils.isEmpty(entry.reurl)) {
                        downloadUrl = UrlUtils.encodeUrl(entry.reurl.trim());
                        requestBuilder = new Request.Builder().url(new URL(downloadUrl.trim()));
                    }
                    break;
                case 2:
                    if (!TextUtils.isEmpty(entry.reurl2)) {
                        downloadUrl = UrlUtils.encodeUrl(entry.reurl2.trim());
                        requestBuilder = new Request.Builder().url(new URL(downloadUrl.trim()));
                    }
                    break;
                default:
                    downloadUrl = UrlUtils.encodeUrl(entry.url.trim());
                    requestBuilder = new Request.Builder().url(new URL(downloadUrl.trim()));
                    break;
            }
            traceMessage("downloadurl: " + downloadUrl + "　filePath: " + (destFile != null ? destFile.getAbsolutePath() : entry.filePath));
            // For example, trytimes 1 with an empty reurl falls back to the primary url.
            if (requestBuilder == null) {
                downloadUrl = UrlUtils.encodeUrl(entry.url.trim());
                requestBuilder = new Request.Builder().url(new URL(downloadUrl.trim()));
            }
            // Records the URL actually requested; it is later sent with the file to uplodaFile
            // when the MD5 fails on the last try.
            entry.tempurl = downloadUrl;

            // Example: currentLength 1000 with totalLength 5000 gives 999; currentLength 6000
            // gives 5999, which is beyond 4999, so it becomes 0.
            startPos = entry.currentLength - 1;
            if (entry.totalLength <= 0 || startPos < 0) {
                startPos = 0;
            } else if (startPos > entry.totalLength - 1) {
                startPos = 0;
            }
            requestBuilder.header("Connection", "close");
            // Asks the server only for the missing tail: currentLength 1000 sends "bytes=1000-",
            // and a server that honours it answers 206.
            if (entry.currentLength != 0)
                requestBuilder.header("Range", "bytes=" + entry.currentLength + "-");
            requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
            request = requestBuilder.get().build();
            // The fallback client disables redirects and uses 5 second timeouts, so a 302 reaches
            // the code below as a plain response code.
            if (DownloadManager.mInstance != null && DownloadManager.mInstance.client != null)
                mClient = DownloadManager.mInstance.client;
            else
                mClient = new OkHttpClient().newBuilder().followRedirects(false)
                        .connectTimeout(5000, TimeUnit.MILLISECONDS)
                        .readTimeout(5000, TimeUnit.MILLISECONDS)
                        .writeTimeout(5000, TimeUnit.MILLISECONDS)
                        .followSslRedirects(false)
                        .build();
            chmod(destFile.getPath());
            response = mClient.newCall(request).execute();
            responseCode = response.code();

            // When the download root lies inside the app cache directory and the second value from
            // getCacheSpace is below twice the body length, an IOException whose message contains
            // "space" is thrown; the IOException handler recognises that text.
            long[] availRooms = DownloadConfig.getCacheSpace(DownloadConfig.getSdcardRoot());
            long cacheSpace = availRooms[1];
            if (DownloadConfig.getSdcardRoot().contains(context.getCacheDir().toString()) && cacheSpace < response.body().contentLength() * 2) {
                throw new IOException("space");
            }
            // A 200 or 206 is accepted; a 302 is accepted only on the last attempt, where its body
            // is saved anyway and its Location header is logged.
            if (responseCode == java.net.HttpURLConnection.HTTP_PARTIAL || responseCode == java.net.HttpURLConnection.HTTP_OK || (responseCode == java.net.HttpURLConnection.HTTP_MOVED_TEMP && entry.trytimes == tryTimes - 1)) {
                if (responseCode == java.net.HttpURLConnection.HTTP_MOVED_TEMP && entry.trytimes == tryTimes - 1) {
                    if (reportListener != null) {
                        reportLog(reportListener, "download connection return responseCode " + responseCode + " " + response.header("Location"), 0, entry.packName);
                        traceMessage(entry.packName + " responseCode: 302 ," + "still download because of last downloading");
                    }
                }
                // The total is taken only from the first response, because a ranged reply reports
                // just the remaining bytes; -1 for an unknown length is handled further down.
                if (entry.totalLength == 0)
                    entry.totalLength = (int) response.body().contentLength();
                downloadLength = (int) response.body().contentLength();
                is = new BufferedInputStream(response.body().byteStream());

                // Mode "rw" creates the file if needed, and both writers start at currentLength,
                // so new bytes follow the partial data already on disk.
                file = new RandomAccessFile(destFile, "rw");
                channel = file.getChannel();
                try {
                    writeFileByNIO(channel, is, downloadLength);
                } catch (IOException | IllegalArgumentException e) {
                    // memory mapping failed (or no content length to map), fall back to plain random access writes
                    e.printStackTrace();
                    traceMessage(entry.packName + " NIO map IO Exception " + e.getMessage() + ", e.toString() " + e.toString());
                    writeFileByRandomAccessFile(file, is, downloadLength);
                }
                // Closed here so destFile.length() and the MD5 below see the finished file; the
                // finally block closes them again and ignores any error.
                is.close();
                file.close();
                channel.close();
                // The checks run when the copy ended without a pause or cancel, or when the byte
                // counts already match.
                if ((entry.currentLength == entry.totalLength)
                        || (!entry.isPaused && !entry.isCannceled)) {
                    // An unknown length (-1) is replaced by the bytes received, so the length
                    // check compares the file with what actually arrived.
                    if (entry.totalLength < 0)
                        entry.totalLength = entry.currentLength;
                    // Before the last attempt, a wrong length discards the file and restarts from
                    // zero; resetDownload also moves on to the next URL by bumping trytimes.
                    if (destFile.length() != entry.totalLength && entry.trytimes < tryTimes - 1) {
                        reportLog(reportListener, "download length is not the same " + responseCode, 0, entry.packName);
                        traceMessage(entry.packName + " downloading failed: downloading file length is not the same");
                        resetDownload(entry, destFile);
                    } else if (!TextUtils.isEmpty(entry.md5v)) {
                        // getFileMd5 returns "" when hashing fails, which counts as a mismatch
                        // against any non-empty expected value.
                        String md5v = getFileMd5(destFile);
                        if (!md5v.equals(entry.md5v) && entry.trytimes < tryTimes - 1) {
                            reportLog(reportListener, "download filed md5 is not the same", 0, entry.packName);
                            traceMessage(entry.packName + " downloading failed: md5 is not the same");
                            resetDownload(entry, destFile);
                        } else if (!md5v.equals(entry.md5v)) {
                            reportLog(reportListener, "download filed md5 is not the same", 0, entry.packName);
                            traceMessage(entry.packName + " downloading failed: md5 is not the same on last try");
                            if (reportListener != null)
                                reportListener.uplodaFile(entry.tempurl, destFile);
                            pauseDownloadInAccident();
                        } else {
                            reportLog(reportListener, "download success", 1, entry.packName);
                            entry.progress = 100.0;
                            entry.status = DownloadStatus.completed;
                        }
                    } else if (destFile.length() != entry.totalLength) {
                        reportLog(reportListener, "download length is not the same " + responseCode, 0, entry.packName);
                        traceMessage(entry.packName + " downloading failed: downloading file length is not the same on last try");
                        pauseDownloadInAccident();
                    } else {
                        traceMessage(entry.packName + " download success: trytimes: " + entry.trytimes + " ");
                        reportLog(reportListener, "download success", 1, entry.packName);
                        entry.progress = 100.0;
                        entry.status = DownloadStatus.completed;
                    }
                }
            } else {
                // Any other response code moves on to the next URL, keeping the bytes already
                // written; on the last attempt the download is paused.
                reportLog(reportListener, "download connection return responseCode " + responseCode + " " + response.header("Location"), 0, entry.packName);
                traceMessage(entry.packName + " download connection return responseCode: " + responseCode + " tryTimes: " + entry.trytimes);
                if (entry.trytimes < tryTimes - 1) {
                    isInterrupt = false;
                    entry.trytimes++;
                } else {
                    pauseDownloadInAccident();
                }
            }
            // A pause with bytes still missing is checked before cancel and completion, so it wins
            // when both flags are set.
            if (entry.isPaused && entry.currentLength != entry.totalLength) {
                entry.status = DownloadStatus.paused;
                listener.onDownloadPaused();
                isInterrupt = true;
            } else if (entry.isCannceled) {
                listener.onDownloadCancelled();
                entry.status = DownloadStatus.cancelled;
                isInterrupt = true;
            } else if (entry.status == DownloadStatus.completed) {
                traceMessage(entry.packName + "downloading finish " + " tryTimes: " + entry.trytimes);
                listener.onDownloadCompleted();
                isInterrupt = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // 下载失败 重试
            if (e != null) {
                reportLog(reportListener, "download IO Exception " + e.getMessage() + ", e.toString() " + e.toString(), 0, entry.packName);
                traceMessage(entry.packName + " downloading IO Exception: " + e.toString());
                // A lack of space or a missing file deletes the file and clears the counters; the
                // two adjustments cancel out, so with trytimes 0 it goes to 1, back to 0, then 1
                // below.
                if (e.toString().contains("space") || e.toString().contains("No such file")) {
                    if (reportListener != null)
                        reportListener.onNoMemory(entry);
                    resetDownload(entry, destFile);
                    entry.trytimes--; // resetDownload counted the try; it is counted below
                }

            }
            // For other IO errors the counters are left alone, so the next attempt resumes with a
            // Range request from currentLength.
            if (entry.trytimes < tryTimes - 1) {
                isInterrupt = false;
                entry.trytimes++;
            } else {
                pauseDownloadInAccident();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 下载失败 重试
            if (e != null) {
                reportLog(reportListener, "download Exception " + e.getMessage() + ", e.toString() " + e.toString(), 0, entry.packName);
                traceMessage(entry.packName + " download Exception: " + e.toString());
            }
            if (entry.trytimes < tryTimes - 1) {
                isInterrupt = false;
                resetDownload(entry, destFile);
            } else {
                pauseDownloadInAccident();
            }
        } finally {
            if (response != null) {
                // response is a field, so this closes the body of the latest call made by this
                // instance.
                response.body().close();
            }
            try {
                if (is != null) {
                    is.close();
                }

                if (file != null) {
                    file.close();
                }

                if (channel != null) {
                    channel.close();
                }
            } catch (Exception e) {
            }
            // Clearing trytimes on a final status lets a later run begin again with the primary
            // URL.
            if (entry != null) {
                if (entry.status == DownloadStatus.paused
                        || entry.status == DownloadStatus.cancelled
                        || entry.status == DownloadStatus.completed
                        || entry.status == DownloadStatus.error)
                    entry.trytimes = 0;
            }
            // Runs after every attempt, so the entry is saved, or removed together with its file,
            // before the next loop pass.
            refreshData(destFile);
        }
    }

    /**
     * Appends 3 KB chunks from currentLength until the stream ends or the entry is paused or
     * cancelled, reporting the new byte count after each chunk.
     */
    private void writeFileByRandomAccessFile(RandomAccessFile file, BufferedInputStream is, int downloadLength) throws IOException {
        if (file != null && is != null) {
            int lenTemp = 0;
            byte[] buffer = new byte[3 * 1024];
            file.seek(entry.currentLength);
            while (!entry.isCannceled && !entry.isPaused) {
                lenTemp = is.read(buffer, 0, 3 * 1024);
                if (lenTemp != -1) {
                    file.write(buffer, 0, lenTemp);
                    entry.currentLength += lenTemp;
                    listener.onDownloadProgressChanged(entry.currentLength);
                } else break;
            }
        }
    }

    /**
     * Maps downloadLength bytes starting at currentLength; FileChannel.map grows the file to cover
     * the region, and a negative size makes map throw IllegalArgumentException.
     */
    private void writeFileByNIO(FileChannel channel, BufferedInputStream is, int downloadLength) throws IOException {
        byte[] buffer = new byte[3 * 1024];
        int lenTemp = 0;
        MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_WRITE, entry.currentLength, downloadLength);
        while (!entry.isCannceled && !entry.isPaused) {
            lenTemp = is.read(buffer, 0, 3 * 1024);
            if (lenTemp != -1) {
                buf.put(buffer, 0, lenTemp);
                entry.currentLength += lenTemp;
                listener.onDownloadProgressChanged(entry.currentLength);
            } else break;
        }
    }

    /**
     * Used when attempts are used up or the final check fails; the partial file and counters are
     * kept, and refreshData saves them.
     */
    private void pauseDownloadInAccident() {
        entry.isPaused = true;
        entry.status = DownloadStatus.paused;
        listener.onDownloadPaused();
        isInterrupt = true;
    }

    /**
     * Unlike resetDownload, this also sets trytimes back to 0 and leaves any file on disk
     * untouched.
     */
    private void resetDownloadState(DownloadEntry entry) {
        entry.progress = 0;
        entry.currentLength = 0;
        entry.totalLength = 0;
        entry.status = DownloadStatus.downloading;
        entry.trytimes = 0;
    }

    /**
     * Counts as a used attempt; filePath is cleared only when the file existed and was deleted.
     */
    private void resetDownload(DownloadEntry entry, File downfile) {
        entry.progress = 0;
        entry.currentLength = 0;
        entry.totalLength = 0;
        entry.status = DownloadStatus.downloading;
        entry.trytimes++;
        if (downfile.exists()) {
            entry.filePath = "";
            downfile.delete();
        }

    }

    /**
     * A cancelled entry keeps its row but loses its counters and file; an error status removes
     * both the row and the file; every other status is saved with the current path.
     */
    private void refreshData(File destFile) {
        if (entry.status == DownloadStatus.cancelled) {
            entry.progress = 0;
            entry.currentLength = 0;
            entry.totalLength = 0;
            if (destFile.exists()) {
                entry.filePath = "";
                destFile.delete();
            }
        } else if (entry.status == DownloadStatus.error) {
            DBController.getInstance(context).delete(entry);
            if (destFile.exists()) {
                destFile.delete();
            }
        } else {
            if (destFile.exists())
                entry.filePath = destFile.getAbsolutePath();
            DBController.getInstance(context).newOrUpdate(entry);
        }
    }

    /**
     * The status number is passed through as given: 3 for start, 0 for failures and 1 for success.
     */
    private void reportLog(IOExceptionListener reportListener, String message, int status, String packName) {
        if (reportListener != null) {
            reportListener.reportProgressLog(longTime, entry, message, status, packName);
        }
    }

    private void chmod(String path) {
        // 权限设置: 644, everyone may read, only the owner may write
        File file = new File(path);
        // Both calls report failure through their return value, which is ignored, so a missing
        // file does not stop the request.
        file.setReadable(true, false);
        file.setWritable(true, true);

    }

    /**
     * Hashes the whole file in 10 KB chunks and renders it as lowercase hex, two digits per byte;
     * on any exception it returns "".
     */
    private static String getFileMd5(File file) {
        StringBuffer stringBuffer = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] buffer = new byte[1024 * 10];
            int len;
            while ((len = fileInputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            byte[] bytes = digest.digest();
            stringBuffer = new StringBuffer();
            for (byte b : bytes) {
                // Masking turns a signed byte into 0 to 255, so -1 becomes 255 and is written as
                // "ff", while 10 becomes "a" and is padded to "0a".
                int temp = b & 0xff;
                String str = Integer.toHexString(temp);
                if (str.length() == 1) {
                    stringBuffer.append("0");
                }
                stringBuffer.append(str);
            }
            try {
                fileInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return stringBuffer.toString();

    }

    /**
     * Called from the thread running download(); onDownloadProgressChanged receives the byte count
     * currentLength, not a percentage.
     */
    interface DownloadListener {
        void onDownloadProgressChanged(int progress);

        void onDownloadCompleted();

        void onDownloadPaused();

        void onDownloadCancelled();
    }

    /**
     * Trace failures are swallowed so that logging cannot abort a download.
     */
    private void traceMessage(String msg) {
        try {
            if (mDownloadMsgTrace != null) {
                mDownloadMsgTrace.trace(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
