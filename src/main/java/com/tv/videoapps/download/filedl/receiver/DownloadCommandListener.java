package com.tv.videoapps.download.filedl.receiver;

/**
 * 下载管理命令监听接口
 *
 */
public interface DownloadCommandListener {
	/** 
	 * 删除下载
	 *  @param downloadUrl 下载链接
	 *  @param packName 包名
	 */
	void cancelDownload(String downloadUrl,String packName);
	/** 
	 * 暂停下载
	 *  @param downloadUrl 下载链接
	 */
	void pauseDownload(String downloadUrl);
	/** 
	 * 更新下载状态
	 *  @param downloadUrl 下载链接
	 *  @param state 下载状态
	 */
	void updateDownloadState(String downloadUrl,int state);
}
