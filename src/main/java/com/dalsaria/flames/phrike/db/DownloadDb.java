/*
 * Keeps download records and read-message records in one SQLite database, reached through a single
 * shared helper instance. Download entries go through an ORMLite DAO that is created on first use.
 * Every DAO method logs a SQLException and then returns null, an empty list or nothing, so callers
 * never see the exception. Message histories live in a separate table that holds the id and the
 * whole object as JSON, written and read with plain SQLiteDatabase calls.
 */
package com.dalsaria.flames.phrike.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalsaria.flames.phrike.config.DownloadConfig;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.provider.dal.db.model.MessageHistory;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** 下载记录与消息阅读记录的数据库 */
public class DownloadDb extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DownloadDb";

    /**
     * Created by the first getInstance call; the constructor reads DownloadConfig.context at that
     * moment and hands it to the helper.
     */
    private static DownloadDb instance;

    private Dao<DownloadEntry, String> entryDao;

    private DownloadDb() {
        // Database file name and schema version 1; the helper runs onCreate only when the file
        // does not exist yet.
        super(DownloadConfig.context, "phrike_download.db", null, 1);
    }

    /**
     * Synchronized, so concurrent first calls still create just one helper.
     */
    public static synchronized DownloadDb getInstance() {
        if (instance == null) {
            instance = new DownloadDb();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // The download table is built from the DownloadEntry annotations, while
            // message_history is created by hand with id as primary key, which the replace in
            // saveMessageHistory depends on.
            TableUtils.createTable(connectionSource, DownloadEntry.class);
            database.execSQL("CREATE TABLE message_history (id TEXT PRIMARY KEY, data TEXT)");
        } catch (SQLException e) {
            // Wrapped because onCreate cannot declare the checked SQLException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized so the DAO is looked up once even when several threads make their first call
     * together; later calls reuse the cached one.
     */
    private synchronized Dao<DownloadEntry, String> dao() throws SQLException {
        if (entryDao == null) {
            entryDao = getDao(DownloadEntry.class);
        }
        return entryDao;
    }

    public DownloadEntry findById(String id) {
        try {
            // Primary-key lookup on id; null when no row matches or the query fails.
            return dao().queryForId(id);
        } catch (SQLException e) {
            Log.e(TAG, "findById", e);
            return null;
        }
    }

    public DownloadEntry findByUrl(String url) {
        try {
            // Exact match on the url1 column only; SelectArg binds the url as a query argument
            // instead of pasting it into the SQL. When several entries share that url, the first
            // row returned is used.
            List<DownloadEntry> list = dao().queryBuilder().where().eq("url1", new SelectArg(url)).query();
            return list.isEmpty() ? null : list.get(0);
        } catch (SQLException e) {
            Log.e(TAG, "findByUrl", e);
            return null;
        }
    }

    public ArrayList<DownloadEntry> queryAll() {
        try {
            // Copied into a new ArrayList so callers get a mutable list of their own.
            return new ArrayList<>(dao().queryForAll());
        } catch (SQLException e) {
            Log.e(TAG, "queryAll", e);
            return new ArrayList<>();
        }
    }

    /** 没有则插入，有则更新 */
    public void save(DownloadEntry entry) {
        try {
            // Inserts when no row has this id, otherwise overwrites that row.
            dao().createOrUpdate(entry);
        } catch (SQLException e) {
            Log.e(TAG, "save", e);
        }
    }

    public void update(DownloadEntry entry) {
        try {
            // Only changes an existing row with the same id; for an unknown id nothing is written.
            dao().update(entry);
        } catch (SQLException e) {
            Log.e(TAG, "update", e);
        }
    }

    public void delete(String id) {
        try {
            dao().deleteById(id);
        } catch (SQLException e) {
            Log.e(TAG, "delete", e);
        }
    }

    public void saveMessageHistory(MessageHistory messageHistory) {
        ContentValues values = new ContentValues();
        values.put("id", messageHistory.getId());
        // The whole object goes into data as JSON, so only id is a real column.
        values.put("data", new Gson().toJson(messageHistory));
        // CONFLICT_REPLACE: saving the same id twice leaves one row holding the latest data.
        getWritableDatabase().insertWithOnConflict("message_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<MessageHistory> getMessageHistories() {
        List<MessageHistory> list = new ArrayList<>();
        // Every row, only the data column, with no ORDER BY, so the order is not fixed.
        Cursor cursor = getReadableDatabase().query("message_history", new String[]{"data"}, null, null, null, null, null);
        try {
            Gson gson = new Gson();
            while (cursor.moveToNext()) {
                // Column index 0 is data, the only column requested.
                list.add(gson.fromJson(cursor.getString(0), MessageHistory.class));
            }
        } finally {
            // Closed in finally so the cursor is released even if Gson throws while parsing a row.
            cursor.close();
        }
        return list;
    }
}
