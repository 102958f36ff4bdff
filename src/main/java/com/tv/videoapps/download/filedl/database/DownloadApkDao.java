/*
 * Wraps the OrmLite Dao for DownloadApkEntity, where one download task is stored as one row per
 * download thread, and those rows share appId, packName and downloadUrl. The Dao comes from the
 * DownloadDbHelper singleton. SQL errors are printed or ignored, and callers see them only as a
 * false return, a null list or no effect. Inserts create rows numbered 1 to threadcount, the
 * progress updates match stored rows against a thread-id-to-length map, and updateStateByAppId
 * sets one state on every row of a task.
 */
package com.tv.videoapps.download.filedl.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载dao类--数据表操作类（一个实体一个表）
 *
 */
public class DownloadApkDao {

	private Dao<DownloadApkEntity, Integer> dao = null;

	/**
	 * 构造函数
	 * @param context
	 */
	public DownloadApkDao(Context context){
		try {
			//通过OrmLite框架获取数据库连接池
			dao = DownloadDbHelper.getInstance(context).getApkDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 插入
	 * @param entity
	 * @return
	 */
	public boolean insert(DownloadApkEntity entity) {
		boolean success = false;
		try {
			// createIfNotExists inserts only when no row has the entity's id and otherwise returns
			// the existing row; in both cases success becomes true.
			dao.createIfNotExists(entity);
			success = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * 更新
	 * @param entity
	 * @return
	 */
	public boolean update(DownloadApkEntity entity) {
		boolean success = false;
		try {
			dao.update(entity);
			success = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * 删除
	 * @param entity
	 * @return
	 */
	public boolean delete(DownloadApkEntity entity) {
		boolean success = false;
		try {
			dao.delete(entity);
			success = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * 删除全部
	 * @return
	 */
	public boolean deleteAll() {
		boolean success = false;
		try {
			// Rows are deleted one at a time through delete(), which only prints its failures, so
			// the result is true unless this initial query fails.
			List<DownloadApkEntity> entities= dao.queryForAll();
			for(DownloadApkEntity item:entities){
				delete(item);
			}
			success = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * where names a column: deleteWhere("packName", p) removes every thread row of package p.
	 */
	public void deleteWhere(String where,Object conpare){
		try {
			DeleteBuilder<DownloadApkEntity,Integer> deleteBuilder=dao.deleteBuilder();
			Where<DownloadApkEntity,Integer> builderwhere=deleteBuilder.where();
			builderwhere.eq(where, conpare);
			deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询
	 * @param where
	 * @param conpare
	 * @return
	 */
	public List<DownloadApkEntity> queryWhere(String where,Object conpare){
		List<DownloadApkEntity> list=null;
		try {
			// A query error yields null rather than an empty list, so callers must check for null.
			list= dao.queryForEq(where, conpare);
		} catch (SQLException e) {
			list= null;
		}
		return list;
	}

	/**
	 * Maps threadId to downloadLength for matching rows and skips threadId 0, so rows for threads
	 * 1, 2, 3 with lengths 100, 200, 0 give {1=100, 2=200, 3=0}. A null query result makes the
	 * loop throw, which is caught, and the empty map is returned.
	 */
	public Map queryThreadProgress(String where,Object condition){
		List<DownloadApkEntity> list=null;
		Map map = null;
		try {
			list=queryWhere(where, condition);
			map=  new HashMap();
			for (DownloadApkEntity entity : list) {
				if(entity.getThreadId() !=0){
					map.put(entity.getThreadId(), entity.getDownloadLength());
				}
			}
		} catch (Exception e) {
		}finally{
			if(list!=null)
				list.clear();
		}
		return map;	
	}
	/**
	 * 更新相同packName[应用]的下载线程进度
	 * @param data 
	 * @param fileLength
	 * @param packName
	 */
	public void updateThreadProgress(Map<Integer, Integer> data,String downloadurl,int fileLength,int appId,String packName){
		try {
			List<DownloadApkEntity> list =queryWhere("packName", packName);
			// For each entry, the first row of this package with that thread id gets the new
			// length and fileLength; entries with no matching row are skipped.
			for (Map.Entry<Integer, Integer> entry : data.entrySet()) {
				int threadid=entry.getKey();
				for (DownloadApkEntity entity : list) {
					if(entity.getThreadId()==threadid){
						entity.setDownloadLength(entry.getValue());
						entity.setFileLength(fileLength);
						dao.update(entity);
						break;
					}
				}
			}
		} catch (SQLException e) {
		}
	}
	/**
	 * 更新下载
	 * @param where
	 * @param condition
	 * @param datas
	 */
	public void updateThreadProgressWhere(String where,Object condition,Map<Integer, Integer> datas){
		try {
			List<DownloadApkEntity> list =queryWhere(where, condition);
			for (Map.Entry<Integer, Integer> entry : datas.entrySet()) {
				int threadid=entry.getKey();
				// Matches rows the same way as updateThreadProgress but leaves fileLength
				// unchanged.
				for (DownloadApkEntity entity : list) {
					if(entity.getThreadId()==threadid){
						entity.setDownloadLength(entry.getValue());
						dao.update(entity);
						break;
					}
				}
			}
		} catch (SQLException e) {
		}
	}
	/**
	 * 添加下载(立即下载)
	 * @param downloadurl
	 * @param appid
	 * @param threadcount
	 * @param isNotInstall
	 */
	public void insertForwardThreads(String downloadurl,int appid, String packName, int threadcount,boolean isNotInstall){
		try{
			// Thread ids start at 1, so no row here has id 0, the id queryThreadProgress skips;
			// threadcount 3 yields rows 1, 2 and 3 with zero lengths.
			for (int i = 1; i <=threadcount; i++) {
				insert(new DownloadApkEntity(appid,i,0,0,downloadurl,0,packName, isNotInstall));
			}	
		}catch (Exception e) {
		}
	}
	/**
	 * 添加下载(排队等待)
	 * @param downloadurl
	 * @param appid
	 * @param threadcount
	 * @param isNotInstall
	 */
	public void insertSequentialThreads(String downloadurl,int appid,  String packName, int threadcount,boolean isNotInstall){
		try{
			for (int i = 1; i <=threadcount; i++) {
				// Differs from insertForwardThreads only in the sixth constructor argument, which
				// is 1 here instead of 0.
				insert(new DownloadApkEntity(appid,i,0,0,downloadurl,1,packName, isNotInstall));
			}
		}catch (Exception e) {
		}
	}
	/**
	 * 暂停 和 等待
	 * @param appid
	 * @param state
	 */
	public synchronized void updateStateByAppId(int appid,int state){
		// Every row of the appId gets the state, so all thread rows of a task change together;
		// when there are no rows, nothing changes.
		List<DownloadApkEntity> list=queryWhere("appId", appid);
		if(list!=null&&!list.isEmpty()){
			for (DownloadApkEntity entity :list ) {
				entity.setState(state);
				update(entity);
			}
		}
	}
}
