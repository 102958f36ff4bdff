/*
 * Downloads one entry to a local file on an executor thread. It makes up to three attempts; each
 * picks a URL by the entry's try count and resumes with an HTTP Range request. run keeps calling
 * download() until an attempt sets stopped or the tries run out. Each attempt writes through a
 * memory-mapped channel with a stream fallback, checks the length and an optional md5, and then
 * reports pause, cancel or completion to the TaskCallback. Entry state is saved through
 * DownloadDb, and pause and cancel arrive as flags on the shared entry.
 */
package com.dalsaria.flames.phrike.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalsaria.flames.phrike.config.DownloadConfig;
import com.dalsaria.flames.phrike.contract.PhrikeListener;
import com.dalsaria.flames.phrike.db.DownloadDb;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.phrike.entity.DownloadStatus;
import com.dalsaria.flames.phrike.util.UrlResolver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class DownloadThread implements Runnable {

    /**
     * Set once an attempt reaches a final outcome: pause, cancel, completion or exhausted tries.
     * The run loop checks it before each new attempt.
     */
    private boolean stopped = false;
    private DownloadEntry entry;
    private Context context;
    private TaskCallback callback;
    /**
     * The attempt limit. entry.tryTimes runs from 0 to 2 and also selects the URL; only the last
     * attempt (tryTimes 2) follows redirects or accepts a 302.
     */
    private int maxTries = 3;
    private FileChannel fileChannel;
    private File destFile;
    private String tag;
    private PhrikeListener listener;
    /**
     * The byte offset this attempt writes from. It is derived from the entry before connecting and
     * forced to 0 when the server answers 200.
     */
    private int rangeStart;

    public DownloadThread(Context context, DownloadEntry entry, File destFile, TaskCallback callback, PhrikeListener listener) {
        this.context = context;
        this.destFile = destFile;
        this.entry = entry;
        this.callback = callback;
        this.listener = listener;
        this.tag = "" + System.currentTimeMillis();
    }

    @Override
    public void run() {
        if (listener != null) {
            entry.status = DownloadStatus.start;
            listener.onPhrikeStart(entry);
        }
        //重置下载的实体
        if (destFile == null || !destFile.exists()) {
            // A missing file means no partial data survives, so the lengths and the try count
            // restart from zero and the first attempt uses url1.
            resetEntry(entry);
        }
        // Each pass is one attempt; download() either advances tryTimes or sets stopped.
        while (!stopped && entry.tryTimes < maxTries) {
            traceLog(entry, "download start: \n" + "tryTimes: " + entry.tryTimes +" packnames: "+entry.packName);
            //开始下载
            Log.d("DownloadThread","startDownloading-----connecting---download-"+System.currentTimeMillis());
            download();
        }
    }

    private void download() {
        BufferedInputStream bis = null;
        RandomAccessFile raf = null;
        HttpURLConnection urlCon = null;
        if (null != listener) {
            entry.status = DownloadStatus.connecting;
            listener.onPhrikeConnect(entry);
        }
        //设置其他状态
        entry.isCancelled = false;
        // The flags are cleared at the start of every attempt, so only a pause or cancel raised
        // during this attempt's write loop stops it.
        entry.isPaused = false;
        // Saves the entry with its cleared flags before any network work.
        DownloadDb.getInstance().save(entry);
        try {
            //如果没有，就初始化
            if (destFile == null || !destFile.exists()) {
                // When no file was given, or it has vanished, the destination is derived from the
                // entry's id and url1.
                destFile = DownloadManager.getInstance().getDownloadFile(entry.id,entry.url1);
                traceLog(entry, "destFile is not exist, now is create " + destFile);
            }

            String downloadurl = null;
            // tryTimes picks the source: 0 uses url1, 1 uses url2 and 2 uses url3, the backups
            // only when non-empty. An empty backup leaves urlCon null, and url1 is used below. For
            // example, tryTimes 1 with an empty url2 downloads from url1 again.
            switch (entry.tryTimes){
                case 0:
                    downloadurl = UrlResolver.resolve(entry.url1.trim());
                    urlCon = (HttpURLConnection) new URL(downloadurl.trim()).openConnection();
                    Log.d("DownloadThread","startDownloading-----connecting---download-url1："+entry.url1+System.currentTimeMillis());
                    break;
                case 1:
                    if(!TextUtils.isEmpty(entry.url2)) {
                        downloadurl= UrlResolver.resolve(entry.url2.trim());
                        urlCon = (HttpURLConnection) new URL(downloadurl.trim()).openConnection();
                    }
                    Log.d("DownloadThread","startDownloading-----connecting---download-url2："+entry.url2+System.currentTimeMillis());
                    break;
                case 2:
                    if(!TextUtils.isEmpty(entry.url3)) {
                        downloadurl = UrlResolver.resolve(entry.url3.trim());
                        urlCon = (HttpURLConnection) new URL(downloadurl.trim()).openConnection();
                    }
                    Log.d("DownloadThread", "startDownloading-----connecting---download-url3：" + entry.url3 + System.currentTimeMillis());
                    break;
                default:
                    downloadurl = UrlResolver.resolve(entry.url1.trim());
                    urlCon = (HttpURLConnection) new URL(downloadurl.trim()).openConnection();
                    Log.d("DownloadThread","startDownloading-----connecting---download-url1d："+entry.url1+System.currentTimeMillis());
                    break;

            }
            traceLog(entry, "downloadurl: "+ downloadurl +"　filePath: "+(destFile != null ? destFile.getAbsolutePath() : entry.filePath));


            //3.打开连接

            //备用地址为空时，使用主地址
            if (urlCon == null) {
                downloadurl = UrlResolver.resolve(entry.url1.trim());
                urlCon = (HttpURLConnection) new URL(downloadurl.trim()).openConnection();
            }
            // Records the URL actually requested in this attempt.
            entry.tempUrl = downloadurl;
            // Resumes one byte before the recorded length, so the last stored byte is fetched
            // again. For example, 1000 of 5000 bytes gives rangeStart 999 and the header
            // bytes=999-. An unknown total, nothing stored yet, or a length beyond the total
            // starts over at 0.
            rangeStart = entry.currentLength - 1;
            if (entry.totalLength <= 0 || rangeStart < 0) {
                rangeStart = 0;
            } else if (rangeStart > entry.totalLength - 1) {
                rangeStart = 0;
            }
            // currentLength now equals the write offset, so the write loops add received bytes on
            // top of it.
            entry.currentLength = rangeStart;
            if (rangeStart != 0) {
                //设置请求的位置信息，从当前开始请求到文件末尾
                urlCon.setRequestProperty("Range", "bytes=" + rangeStart + "-");
            }
            urlCon.setDefaultUseCaches(false);
            urlCon.setUseCaches(false);
            urlCon.setDoOutput(false);
            urlCon.setDoInput(true);
            // 设置不使用自动转向，最后一次尝试时才跟随转向
            urlCon.setInstanceFollowRedirects(entry.tryTimes == maxTries - 1);
            //设置连接的方式：GET、POST
            urlCon.setRequestMethod("GET");
            //设置连接主机超时的时间
            urlCon.setConnectTimeout(5000);
            //设置从主机读取数据超时的时间
            urlCon.setReadTimeout(5000);
            //不进行压缩
            urlCon.setRequestProperty("Accept-Encoding", "identity");
            //请求
            urlCon.connect();
            //4.获取远程的资源状态码
            int replyCode = urlCon.getResponseCode();
            //5.获取远程资源的大小
            int contentLength = urlCon.getContentLength();

            // 修改文件权限
            chmodFile(destFile.getPath());

            // 存储位于缓存目录时，剩余空间小于Content Length大小的两倍则报空间不足
            String sdcardPath = DownloadConfig.getSdcardRoot();
            // The second value from getCacheSpace is compared with twice contentLength below; a 40
            // MB body needs more than 80 MB. With no Content-Length the limit is -2, so the check
            // never fails.
            long cacheSpace = DownloadConfig.getCacheSpace(sdcardPath)[1];

            // Applies only when the storage root lies inside the app cache dir. The IOException
            // handler matches the message "space" and reports no space.
            if (DownloadConfig.getSdcardRoot().contains(context.getCacheDir().toString()) && cacheSpace < (contentLength * 2)) {
                throw new IOException("space");
            }

            Log.d("DownloadThread","startDownloading-----connecting-success--download-code:"+replyCode+System.currentTimeMillis());
            // Accepted replies are 206 for a resumed range, 200 for the whole body, and 302 only
            // on the last attempt, when redirects are followed. Any other code moves to the next
            // try or pauses.
            if (replyCode == HttpURLConnection.HTTP_PARTIAL || replyCode == HttpURLConnection.HTTP_OK || (replyCode == HttpURLConnection.HTTP_MOVED_TEMP && entry.tryTimes == maxTries - 1)) {
                Log.d("DownloadThread","startDownloading-----connecting-success--download-"+System.currentTimeMillis());
                if (replyCode == HttpURLConnection.HTTP_MOVED_TEMP && entry.tryTimes == maxTries - 1) {
                    traceLog(entry, entry.packName + " responseCode: 302 ,still download because of last downloading");
                }
                entry.status = DownloadStatus.downloading;
                if (replyCode == HttpURLConnection.HTTP_OK) {
                    // 服务器忽略Range时返回的是整个文件，从头写入
                    rangeStart = 0;
                    entry.currentLength = 0;
                }
                // Only a connection made while the total is still 0 sets it, because on a resumed
                // 206 the Content-Length counts just the remaining bytes. A missing Content-Length
                // stores -1 here.
                if (entry.totalLength == 0) {
                    entry.totalLength = contentLength;
                }

                bis = new BufferedInputStream(urlCon.getInputStream());
                //打开文件，如果本地没有也会自动创建
                raf = new RandomAccessFile(destFile, "rw");
                fileChannel = raf.getChannel();
                //优先使用nio方式写入文件
                try {
                    // NIO is tried first. Any IOException from it, including the one thrown for a
                    // missing Content-Length, falls back to the stream writer. That writer
                    // continues at entry.currentLength, after whatever the mapped write already
                    // counted.
                    writeWithNio(fileChannel, bis, rangeStart, contentLength);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null){
                        listener.onPhrikeIOException(entry, e);
                    }
                    traceLog(entry, entry.packName + " NIO map IO Exception " + e.getMessage() + ", e.toString() " + e.toString());
                    //使用随机流的方式，从已写到的位置继续写入
                    writeWithStream(raf, bis, entry.currentLength);
                }
                // With no Content-Length the total was -1, so a fully read body defines it; a
                // paused or cancelled read leaves it unknown.
                if (entry.totalLength < 0 && !entry.isPaused && !entry.isCancelled) {
                    // 没有Content Length时，读完的长度就是总长
                    entry.totalLength = entry.currentLength;
                }
                // Three outcomes follow. A stopped, incomplete download is left to the closing
                // block. A length mismatch on disk or in the count deletes the file for a fresh
                // retry. Otherwise the optional md5 decides between retry and completion.
                if (entry.currentLength != entry.totalLength && (entry.isPaused || entry.isCancelled)) {
                    // 已经停止下载
                }
                else if (destFile.length() != entry.totalLength || entry.currentLength != entry.totalLength) {
                    traceLog(entry, entry.packName + " downloading failed: downloading file length is not the same: \n" + "destFileLength: " + destFile.length() + "\n" + "streamLength: " + entry.totalLength);
                    // Taken before resetForRetry, which increments tryTimes. For example, tryTimes
                    // 2 is the last try, so after the reset the task pauses instead of starting
                    // over.
                    boolean lastTry = entry.tryTimes >= maxTries - 1;
                    resetForRetry(entry, destFile);
                    if (lastTry) {
                        pauseTask();
                    }
                }
                else if (!TextUtils.isEmpty(entry.md5v)) {
                    // 下载文件的md5与服务器端获取的md5不一致，需要重新下载
                    if (!computeMd5(destFile).equals(entry.md5v)){
                        // computeMd5 yields lowercase hex, or an empty string when the read fails,
                        // so an unreadable file also counts as a mismatch and is deleted for a
                        // retry.
                        traceLog(entry, entry.packName + " downloading failed: md5 is not the same");
                        boolean lastTry = entry.tryTimes >= maxTries - 1;
                        resetForRetry(entry, destFile);
                        if (lastTry) {
                            pauseTask();
                        }
                    }
                    else{
                        entry.progress = 100.0;
                        entry.status = DownloadStatus.completed;
                    }
                }
                else{
                    traceLog(entry, entry.packName + " download success: " + "tryTimes: " + entry.tryTimes + " ");
                    entry.progress = 100.0;
                    entry.status = DownloadStatus.completed;
                }
            }else {
                traceLog(entry, entry.packName + " download connection return responseCode: " + replyCode + " tryTimes: " + entry.tryTimes);
                // A rejected code, such as a 302 before the last try, keeps any partial data and
                // moves to the next URL; on the last try the task pauses.
                if (entry.tryTimes < maxTries - 1) {
                    stopped = false;
                    entry.tryTimes++;
                } else {
                    pauseTask();
                }
            }
            //根据状态结束本次任务
            if (entry.isPaused && entry.currentLength != entry.totalLength && !stopped) {
                entry.status = DownloadStatus.paused;
                settleFile(destFile);
                stopped = true;
                callback.onPause();
            } else if (entry.isCancelled) {
                entry.status = DownloadStatus.cancelled;
                settleFile(destFile);
                stopped = true;
                callback.onCancel();

            } else if (entry.status == DownloadStatus.completed) {
                traceLog(entry, entry.packName + "downloading finish " + " tryTimes: " + entry.tryTimes);
                settleFile(destFile);
                stopped = true;
                callback.onComplete();
            }
        } catch (IOException e) {
            Log.d("DownloadThread","startDownloading-----connecting-success--download-"+System.currentTimeMillis(),e);
            e.printStackTrace();
            if (listener != null){
                listener.onPhrikeIOException(entry, e);
            }
            if (e != null){
                traceLog(entry, entry.packName + " downloading IO Exception: " + e.toString());
                // Both the space check's "space" message and a missing-file error count as no
                // space, and the file and counts are reset. The decrement offsets resetForRetry's
                // increment, so the attempt still costs one try: tryTimes 0 goes to 1, back to 0,
                // then to 1 below.
                if (e.toString().contains("space") || e.toString().contains("No such file")){
                    if (listener != null){
                        listener.onPhrikeNoSpace(entry);
                    }
                    resetForRetry(entry, destFile);
                    // 重试次数在下面统一加一
                    entry.tryTimes--;
                }
            }

            // Other IO errors keep currentLength, so the next attempt resumes with a Range request
            // from the bytes already written.
            if(entry.tryTimes<maxTries-1) {
                stopped=false;
                entry.tryTimes++;
            }else{
                pauseTask();
            }
        } catch (Exception e) {
            Log.d("DownloadThread","startDownloading-----connecting-success--download-",e);

            if (listener != null){
                listener.onPhrikeException(entry, e);
            }
            if (e != null){
                traceLog(entry, entry.packName + " download Exception: " + e.toString());
            }
            // Failures other than IO discard the partial file and start the next try from zero;
            // here resetForRetry does the try increment.
            if(entry.tryTimes<maxTries-1) {
                stopped=false;
                resetForRetry(entry, destFile);
            }
            else{
                pauseTask();
            }
        } finally {
            if (urlCon != null) {
                urlCon.disconnect();
            }
            try {
                if (bis != null) {
                    bis.close();
                }
                if (raf != null) {
                    raf.close();
                }
                if (fileChannel != null) {
                    fileChannel.close();
                }
            } catch (Exception e) {
            }
            // A final state resets the try count, so a later restart of this entry gets all three
            // attempts and starts from url1.
            if (entry != null && (entry.status == DownloadStatus.paused || entry.status == DownloadStatus.cancelled ||
                    entry.status == DownloadStatus.completed || entry.status == DownloadStatus.error)) {
                entry.tryTimes = 0;
            }

            // Runs after every attempt, retries included, so the file path and progress are saved
            // even when the loop continues. On final states it repeats the work already done
            // above.
            settleFile(destFile);
        }
    }

    /**
     * The fallback writer seeks to the offset and appends each buffer to the file. It counts bytes
     * and reports progress after every read, and ends at end of stream or when a pause or cancel
     * flag is seen.
     */
    private void writeWithStream(RandomAccessFile raf, BufferedInputStream bis, int rangeStart)throws IOException {

        if (raf != null && bis != null) {
            int bufferLenght =1024*3;
            byte[] cache = new byte[bufferLenght];
            //4.将要下载的文件找到保存到相应的位置
            raf.seek(rangeStart);
            //5.开始读取
            int len = -1;
            //只要没有取消，同时没有暂停。

            while (!entry.isCancelled && !entry.isPaused&& (len = bis.read(cache, 0, cache.length)) != -1) {


                //将缓冲里面的内容写入文件
                raf.write(cache, 0, len);
                entry.currentLength += len;
                callback.onProgress(entry.currentLength);
            }
        }
    }

    /**
     * Maps lenght bytes starting at startPosition and copies the body into them; READ_WRITE
     * mapping grows the file to cover the region. For example, resuming at 999 with a 4001-byte
     * body maps bytes 999 to 4999 of a 5000-byte file.
     */
    private void writeWithNio(FileChannel channel, BufferedInputStream bis, int startPosition, int lenght) throws IOException {
        Log.d("DownloadThread","startDownloading-----connecting-success--writeFileByNIO1-"+System.currentTimeMillis());
        //开辟单次下载的大小缓冲
        byte[] tmp = new byte[1024*3];
        if (lenght < 0) {
            // 没有Content Length时无法映射，改用随机流写入
            throw new IOException("no content length");
        }
        //4.将要下载的文件找到保存到相应的位置
        MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, startPosition, lenght);
        //5.开始读取
        Log.d("DownloadThread","startDownloading-----connecting-success--writeFileByNIO1-"+System.currentTimeMillis());
        int len = -1;
        while (!entry.isCancelled && !entry.isPaused
                && (len = bis.read(tmp, 0, tmp.length)) != -1) {

            buffer.put(tmp, 0, len);
            entry.currentLength += len;
            callback.onProgress(entry.currentLength );
        }
    }

    /**
     * Ends the run as paused rather than failed, so an entry that used up its tries stays
     * resumable; onPause is reported at once.
     */
    private void pauseTask() {
        entry.isPaused = true;
        entry.status = DownloadStatus.paused;
        callback.onPause();
        stopped = true;
    }

    /**
     * A fresh start for an entry with no file on disk. Unlike resetForRetry, it zeroes the try
     * count and deletes nothing.
     */
    private void resetEntry(DownloadEntry entry) {
        entry.progress = 0;
        entry.currentLength = 0;
        entry.totalLength = 0;
        entry.status = DownloadStatus.downloading;
        entry.tryTimes = 0;
    }

    /**
     * Drops all downloaded data for the next try. The counts are zeroed, the try count advances so
     * the next URL is chosen, and an existing file is deleted with its path cleared.
     */
    private void resetForRetry(DownloadEntry entry, File destFile) {
        entry.progress = 0;
        entry.currentLength = 0;
        entry.totalLength = 0;
        entry.status = DownloadStatus.downloading;
        entry.tryTimes++;
        if (destFile.exists()) {
            entry.filePath = "";
            destFile.delete();
        }
    }

    /**
     * Applies the entry's status to its file. Cancelled clears the counts and deletes the file
     * without saving. Error updates the stored record before deleting the file. Any other status
     * records the file's path, if the file exists, and saves the entry.
     */
    private void settleFile(File destFile) {
        if (entry.status == DownloadStatus.cancelled) {
            entry.progress = 0;
            entry.currentLength = 0;
            entry.totalLength = 0;
            if (destFile.exists()) {
                entry.filePath = "";
                destFile.delete();
            }
        } else if (entry.status == DownloadStatus.error) {
            DownloadDb.getInstance().update(entry);
            if (destFile.exists()) {
                destFile.delete();
            }
        } else {
            if (destFile.exists()) {
                entry.filePath = destFile.getAbsolutePath();
            }
            DownloadDb.getInstance().save(entry);
        }
    }

    /**
     * 将文件权限修改为所有人可读、只有自己可写
     */
    private void chmodFile(String path) {
        DownloadConfig.comm(path);
    }

    /**
     * Streams the file through an MD5 digest in 10 KB reads and returns 32 lowercase hex digits,
     * padding single-digit bytes so that 0x0a becomes 0a. Any failure returns an empty string. The
     * caller compares with equals, so md5v must be lowercase to match.
     */
    private static String computeMd5(File f)
    {
        String value = "";
        try {
            // 创建一个指定摘要算法的信息摘要
            MessageDigest md = MessageDigest.getInstance("md5");
            FileInputStream in = new FileInputStream(f);
            byte[] buf = new byte[10240];
            int len = -1;// 读取到的长度
            // 读取文件字节到缓存，并进行摘要的更新
            while((len = in.read(buf))!=-1)
            {
                md.update(buf, 0, len);
            }
            // 完成哈希计算，到的摘要字节数组
            byte[] bys = md.digest();
            // 操作字符串缓冲区
            StringBuffer sb = new StringBuffer();
            // 遍历字节数组
            for (byte b : bys)
            {
                // 与`0xff`进行与操作，去掉`byte`转为`int`时的符号扩展
                String str = Integer.toHexString(b & 0xff);
                // 如果长度为1那么前面加`0`
                if (str.length() == 1)
                {
                    sb.append("0");
                }
                sb.append(str);
            }
            // 关闭文件流
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            value = sb.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
    /**
     * Implemented by DownloadTask. onProgress is called from the write loops on this thread after
     * every buffer; the other three end a run as complete, paused or cancelled.
     */
    interface TaskCallback {
        void onProgress(int currentLength);

        void onComplete();

        void onPause();

        void onCancel();
    }


    /**
     * Exceptions thrown by the listener are printed and ignored, so trace output never ends an
     * attempt.
     */
    private void traceLog(DownloadEntry entry, String log) {
        try {
            if (null != listener) {
                listener.onPhrikeTrace(entry, log);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
