package com.dalsaria.flames.provider.message.repository;

import android.content.Context;

import c.a.i_2;

import com.dalsaria.flames.provider.app.model.AppDownloadState;

public interface AppDownloadRepository {
    AppDownloadState buildAppEntry(Integer appId, String icon, String apkUrl, String filePath, Long apkSize, String version, String packName, Integer appType);
    i_2<AppDownloadState> handleAppAction(Context context, AppDownloadState appDownloadState);
}
