/*
 * Holds one app's display state for the UI. It combines the app's install status, looked up once
 * from its package name and code, with the install flags and the current download entry. Each
 * setter that changes one of these inputs (entry, installing, install waiting) calls
 * updateStatusType. That method picks an AppStatusType by priority: install activity first, then
 * uninstall, then the download entry's status. getAppStatusStr reads the chosen label, and a
 * per-instance text such as a progress percentage can replace the enum's shared text.
 */
package com.dalsaria.flames.provider.app.model;

import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.phrike.entity.DownloadStatus;
import com.dalsaria.flames.provider.dal.util.AppStatusUtil;

import java.io.Serializable;

/**
 * 用来对表现层展现的app相关属性的包装
 */
public class AppDownloadState implements Serializable {
    /**
     * Starts as IDEL and keeps its last value whenever updateStatusType finds nothing to apply,
     * such as an unknown app status or a null entry.
     */
    AppStatusType emAppStatusType;
    /**
     * Per-instance label override; null means the enum constant's text is used.
     */
    private String statusText;
    /**
     * Public, and in this class set only in the constructor; assigning it later does not recompute
     * the type until one of the setters runs.
     */
    public AppStatus appStatus;
    DownloadEntry appEntity;
    boolean isInstalling;
    /**
     * isUninstalling has no setter here; fields without private can be changed from the same
     * package, but doing so skips the recompute that the setters perform.
     */
    boolean isUninstalling;
    private boolean isInstallWaiting;
    private String packageName;
    private int appCode;

    public AppDownloadState(String packageName, int appCode) {
        this.emAppStatusType = AppStatusType.IDEL;
        this.appStatus = AppStatus.unknown;
        // The unknown default is replaced at once by the looked-up status; the type is derived
        // only after all fields are set, so updateStatusType must run last.
        this.appStatus = AppStatusUtil.getAppStatus(packageName, appCode);
        this.packageName = packageName;
        this.appCode = appCode;

        // With no entry and no flags, notInstalled, update and unknown all stay IDEL here, while
        // installed becomes INSTALLED_RUN.
        updateStatusType();
    }


    public DownloadEntry getAppEntity() {
        return appEntity;
    }

    public void setAppEntity(DownloadEntry appEntity) {
        this.appEntity = appEntity;

        updateStatusType();
    }

    public void setInstalling(boolean isInstalling) {
        this.isInstalling = isInstalling;

        updateStatusType();
    }

    public void setInstallWaiting(boolean isInstallWaiting) {
        this.isInstallWaiting = isInstallWaiting;

        updateStatusType();
    }

    public void setEmAppStatusType(AppStatusType emAppStatusType) {
        this.emAppStatusType = emAppStatusType;
        // Clears any override so a stale label cannot outlive its state: after a download showing
        // 37.46% is paused, the text falls back to the DOWNLOAD_PAUSED label.
        this.statusText = null;
    }

    /**
     * text labels this state only; the shared enum constant keeps its own.
     */
    public void setEmAppStatusType(AppStatusType emAppStatusType, String text) {
        this.emAppStatusType = emAppStatusType;
        this.statusText = text;
    }

    public String getAppStatusStr() {
        // Reads the enum's text field directly, which works because both types share a package.
        return statusText != null ? statusText : emAppStatusType.text;
    }

    public AppStatusType getEmAppStatusType() {
        return emAppStatusType;
    }


    /**
     * 更新状态
     * 主要是下载状态和安装状态，且下载状态在安装状态之后
     */
    private void updateStatusType() {
        // Unknown app status hits the default branch and leaves the type unchanged. For
        // notInstalled the uninstall flag is not consulted, and for installed the entry and
        // install flags are ignored.
        switch (appStatus) {
            case notInstalled:     //未安装
                if (isInstalling) {
                    setEmAppStatusType(AppStatusType.INSTALLING);
                } else if (isInstallWaiting) {
                    setEmAppStatusType(AppStatusType.INSTALL_WAITING);
                } else {
                    // The download state is used only once no install is running or queued.
                    applyEntryStatus(appEntity);
                }

                break;
            case update:          //需要更新
                if (isInstalling) {             //安装中, 忽略后续状态
                    setEmAppStatusType(AppStatusType.INSTALLING);
                } else if (isInstallWaiting) {  //安装等待中, 忽略后续状态
                    setEmAppStatusType(AppStatusType.INSTALL_WAITING);
                } else if (isUninstalling) {
                    setEmAppStatusType(AppStatusType.UNINSTALLING);
                } else {
                    applyEntryStatus(appEntity);
                }

                break;
            case installed:      //已安装
                if (isUninstalling) {
                    setEmAppStatusType(AppStatusType.UNINSTALLING);
                } else {
                    setEmAppStatusType(AppStatusType.INSTALLED_RUN);
                }
                break;
            default:
                break;
        }
    }

    private void applyEntryStatus(DownloadEntry entry) {
        // A null entry changes nothing, so the previous type and text remain.
        if (entry != null) {
            DownloadStatus downloadStatus = entry.status;

            switch (downloadStatus) {
                case start:
                    setEmAppStatusType(AppStatusType.DOWNLOAD_START);
                    break;
                case idle:
                    // An idle entry reads differently per status: for an app needing an update it
                    // shows the update action, otherwise the plain download action.
                    if (appStatus == AppStatus.update) {
                        setEmAppStatusType(AppStatusType.INSTALLED_UPDATE);
                    } else {
                        setEmAppStatusType(AppStatusType.DOWNLOAD_IDEL);
                    }
                    break;
                case waiting:
                    setEmAppStatusType(AppStatusType.DOWNLOAD_WAITING);
                    break;
                case cancelled:
                    setEmAppStatusType(AppStatusType.DOWNLOAD_CANCELLED);
                    break;
                case pauseding:
                    setEmAppStatusType(AppStatusType.DOWNLOAD_PAUSING);
                    break;
                case paused:
                    setEmAppStatusType(AppStatusType.DOWNLOAD_PAUSED);
                    break;
                case resumed:
                    setEmAppStatusType(AppStatusType.DOWNLOAD_RESUMED);
                    break;
                case connecting:
                    setEmAppStatusType(AppStatusType.DOWNLOAD_CONNECTING);
                    break;
                case downloading:
                    // Formats progress with two decimals and passes the percent sign as the second
                    // argument, so 37.456 becomes 37.46%. This is the only case in this method
                    // that sets a text override.
                    setEmAppStatusType(AppStatusType.DOWNLOAD_DOWNLOADING, String.format(downloadProgressFormat(), entry.progress, "%"));
                    break;
                case completed:
                    setEmAppStatusType(AppStatusType.DOWNLOAD_COMPLETED);
                    break;
                case error:
                    setEmAppStatusType(AppStatusType.DOWNLOAD_ERROR);
                    break;
                default:
                    // Any other DownloadStatus value maps to UNKNOW.
                    setEmAppStatusType(AppStatusType.UNKNOW);
            }
        }
    }

    /**
     * Public and overridable; a replacement must still accept a number followed by a string,
     * matching the arguments passed in applyEntryStatus.
     */
    public String downloadProgressFormat() {
        return "%.2f%s";
    }

    /**
     * cast progress to integer
     */
    public int getDownloadProgress() {
        // The cast truncates toward zero, so 99.9 reports 99; without an entry the progress is 0.
        return
                appEntity == null
                        ?
                        0
                        :
                        (int) appEntity.progress;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getAppCode() {
        return appCode;
    }

    public void setAppCode(int appCode) {
        this.appCode = appCode;
    }

    @Override
    public String toString() {
        // Prints the entry and the type, the type through its text; any override text is not
        // included.
        return "AppDownloadComb{" +
                "appEntity=" + appEntity +
                ", emAppStatusType=" + emAppStatusType +
                '}';
    }

    /**
     * app安装状态标记
     */
    public enum AppStatus {

        notInstalled,       //未安装
        update,             //需要更新
        installed,          //已经安装, 无需更新
        /**
         * unknown has no case in updateStatusType, so it never changes the displayed type.
         */
        unknown;            //未知
    }

}
