/*
 * Runs APK downloads in the background; a FileDownloader splits each one across threadCount
 * threads. Every task is stored in the download database, so onCreate can restore rows in state 0
 * as running and rows in state 1 as waiting. A task is a map of downloadurl, appId and packName:
 * activeTasks and pendingTasks hold the in-memory queue, and taskRefs weakly holds downloaders by
 * URL. startTask and startNextPending run a task only while fewer than maxActive are active, and
 * otherwise it waits. Finishing, failing, pausing or canceling a task frees a slot and promotes
 * the first waiting task, and the DownloadCommandListener callbacks carry the commands.
 */
package com.tv.videoapps.download.filedl.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tv.videoapps.MainActivity;
import com.tv.videoapps.config.AppConfig;
import com.tv.videoapps.util.InstallUtils;
import com.tv.videoapps.download.filedl.database.DownloadApkDao;
import com.tv.videoapps.download.filedl.database.DownloadApkEntity;
import com.tv.videoapps.download.filedl.receiver.DownloadCommandListener;
import com.tv.videoapps.download.filedl.receiver.DownloadCommandReceiver;
import com.tv.videoapps.download.filedl.receiver.PackageListener;
import com.tv.videoapps.download.filedl.receiver.PackageReceiver;
import com.tv.videoapps.download.filedl.segment.DownloadListener;
import com.tv.videoapps.download.filedl.segment.FileDownloader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 
 * 应用下载服务
 */
public class DownloadService extends Service implements PackageListener, DownloadCommandListener {
	private final String TAG = "DownloadService";

	/**
	 * 每个任务的下载线程数
	 */
	private int threadCount = 3;
	/** 
	 * 最大的同时下载任务 
	 */
	private int maxActive = 2;
	private Context context;
	/** 
	 * 下载任务表
	 */
	private ArrayList<HashMap<String, String>> activeTasks = null;
	/**
	 * 等待任务
	 */
	private ArrayList<HashMap<String, String>> pendingTasks = null;
	/**
	 * 下载任务引用
	 */
	private HashMap<String,WeakReference<FileDownloader>> taskRefs = null;
	/**
	 * 数据库处理类
	 */
	private DownloadApkDao dao = null; 

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			context = this;
			activeTasks = new ArrayList<HashMap<String, String>>(maxActive);
			pendingTasks = new ArrayList<HashMap<String, String>>();
			taskRefs = new HashMap<String,WeakReference<FileDownloader>>();
			dao = new DownloadApkDao(DownloadService.this);	

			//获取数据库中正在下载的任务
			List<DownloadApkEntity> list =dao.queryWhere("state", 0);
			if(list!=null&&!list.isEmpty()){
				// Each task has one row per thread, so consecutive rows with the same appId
				// collapse into one task: appIds 5,5,5,7,7,7 give tasks 5 and 7.
				int curcomplete_appid=-1;//上一个已处理的appid
				for (DownloadApkEntity item :list) {
					if(curcomplete_appid==item.getAppId())
						continue;
					else
						curcomplete_appid=item.getAppId();
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("downloadurl", item.getDownloadUrl());
					map.put("appId", String.valueOf(item.getAppId()));
					map.put("packName", item.getPackName());

					// Restored running tasks join activeTasks without a maxActive check.
					activeTasks.add(map);
					startDownloadThread(map);		
				}
			}

			//获取等待下载的任务
			List<DownloadApkEntity> pendingList =dao.queryWhere("state", 1);
			if(pendingList!=null&&!pendingList.isEmpty()){
				int curcomplete_appid=-1;//上一个已处理的appid
				for (DownloadApkEntity item :pendingList) {
					if(curcomplete_appid==item.getAppId())
						continue;
					else
						curcomplete_appid=item.getAppId();
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("downloadurl", item.getDownloadUrl());
					map.put("appId", String.valueOf(item.getAppId()));
					map.put("packName", item.getPackName());

					// Waiting tasks fill the slots the running ones left, and the rest queue in
					// memory: with one restored running task, the first waiting task starts and
					// the next one waits.
					if(activeTasks.isEmpty()||activeTasks.size()<maxActive){
						activeTasks.add(map);
						startDownloadThread(map);
					}else{
						pendingTasks.add(map);
					}
				}
			}

			PackageReceiver.register(this, this);
			DownloadCommandReceiver.register(this, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			super.onStartCommand(intent, flags, startId);
			String packName = intent.getStringExtra("packName");
			if(packName!=null){//存在包名时添加任务
				List<DownloadApkEntity> list=dao.queryWhere("packName",packName);
				// Any stored row for the package means the task already exists, so repeated
				// requests for it are ignored.
				if(list==null||list.isEmpty()){//只有当前不存在才可以添加
					int appid = intent.getIntExtra("appId", 0);
					String downloadurl = intent.getStringExtra("downloadurl");
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("downloadurl", downloadurl);
					map.put("appId", String.valueOf(appid));
					map.put("packName", packName);
					String noinstall=intent.getStringExtra("noinstall");
					boolean  isNoInstall=noinstall!=null&&noinstall.equals("true")?true:false;
					startTask(map,isNoInstall);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// START_REDELIVER_INTENT makes the system restart the service and resend the last intent
		// after the process is killed; the row check above then ignores a task that is already
		// stored.
		return START_REDELIVER_INTENT;
	}

	/** 
	 * 启动立即下载的任务，已满时加入等待队列
	 */
	private synchronized void startTask(HashMap<String, String> map,boolean isNoInstall){
		// HashMap equality compares entries, so a map with the same url, appId and packName as a
		// queued one is dropped.
		if(map==null||activeTasks.contains(map)||pendingTasks.contains(map))
			return;
		String downloadurl = map.get("downloadurl");
		int appid=Integer.parseInt(map.get("appId"));
		String packName=map.get("packName");
		if(activeTasks.size()<maxActive){
			if(!activeTasks.contains(map)){
				activeTasks.add(map);
				// Rows are stored with state 0 before the thread starts, so a restart restores the
				// task as running.
				dao.insertForwardThreads(downloadurl,appid,packName,threadCount,isNoInstall);
				startDownloadThread(map);
			}
		}else if (!activeTasks.contains(map)&&!pendingTasks.contains(map)) {
			pendingTasks.add(map);
			// A waiting task gets state-1 rows but no thread until startNextPending promotes it.
			dao.insertSequentialThreads(downloadurl, appid, packName,threadCount, isNoInstall);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the in-memory queues are dropped, and the stored rows remain for the next onCreate;
		// removeActive and startNextPending check for the null lists this leaves.
		activeTasks.clear();
		activeTasks = null;
		pendingTasks.clear();
		pendingTasks = null;
		taskRefs.clear();
		taskRefs = null;

		PackageReceiver.unregister(this);
		DownloadCommandReceiver.unregister(this);
	}
	/**
	 *下载开始
	 */
	private void startDownloadThread(final HashMap<String, String> map) {
		// The FileDownloader is built and started off the calling thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FileDownloader fileDownloader = new FileDownloader(context, AppConfig.cacheDir, threadCount, map);
					// The synchronized command methods also use taskRefs, so writes take the same
					// monitor.
					synchronized (DownloadService.this) {
						// Held weakly by URL: once nothing else references the downloader, get()
						// returns null and the command methods act as if no downloader existed.
						taskRefs.put(map.get("downloadurl"), new WeakReference<FileDownloader>(fileDownloader));
					}
					bindCallbacks(fileDownloader, map);
				} catch (Exception e) {
					e.printStackTrace();
					taskFailed(map);
				}
			}
		}).start();
	}

	/**
	 * 任务结束或失败，移出下载任务表
	 */
	private synchronized boolean removeActive(HashMap<String, String> map) {
		// True only if the map was still active, which lets the finish and failure paths start the
		// next pending task once per task.
		return activeTasks!=null&&activeTasks.remove(map);
	}

	/**
	 * 任务失败：让出位置，删除记录，再按一次可重新下载
	 */
	private void taskFailed(HashMap<String, String> map) {
		if(removeActive(map)){
			startNextPending();
		}
		// Deleting the package's rows lets onStartCommand accept the same package again.
		dao.deleteWhere("packName", map.get("packName"));
		try {
			MainActivity.getInstance().getScreen().markFailed(map.get("packName"));
		} catch (Exception e) {}
	}

	/**
	 * 进入下一个等待下载任务
	 */
	protected  synchronized void startNextPending() {
		// With two active tasks and one pending, nothing happens; once an active task ends, the
		// head of the pending list is promoted.
		if(pendingTasks!=null&&!pendingTasks.isEmpty()&&activeTasks.size()<maxActive){
			HashMap<String, String> pendingTask=pendingTasks.get(0);
			activeTasks.add(pendingTask);
			// Rows are set to state 0 so that a restart treats the promoted task as running.
			dao.updateStateByAppId(Integer.parseInt(pendingTask.get("appId")), 0);
			pendingTasks.remove(0);
			String downloadurl=pendingTask.get("downloadurl");
			// A downloader that is still referenced, such as a paused one, is resumed in place
			// instead of being rebuilt.
			if(taskRefs!=null&&!taskRefs.isEmpty()&&taskRefs.containsKey(downloadurl)){
				FileDownloader fileDownloader=taskRefs.get(downloadurl).get();
				if(fileDownloader!=null){
					fileDownloader.resume(0);
					return;
				}
			}
			startDownloadThread(pendingTask);
		}
	}
	/**
	 * 回调的绑定
	 */
	private void bindCallbacks(final FileDownloader downloader, final HashMap<String, String> map){
		downloader.download(new DownloadListener() {
			@Override
			public void onFinished(File file) {
				// A finish for a task no longer in activeTasks, such as a paused or canceled one,
				// is ignored.
				if(removeActive(map)){
					startNextPending();
					// The .temp file is renamed to .apk, e.g. a.temp to a.apk, and then passed
					// with the package name to InstallUtils.installIfExists.
					File newfile=new File(file.getAbsolutePath().replace(".temp", ".apk"));
					file.renameTo(newfile);
					String packName = map.get("packName");
					InstallUtils.installIfExists(MainActivity.getInstance(), newfile, packName);
					
					try {
						MainActivity.getInstance().getScreen().markFailed(packName);
					} catch (Exception e) {}
				}
			}

			@Override
			public void onProgress(int progress) {
				try {
					String packName = map.get("packName");
					MainActivity.getInstance().getScreen().setProgress(packName, progress);
				} catch (Exception e) {
				}
			}

			@Override
			public void onLengthKnown(int length) {
				try {
					String packName = map.get("packName");
					MainActivity.getInstance().getScreen().setTotal(packName, length);//得到文件长度后更新显示
				} catch (Exception e) {}
			}

			@Override
			public void onError() {
				taskFailed(map);
			}
		});
	}

	private void cancelTask(String url,String packName,boolean isNeedDelDb){
		Log.d("DownloadService", "onCancle ==>" + url);
		// A task with a downloader reference is canceled, removed from activeTasks by package
		// name, and its slot is handed to the next pending task; otherwise the task is looked up
		// in pendingTasks by URL.
		if(taskRefs!=null&&taskRefs.containsKey(url)){//正在下载的任务
			FileDownloader downloader=taskRefs.get(url).get();
			if(downloader!=null){
				downloader.cancel();
			}
			HashMap<String, String> map=null;
			for (int i = 0; i < activeTasks.size(); i++) {
				if(packName.equals(activeTasks.get(i).get("packName"))){
					map=activeTasks.get(i);
					break;
				}
			}
			if(map!=null){
				activeTasks.remove(map);
			}
			taskRefs.remove(url);
			startNextPending();
		}else if (pendingTasks != null) {//removed in queue
			int index = -1;
			for (int i = 0; i < pendingTasks.size(); i++) {
				String downloadurl=pendingTasks.get(i).get("downloadurl");
				if (url.equals(downloadurl)) {
					index = i;
					break;
				}
			}
			if (index >= 0) {
				pendingTasks.remove(index);
			}
		}
		// cancelDownload always passes true, so the task's rows are deleted as well.
		if(isNeedDelDb){
			dao.deleteWhere("packName", packName);
		}
	}

	@Override
	public synchronized void cancelDownload(String url,String packName) {
		cancelTask(url, packName,true);
	}
	@Override
	public synchronized void pauseDownload(String url) {
		if(taskRefs!=null&&taskRefs.containsKey(url)){
			FileDownloader downloader=taskRefs.get(url).get();
			if(downloader!=null){
				downloader.pause();
				// The taskRefs entry stays, so a later promotion or resume reuses this downloader;
				// the stored state is not changed here.
				activeTasks.remove(downloader.getParams());
				startNextPending();
			}
		}
	}
	@Override
	public synchronized void updateDownloadState(String url,int state) {
		if(taskRefs!=null&&taskRefs.containsKey(url)){
			FileDownloader downloader=taskRefs.get(url).get();
			if(downloader!=null){
				// State 0 resumes the download in place and marks the task active without a
				// maxActive check; state 1 queues it and stores state 1; any other state does
				// nothing.
				if(state==0){//恢复下载
					downloader.resume(state);
					if(!activeTasks.contains(downloader.getParams())){
						activeTasks.add(downloader.getParams());
					}
				}else if (state==1) {
					pendingTasks.add(downloader.getParams());
					dao.updateStateByAppId(Integer.parseInt(downloader.getParams().get("appId")), state);
				}
				return;
			}
		}
		// Without a live downloader, the task is rebuilt from its first stored row: state 0 stores
		// it as running and starts a new thread, and state 1 queues it; when there are no rows,
		// nothing changes.
		List<DownloadApkEntity> list = dao.queryWhere("downloadUrl", url);
		HashMap<String, String> map = new HashMap<String, String>();//构建map
		if(list!=null&&!list.isEmpty()){
			DownloadApkEntity item = list.get(0);
			map.put("downloadurl", item.getDownloadUrl());
			map.put("appId", String.valueOf(item.getAppId()));
			map.put("packName", item.getPackName());
			if(state==0){
				activeTasks.add(map);
				dao.updateStateByAppId(item.getAppId(), state);
				startDownloadThread(map);
			}else if (state==1) {
				pendingTasks.add(map);
				dao.updateStateByAppId(item.getAppId(), state);
			}
		}
	}
}
