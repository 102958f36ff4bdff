/*
 * Provides one shared OrmLite SQLite helper for the download database, reference-counted so that
 * several users can open and close it independently. Each getInstance call increments openCount
 * and each close decrements it. The connection is closed, and the singleton and cached Dao are
 * dropped, only when the count reaches zero; for example, two getInstance calls followed by one
 * close leave it open.
 */
package com.tv.videoapps.download.filedl.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载数据库管理类
 * 使用OrmLite框架实现
 */
public class DownloadDbHelper extends OrmLiteSqliteOpenHelper{

	private static final AtomicInteger openCount = new AtomicInteger(0);
	private static DownloadDbHelper instance = null;
	/**
	 * 下载表
	 */
	private Dao<DownloadApkEntity, Integer> apkDao = null;

	/**
	 * 构造函数
	 * @param context
	 */
	private DownloadDbHelper(Context context) {
		// Sets the database file name and schema version; a higher version makes onUpgrade run.
		super(context, "downloadapklog.db", null, 3);
	}

	/**
	 * 获取DownloadDbHelper单例
	 * @param context
	 * @return
	 */
	public static synchronized DownloadDbHelper getInstance(Context context) {
		if (null == instance) {
			instance = new DownloadDbHelper(context);
		}
		openCount.incrementAndGet();
		return instance;
	}

	/**
	 * 创建表的方法
	 */
	@Override
	public void onCreate(SQLiteDatabase database,ConnectionSource connectionSource) {
		try {
			Log.i(DownloadDbHelper.class.getName(),"onCreate");
			TableUtils.createTable(connectionSource, DownloadApkEntity.class);
		} catch (SQLException e) {
			Log.e(DownloadDbHelper.class.getName(),"Can't create database", e);
			// Rethrown so that opening the database fails instead of continuing without the table.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 在版本更新时调用的方法
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,int oldVersion, int newVersion) {
		try {
			Log.i(DownloadDbHelper.class.getName(),"onUpgrade");
			// Drops and recreates the table, so a version change discards every stored download
			// row; true ignores a missing table.
			TableUtils.dropTable(connectionSource, DownloadApkEntity.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(DownloadDbHelper.class.getName(),"Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取下载表操作类
	 * @return
	 * @throws SQLException
	 */
	public Dao<DownloadApkEntity, Integer> getApkDao() throws SQLException {
		if (null == apkDao) {
			apkDao = getDao(DownloadApkEntity.class);
		}
		return apkDao;
	}

	/**
	 * 关闭数据库连接
	 */
	@Override
	public void close() {
		// Locks the same class monitor as the static synchronized getInstance, so counting and
		// resetting cannot interleave with it.
		synchronized (DownloadDbHelper.class) {
			if (openCount.decrementAndGet() == 0) {
				super.close();
				apkDao = null;
				instance = null;
			}
		}
	}
}
