/*
 * Lists the statuses the UI can show for an app, each pairing an integer code with a display label
 * that toString returns.
 */
package com.dalsaria.flames.provider.app.model;

/**
 * app状态类型
 */

public enum AppStatusType {

    DOWNLOAD_IDEL(0, "下载"),
    DOWNLOAD_WAITING(1, "等待中.."),
    DOWNLOAD_START(2, "准备下载"),
    DOWNLOAD_CONNECTING(3, "正在连接"),
    DOWNLOAD_DOWNLOADING(4, "下载中"),
    DOWNLOAD_PAUSING(5, "正在暂停"),
    DOWNLOAD_PAUSED(6, "已暂停"),
    DOWNLOAD_RESUMED(7, "恢复下载"),
    DOWNLOAD_COMPLETED(8, "安装"),
    DOWNLOAD_ERROR(9, "下载出错"),
    DOWNLOAD_CANCELLING(10, "正在取消"),
    DOWNLOAD_CANCELLED(11, "已取消"),
    INSTALLED_RUN(12, "运行"),
    INSTALLED_UPDATE(13, "更新"),
    INSTALL_WAITING(14, "等待安装"),
    INSTALLING(15, "正在安装"),
    INSTALL_ERROR(16, "安装失败"),
    UNINSTALLING(17, "正在卸载"),

    /**
     * Shares its label with DOWNLOAD_IDEL but is the starting value AppDownloadState uses before
     * any status is applied.
     */
    IDEL(18, "下载"),

    /**
     * Code -1 lies outside the 0 to 18 range of the other constants.
     */
    UNKNOW(-1, "..");


    int code;
    String text;

    AppStatusType(int i, String s) {
        this.code = i;
        this.text = s;
    }

    public String getText() {
        return text;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return text;
    }
}
