/*
 * Keeps download records in a local SQLite database through ORMLite, in one table of DownloadEntry
 * rows keyed by url. One helper per process is built from the application context. The public read
 * and write methods are synchronized on it, so they also serialize the lazy creation of the cached
 * dao. Database errors in those methods are printed and swallowed.
 */
package com.bridelor.downloader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bridelor.downloader.entities.DownloadEntry;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * the download records, one row an url
 */
public class DBController extends OrmLiteSqliteOpenHelper {
    private static DBController mInstance;
    private Dao<DownloadEntry, String> dao;

    private DBController(Context context) {
        // Database version 1; raising it sends existing installs through onUpgrade, which discards
        // every stored row.
        super(context, "bridelor_download.db", null, 1);
    }

    public static synchronized DBController getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DBController(context.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, DownloadEntry.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, DownloadEntry.class, true);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Recreates the empty table after the drop, which ignores errors so a missing table does
        // not stop the upgrade.
        onCreate(database, connectionSource);
    }

    /**
     * Only reached from the synchronized methods, so the dao is created once and then reused.
     */
    private Dao<DownloadEntry, String> dao() throws SQLException {
        if (dao == null) {
            dao = getDao(DownloadEntry.class);
        }
        return dao;
    }

    public synchronized void newOrUpdate(DownloadEntry entry) {
        try {
            // createOrUpdate inserts when no row has this url yet and otherwise overwrites that
            // row, so saving the same entry twice is harmless.
            dao().createOrUpdate(entry);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public synchronized void delete(DownloadEntry entry) {
        try {
            dao().delete(entry);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public synchronized DownloadEntry queryByUrl(String url) {
        try {
            // Returns null both when no row has this url and when the query fails, so callers
            // cannot tell the two apart.
            return dao().queryForId(url);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
