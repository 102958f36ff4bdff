/*
 * Holds one download as an ORMLite row in download_entry. The app fields are set at construction,
 * and the download code updates the progress and state fields. Identity is the id string: it is
 * the primary key and the only field that equals and hashCode read, so two objects with the same
 * id are equal whatever their progress. reset clears the progress and state while keeping the app
 * fields.
 */
package com.dalsaria.flames.phrike.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/** 下载项，以id为唯一标识 */
@DatabaseTable(tableName = "download_entry")
public class DownloadEntry implements Serializable {

    /**
     * Primary key; DownloadDb findById, createOrUpdate and deleteById all key on it.
     */
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String icon;
    @DatabaseField
    public String packName;
    @DatabaseField
    public String version;
    @DatabaseField
    public int size;
    @DatabaseField
    public String url1;
    @DatabaseField
    public String url2;
    @DatabaseField
    public String url3;
    @DatabaseField
    public String md5v;
    @DatabaseField
    public String appType;
    @DatabaseField
    public String tempUrl;
    @DatabaseField
    public String filePath;
    /**
     * Stored as the constant's name text, so existing rows depend on the DownloadStatus names
     * staying unchanged.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    public DownloadStatus status = DownloadStatus.idle;
    @DatabaseField
    public int currentLength;
    @DatabaseField
    public int totalLength;
    @DatabaseField
    public double progress;
    @DatabaseField
    public int tryTimes;
    @DatabaseField
    public boolean isPaused;
    @DatabaseField
    public boolean isCancelled;

    public DownloadEntry() {
    }

    /**
     * Watch the parameter order: filePath sits between url1 and url2.
     */
    public DownloadEntry(String id, String icon, String packName, String version, int size, String url1,
                         String filePath, String url2, String url3, String md5v, String appType) {
        this.id = id;
        this.icon = icon;
        this.packName = packName;
        this.version = version;
        this.size = size;
        this.url1 = url1;
        this.filePath = filePath;
        this.url2 = url2;
        this.url3 = url3;
        this.md5v = md5v;
        this.appType = appType;
    }

    /** 回到未下载状态：无进度，无文件 */
    public void reset() {
        // Only progress and state fields are cleared; id, urls and other app fields are kept, and
        // filePath becomes an empty string rather than null.
        status = DownloadStatus.idle;
        currentLength = 0;
        totalLength = 0;
        progress = 0;
        tryTimes = 0;
        isPaused = false;
        isCancelled = false;
        filePath = "";
    }

    @Override
    public boolean equals(Object o) {
        // An entry with a null id is equal to nothing, not even to itself.
        return o instanceof DownloadEntry && id != null && id.equals(((DownloadEntry) o).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, consistent with equals for non-null ids.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "DownloadEntry{id=" + id + ", packName=" + packName + ", status=" + status
                + ", " + currentLength + "/" + totalLength + ", progress=" + progress
                + ", tryTimes=" + tryTimes + ", filePath=" + filePath + "}";
    }
}
