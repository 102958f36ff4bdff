/*
 * Turns app metadata into an AppDownloadState and carries out the action that state implies.
 * buildAppEntry reuses the download record DownloadManager already holds for the id, or creates a
 * new one. dispatchAppAction then branches first on the app status and then on the download
 * status: it installs, starts, resumes or pauses a download, or launches an installed app.
 * handleAppAction wraps that dispatch in an Observable so that it runs when subscribed.
 */
package com.dalsaria.flames.provider.message.impl;

import android.content.Context;

import com.dalsaria.flames.phrike.core.DownloadManager;
import com.dalsaria.flames.phrike.entity.DownloadEntry;
import com.dalsaria.flames.provider.dal.util.AppUtil;
import com.dalsaria.flames.provider.app.model.AppDownloadState;
import com.dalsaria.flames.provider.message.repository.AppDownloadRepository;
import com.dalsaria.flames.ui.util.ApkInstaller;

import java.io.File;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

public class AppDownloadRepositoryImpl implements AppDownloadRepository {

    // 构造应用下载状态（已有下载记录时沿用该记录）
    @Override
    public AppDownloadState buildAppEntry(Integer id,
                                          String icon,
                                          String apkUrl,
                                          String filePath,
                                          Long apkSize,
                                          String version,
                                          String packName,
                                          Integer appType) {
        AppDownloadState appDownloadState = new AppDownloadState(packName, appType);

        // The lookup key is the id as a string, so a null id is looked up as "null".
        DownloadEntry downloadEntry = DownloadManager.getInstance().queryDownloadEntry(id + "");

        if(downloadEntry != null){
            appDownloadState.setAppEntity(downloadEntry);
        }else{
            // apkSize is unboxed only on this branch, so a null size throws only when no record
            // exists; intValue keeps the low 32 bits, so a size above Integer.MAX_VALUE wraps
            // around.
            appDownloadState.setAppEntity(new DownloadEntry(id + "", icon, packName, version, apkSize.intValue(), apkUrl, filePath, "", "", "", appType + ""));
        }
        return appDownloadState;
    }

    @Override
    public Observable<AppDownloadState> handleAppAction(Context context ,AppDownloadState appDownloadState) {
        // The action runs in doOnNext on the subscriber's thread and only on subscription;
        // afterwards the same state object is emitted.
        return Observable.just(appDownloadState).doOnNext(new Consumer<AppDownloadState>() {
            @Override
            public void accept(AppDownloadState appDownloadState){
                dispatchAppAction(context, appDownloadState);
            }
        });
    }

    /**
     * update and notInstalled share the download path; installed launches the app; any other
     * status does nothing. The input object is returned either way.
     */
    public AppDownloadState dispatchAppAction(Context context ,AppDownloadState appDownloadState){
        switch (appDownloadState.appStatus){
            case update://更新
            case notInstalled://未安装（处理下载安装）
                handleDownloadEntry(context, appDownloadState);
                break;
            case installed://已安装
                launchApp(context, appDownloadState.getPackageName());
                break;
        }
        return appDownloadState;
    }


    // 处理下载实体
    private AppDownloadState handleDownloadEntry(Context context ,AppDownloadState appDownloadState) {

        DownloadEntry downloadEntry = null;
        if ((downloadEntry = appDownloadState.getAppEntity()) != null) {
            // Download status selects the step: completed installs the file, idle queues a new
            // download, paused resumes, and resumed, waiting or downloading pause, so repeated
            // taps toggle between running and paused. Other statuses are left as they are.
            switch (downloadEntry.status) {
                case completed:
                    ApkInstaller.install(context, new File(downloadEntry.filePath), downloadEntry.packName, true);
                    break;
                case idle:
                    DownloadManager.getInstance().add(downloadEntry);
                    break;
                case paused:
                    DownloadManager.getInstance().resume(downloadEntry);
                    break;
                case resumed:
                case waiting:
                case downloading:
                    DownloadManager.getInstance().pause(downloadEntry);
                    break;
            }
        }
        return appDownloadState;
    }

    // 启动应用
    public void launchApp(Context context, String packageName) {
        AppUtil.runApp(context, packageName);
    }
}
