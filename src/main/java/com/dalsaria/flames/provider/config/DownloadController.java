/*
 * Process-wide singleton that stores the host's context, app id and channel. Inside init it wires
 * up the download stack in a fixed order: the download manager with its listener, then the package
 * broadcast receiver, UI bootstrap, request handlers and finally the event bus. init must run
 * before getContext, getAppId or getChannel return anything but null.
 */
package com.dalsaria.flames.provider.config;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dalsaria.flames.phrike.core.DownloadManager;
import com.dalsaria.flames.provider.download.control.bridge.RequestRegistry;
import com.dalsaria.flames.provider.download.control.event.PackageChangeReceiver;
import com.dalsaria.flames.provider.download.control.listener.DownloadListener;
import com.dalsaria.flames.provider.support.bus.EventBus;
import com.dalsaria.flames.ui.setup.UiBootstrap;

public class DownloadController {

    private static final String TAG = DownloadController.class.getSimpleName();

    private Context appContext;
    private String appId;
    private String channel;
    private boolean forceInstall;

    public static DownloadController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is initialized on the first getInstance call, so the instance is created
     * lazily and the JVM's class initialization makes that thread-safe.
     */
    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static DownloadController INSTANCE = new DownloadController();
    }

    private DownloadController() {

    }

    public Context getContext() {
        return appContext;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }


    public void init(Context context, String appId, String channel) {

        // The context is kept as passed, while the download manager receives its application
        // context.
        this.appContext = context;
        this.appId = appId;
        this.channel = channel;

        // 初始化下载库
        DownloadManager.getInstance().register(new DownloadListener(), context.getApplicationContext());

        // 注册应用安装、更新、卸载广播监听
        PackageChangeReceiver packageChangeReceiver = new PackageChangeReceiver();
        // Each call to init registers a further receiver on the given context.
        context.registerReceiver(packageChangeReceiver, packageChangeReceiver.getIntentFilter());


        // UI库初始化
        UiBootstrap.init();

        // 注册请求处理
        RequestRegistry.registerRequestHandlers();

        // 事件总线
        EventBus.init(false);

        // 强制安装开关
        setForceInstall(false);
    }

    /**
     * 是否强制安装
     */
    public DownloadController setForceInstall(boolean forceInstall) {
        // init resets this to false, so any other value must be set after init; returning this
        // allows chained calls.
        this.forceInstall = forceInstall;

        return this;
    }

}
