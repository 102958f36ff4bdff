/*
 * Serializable message put on the EventBus for download progress. It pairs a type string from the
 * constants below with the affected entry and an optional message. The type is fixed at
 * construction, while the entry and message can be replaced. DownloadListener posts the start,
 * complete and update types.
 */
package com.dalsaria.flames.provider.download.control.listener;

import com.dalsaria.flames.phrike.entity.DownloadEntry;

import java.io.Serializable;

public class DownloadEvent implements Serializable {

    /**
     * 下载事件类型：开始
     */
    public static final String EVENT_TYPE_START = "event_type_start";

    /**
     * 下载事件类型：完成
     */
    public static final String EVENT_TYPE_COMPLETE = "event_type_complete";

    /**
     * 下载事件类型：更新
     */
    public static final String EVENT_TYPE_UPDATE = "event_type_update";

    /**
     * 下载事件类型：错误
     */
    public static final String EVENT_TYPE_ERROR = "event_type_error";

    /**
     * 下载事件类型：追踪
     */
    public static final String EVENT_TYPE_TRACE = "event_type_trace";

    /**
     * 下载事件类型
     */
    private final String type;

    /**
     * 事件消息
     */
    private String message;

    /**
     * app对象
     */
    private DownloadEntry downloadEntry;


    /**
     * Leaves message null.
     */
    public DownloadEvent(String type, DownloadEntry apkEntity) {
        this.type = type;
        this.downloadEntry = apkEntity;
    }

    public DownloadEvent(String type, String message, DownloadEntry apkEntity) {
        this.type = type;
        this.message = message;
        this.downloadEntry = apkEntity;
    }


    /**
     * Returns the entry that was passed in or last set.
     */
    public DownloadEntry getApkEntity() {
        return downloadEntry;
    }

    public void setApkEntity(DownloadEntry downloadEntry) {
        this.downloadEntry = downloadEntry;
    }


    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
