/*
 * Downloads one file as several parallel byte ranges, with per-segment progress saved through
 * DownloadApkDao so a later run can resume. The constructor reads the request from the params map
 * and gets the file length from a GET probe. It restores the byte counts stored for the URL and
 * computes a common segment length. download() then preallocates the temp file and starts a
 * RangeDownloadThread for each unfinished segment. It polls once a second until every thread has
 * stopped, replacing failed ones. Threads report through addProgress, saveSegmentProgress and a
 * per-thread listener that sums completedBytes under lock. cancel, pause and resume flip volatile
 * flags, act on the live threads and write state codes to the DAO.
 */
package com.tv.videoapps.download.filedl.segment;

import android.content.Context;

import com.tv.videoapps.util.PackageUtils;
import com.tv.videoapps.download.filedl.database.DownloadApkDao;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader {

    /**
     * 每条线程下载的进度
     */
    private Map<Integer, Integer> segmentProgress = new ConcurrentHashMap<Integer, Integer>();

    /**
     * 下载的地址
     */
    private String downloadUrl;

    /**
     * 应用程序ID
     */
    private int appId;

    /**
     * 应用程序包名
     */
    private String packageName;
    
    /**
     * Stores per-segment progress and task state, looked up by download URL or by appId.
     */
    private DownloadApkDao database;

    /**
     * 已下载的数据长度
     */
    private int downloadedBytes = 0;

    /**
     * 完成的数据长度
     */
    private int completedBytes = 0;

    /**
     * 原始文件长度
     */
    private int totalSize = 0;

    /**
     * 本地保存文件
     */
    private File tempFile;
    
    /**
     * The name PackageUtils derives from the URL, with ".apk" replaced by ".temp".
     */
    private String tempFileName;

    /**
     * 缓存各线程复制的数据段
     */
    private RangeDownloadThread[] segments;

    /**
     * 每个段段长度
     */
    private int segmentLength;

    /**
     * 用户取消下载
     */
    private volatile boolean cancelled = false;
    
    private volatile boolean paused = false;
    
    private Context context;
    
    /**
     * Guards completedBytes, which every segment thread's callback and download() itself update.
     */
    private final Object lock = new Object();
	
	private HashMap<String, String> params;

    /**
     * 指定所下载的文件的保存位置、线程数
     *
     * @param savePath   本地保存文件
     * @param segments   线程数
     */
	public FileDownloader(Context context, String savePath, int segments, HashMap<String, String> params) {
	    // Any failure here, including a missing or non-numeric "appId", is rethrown as a
	    // RuntimeException at the end.
	    try {
	    	this.context = context;
	    	
	    	this.params = params;
	    	
	        this.downloadUrl = params.get("downloadurl");
	        // params must hold the keys "downloadurl", "appId" and "packName"; parseInt throws on
	        // a null or non-numeric id.
	        this.appId = Integer.parseInt(params.get("appId"));
	        this.packageName = params.get("packName");
	        this.tempFileName = PackageUtils.fileNameFromPath(downloadUrl).replace(".apk", ".temp");
	        database = new DownloadApkDao(context);
	        
	        URL url = new URL(this.downloadUrl);

	        try {
	            File dir = new File(savePath);
	            if (!dir.exists()) {
	                // 创建文件夹
	                dir.mkdirs();
	            }
	        } catch (Exception e) {
	            // Returning here skips the server probe, so totalSize stays 0 and the segments
	            // array stays null.
	            return;
	        }

	        this.segments = new RangeDownloadThread[segments];

	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setConnectTimeout(5 * 1000);
	        conn.setRequestMethod("GET");
	        conn.setRequestProperty("Accept-Language", "zh-CN");
	        conn.setRequestProperty("Referer", downloadUrl);
	        conn.setRequestProperty("Charset", "UTF-8");
	        conn.setRequestProperty("Connection", "Keep-Alive");

	        // The GET is used only to read Content-Length; the connection is dropped right after.
	        conn.connect();
	        int responseCode = conn.getResponseCode();
	        if (responseCode == HttpURLConnection.HTTP_OK) {// 服务器返回成功
	            totalSize = conn.getContentLength(); // 获取文件大小
	            conn.disconnect();
	            // getContentLength gives -1 when the length is unknown, and such a download is
	            // refused.
	            if (totalSize <= 0) {
	                throw new RuntimeException("Unkown file size ");
	            }

	            tempFile = new File(savePath, tempFileName);

	            // Saved progress maps a 1-based segment id to the bytes already written in that
	            // segment; the raw entries are copied into segmentProgress unchanged.
	            Map result = database.queryThreadProgress("downloadUrl", downloadUrl);

	            if (result.size() > 0) {// 如果以前下载过，则直接读取已下载的长度
	                for (Map.Entry entry : (Set<Map.Entry>) result.entrySet()) {
	                    ((Map) segmentProgress).put(entry.getKey(), entry.getValue());
	                }
	            }

	            // Restored bytes are summed only when one entry exists per segment, e.g. {1:100,
	            // 2:50, 3:0} with 3 segments gives 150; otherwise downloadedBytes stays 0 and
	            // download() restarts every segment.
	            if (segmentProgress.size() == segments) {// 下面计算所有线程已经下载的数据总长度
	                for (int i = 0; i < segments; i++) {
	                    downloadedBytes = downloadedBytes + segmentProgress.get(i + 1);
	                }
	            }

	            // 计算每条线程下载的数据长度
	            segmentLength = totalSize % segments == 0 ? totalSize / segments : totalSize / segments + 1;
	            // Records the task (URL, size, appId, package) before any thread starts, together
	            // with whatever progress was restored.
	            database.updateThreadProgress(this.segmentProgress, downloadUrl, totalSize, appId, packageName);
	        } else {
	            conn.disconnect();
	            throw new RuntimeException("server no response");
	        }

	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }

	}

    /**
     * 累加完成的数据的长度
     *
     * @param value
     */
    protected synchronized void addProgress(int value) {
        // Receives byte deltas from the segment threads, so it is synchronized.
        downloadedBytes += value;
    }

    /**
     * 将线程的进度，数据库保存
     *
     * @param segmentId
     * @param downloadedLength
     */
    protected synchronized void saveSegmentProgress(int segmentId, int downloadedLength) {
        // The whole map is written on each call; threads call this at least once every 20 reads
        // and again when they finish.
        segmentProgress.put(segmentId, downloadedLength);
        database.updateThreadProgressWhere("appId", appId, segmentProgress);
    }

    /**
     * 开始下载文件
     *
     * @param listener
     */
    public int download(final DownloadListener listener) {
        try {
            // Preallocating to the full size lets each thread seek to its own offset and write
            // independently.
            RandomAccessFile randOut = new RandomAccessFile(tempFile, "rw");
            try {
                if (totalSize > 0) {
                    randOut.setLength(totalSize);
                }
            } finally {
                randOut.close();
            }

            if (listener != null) {
                listener.onLengthKnown(totalSize);
            }

            URL url = new URL(this.downloadUrl);
            // A count mismatch, e.g. after the thread count changed, discards saved progress and
            // starts every segment from zero.
            if (this.segmentProgress.size() != segments.length) {
                segmentProgress.clear();
                for (int i = 0; i < segments.length; i++) {
                    segmentProgress.put(i + 1, 0);
                }
            }
            for (int i = 0; i < segments.length; i++) {// 开启线程进行下载
                int downloadedLength = segmentProgress.get(i + 1);
                synchronized (lock) {
                    // Bytes finished in earlier runs are counted up front, so the first progress
                    // report already includes them.
                    completedBytes = completedBytes + downloadedLength;
                }
                // A segment is restarted only if it has bytes left and the overall total is short;
                // a finished segment gets a null slot, which the wait loop treats as done.
                if (downloadedLength < segmentLength && downloadedBytes < totalSize) {// 该线程未完成下载时,继续下载
                    segments[i] = new RangeDownloadThread(this, url, tempFile, segmentLength, downloadedLength, i + 1,

                    new DownloadListener() {
                        @Override
                        public void onProgress(int bytesDownloaded) {
                            synchronized (lock) {
                                // Threads report deltas, so this running sum turns them into an
                                // absolute byte count for the caller.
                                completedBytes = completedBytes + bytesDownloaded;
                                listener.onProgress(completedBytes);
                                if (completedBytes >= totalSize) {
                                    listener.onFinished(tempFile);
                                    // 正常情况下完成下载,否则为取消下载
                                    if (!cancelled) {
                                    	// State 2 is written on normal completion, and the task
                                    	// record is deleted if cancel() has run.
                                    	database.updateStateByAppId(appId, 2);// 下载完成
                                    } else {// 取消删除文件并在数据库中删除任务
                                    	database.deleteWhere("appId", appId);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFinished(File downloadedFile) {
                            // do nothing
                        }

                        @Override
                        public void onLengthKnown(int totalSize) {
                            // do nothing
                        }
                        
                        @Override
                        public void onError() {
                        	// A thread failure is forwarded to the caller, but the wait loop keeps
                        	// running and may replace the thread.
                        	listener.onError();
                        }

                    });
                    segments[i].start();
                } else {
                    segments[i] = null;
                }
            }

            if (listener != null) {
                // Reports restored progress at once; if every segment was already complete,
                // onFinished fires here without any thread starting.
                listener.onProgress(completedBytes);
                if (completedBytes >= totalSize) {
                    listener.onFinished(tempFile);
                }
            }
            
    		// 添加下载数据到数据表中
            database.updateThreadProgress(this.segmentProgress, downloadUrl, totalSize, appId, packageName);

            // 等待循环确认线程完成下载
            boolean notFinished = true;// 下载未完成
            // Exits when cancelled or when one full pass finds every slot null or stopped.
            while (notFinished && !cancelled) {// 循环判断所有线程是否完成下载
                if (paused) {
                    // While paused, threads are not inspected, so failed segments are replaced
                    // only after resume.
                    Thread.sleep(1000);
                } else {
                    // 先把循环状态设置为false
                    Thread.sleep(1000);
                    // Assumes completion, and any thread still running sets the flag back to true.
                    notFinished = false;
                    for (int i = 0; i < segments.length; i++) {
                        notFinished = (segments[i] == null || segments[i].isStopped()) ? notFinished : true;
                        // 如果下载失败,再重新下载
                        if (segments[i] != null && segments[i].getDownloaded() < 0) {
                            // The replacement resumes from the last progress saved for the same
                            // 1-based segment id.
                            segments[i] = new RangeDownloadThread(this, url, tempFile, segmentLength, segmentProgress.get(i
                                            + 1), i + 1,

                            new DownloadListener() {
                                @Override
                                public void onProgress(int bytesDownloaded) {
                                    synchronized (lock) {
                                        completedBytes = completedBytes + bytesDownloaded;
                                        listener.onProgress(completedBytes);
                                        if (completedBytes >= totalSize) {
                                            listener.onFinished(tempFile);
                                            // 正常情况下完成下,否则为取消下载
                                            if (!cancelled) {
                                            	database.updateStateByAppId(appId, 2);
                                            } else {// 取消删除文件并在数据库中删除任务
                                                database.deleteWhere("appId", appId);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFinished(File downloadedFile) {
                                    // do nothing
                                }

                                @Override
                                public void onLengthKnown(int totalSize) {
                                    // do nothing
                                }
                                
                                @Override
                                public void onError() {
                                	listener.onError();
                                }

                            });

                            segments[i].start();
                        }
                    }
                }
            }

           

        } catch (Exception e) {
            if (listener != null) {
                listener.onError();
            }
        }

        // Returns restored bytes plus every delta added through addProgress, even when an error
        // was reported.
        return downloadedBytes;
    }

    /**
     * The flag is set first, so the wait loop exits and completion callbacks take the delete
     * branch; threads check their own flag only between reads.
     */
    public void cancel() {
        cancelled = true;
        for (int i = 0; i < segments.length; i++) {
            if (segments[i] != null && !segments[i].isStopped()) {
                segments[i].stopDownload();
                segments[i] = null;
            }
        }

        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
        }
        
        database.deleteWhere("appId", appId);
    }

    /**
     * If everything is already downloaded, the task is only marked with state 2; otherwise live
     * threads are paused and state 3 is written.
     */
    public void pause() {
        // 无法暂停
        if (downloadedBytes == totalSize) {
        	database.updateStateByAppId(appId, 2);
        } else {
            paused = true;
            for (int i = 0; i < segments.length; i++) {
                if (segments[i] != null && !segments[i].isStopped()) {
                    segments[i].pause();
                }
            }
            database.updateStateByAppId(appId, 3);
        }
    }

    /**
     * The caller supplies the state to restore, normally the one held before pause wrote 3.
     */
    public void resume(int oldStatus) {
        // 无法恢复下载
        if (downloadedBytes == totalSize) {
        	database.updateStateByAppId(appId, 2);
        } else {
            paused = false;
            for (int i = 0; i < segments.length; i++) {
                if (segments[i] != null && !segments[i].isStopped()) {
                    segments[i].resumeDownload();
                }
            }
            database.updateStateByAppId(appId, oldStatus);
        }
    }
    
    public HashMap<String, String> getParams() {
		return params;
	}

}
