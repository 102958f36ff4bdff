/*
 * An ORMLite row for one download, keyed by url, which DBController stores and looks up by that
 * key. trytimes, isPaused and isCannceled have no DatabaseField, so they live only in memory and
 * come back at their defaults from a query.
 */
package com.bridelor.downloader.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "download_entry")
public class DownloadEntry implements Serializable {
    @DatabaseField(id = true)
    public String url;
    @DatabaseField
    public String reurl;
    @DatabaseField
    public String reurl2;
    @DatabaseField
    public String packName;
    @DatabaseField
    public DownloadStatus status;
    @DatabaseField
    public int currentLength;
    @DatabaseField
    public int totalLength;
    @DatabaseField
    public double progress;
    @DatabaseField
    public String filePath;
    @DatabaseField
    public String md5v;
    @DatabaseField
    public String tempurl;
    public int trytimes;
    public boolean isPaused;
    public boolean isCannceled;
}
