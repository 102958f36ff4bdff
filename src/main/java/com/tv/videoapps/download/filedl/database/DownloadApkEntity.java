/*
 * Maps one row of the download_apk table through ORMLite annotations: a generated id, the app and
 * thread the row belongs to, byte counts, the url, a state code, the package name and the
 * isNotInstall flag. Callers build rows with the full constructor and afterwards change only
 * downloadLength, fileLength and state through the setters.
 */
package com.tv.videoapps.download.filedl.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 下载表：每个应用每条下载线程一行
 * state 0 下载中，1 等待，2 完成，3 暂停
 */
@DatabaseTable(tableName = "download_apk")
public class DownloadApkEntity {
	/**
	 * generatedId lets the database assign id on insert, so the full constructor leaves it at 0.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private int appId;
	@DatabaseField
	private int threadId;
	@DatabaseField
	private int downloadLength;
	@DatabaseField
	private int fileLength;
	@DatabaseField
	private String downloadUrl;
	@DatabaseField
	private int state;
	@DatabaseField
	private String packName;
	@DatabaseField
	private boolean isNotInstall;

	/**
	 * ORMLite needs a no-argument constructor to build entities when it reads rows.
	 */
	public DownloadApkEntity() {
	}

	public DownloadApkEntity(int appId, int threadId, int downloadLength, int fileLength, String downloadUrl,
			int state, String packName, boolean isNotInstall) {
		this.appId = appId;
		this.threadId = threadId;
		this.downloadLength = downloadLength;
		this.fileLength = fileLength;
		this.downloadUrl = downloadUrl;
		this.state = state;
		this.packName = packName;
		this.isNotInstall = isNotInstall;
	}

	public int getAppId() {
		return appId;
	}

	public int getThreadId() {
		return threadId;
	}

	public int getDownloadLength() {
		return downloadLength;
	}

	public void setDownloadLength(int downloadLength) {
		this.downloadLength = downloadLength;
	}

	public void setFileLength(int fileLength) {
		this.fileLength = fileLength;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getPackName() {
		return packName;
	}
}
