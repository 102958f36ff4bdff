/*
 * Declares how an app download state is built from app metadata and how the action it implies is
 * run, returning that state through an Observable.
 */
package com.dalsaria.flames.provider.message.repository;

import android.content.Context;

import io.reactivex.Observable;

import com.dalsaria.flames.provider.app.model.AppDownloadState;

public interface AppDownloadRepository {
    AppDownloadState buildAppEntry(Integer appId, String icon, String apkUrl, String filePath, Long apkSize, String version, String packName, Integer appType);
    Observable<AppDownloadState> handleAppAction(Context context, AppDownloadState appDownloadState);
}
