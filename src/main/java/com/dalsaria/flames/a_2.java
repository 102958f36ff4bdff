package com.dalsaria.flames;

import android.content.Context;

import com.dalsaria.flames.provider.config.DownloadController;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.message.impl.MessageRepositoryImpl;
import com.dalsaria.flames.provider.support.rx.observer.NextObserver;
import com.dalsaria.flames.provider.support.rx.observer.Schedulers;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

/**
 * 消息SDK入口: a(Context), b(设备id), a(渠道) 设置后 b() 初始化, 读取本地消息并拉取新消息,
 * 每次得到的消息页交给 a(callback) 注册的接收者
 */
public class a_2 {

    private static final a_2 INSTANCE = new a_2();

    private final List<com.dalsaria.flames.provider.a.a.a.b.a_2> callbacks = new ArrayList<>();
    private Context context;
    private String channel;
    private String appId;
    private ALLMessagePageData pageData;

    public static a_2 a() {
        return INSTANCE;
    }

    public a_2 a(Context context) {
        this.context = context;
        return this;
    }

    public a_2 b(String channel) {
        this.channel = channel;
        return this;
    }

    public a_2 a(String appId) {
        this.appId = appId;
        return this;
    }

    public void b() {
        DownloadController.getInstance().init(context, appId, channel);

        MessageRepositoryImpl repository = new MessageRepositoryImpl();
        // 先读本地存储的消息(没有时跳过), 再拉取新消息
        repository.loadLocalMessages()
                .onErrorResumeNext(Observable.<ALLMessagePageData>empty())
                .concatWith(repository.fetchMessages())
                .observeOn(Schedulers.main())
                .subscribe(new NextObserver<ALLMessagePageData>() {
                    @Override
                    public void a(Disposable disposable) {

                    }

                    @Override
                    public void a(ALLMessagePageData allMessagePageData) {
                        pageData = allMessagePageData;
                        for (com.dalsaria.flames.provider.a.a.a.b.a_2 callback : new ArrayList<>(callbacks)) {
                            callback.a(allMessagePageData);
                        }
                    }
                });
    }

    /**
     * 在主线程注册, 已有消息页时立即交给它
     */
    public void a(com.dalsaria.flames.provider.a.a.a.b.a_2 callback) {
        callbacks.add(callback);
        if (pageData != null) {
            callback.a(pageData);
        }
    }
}
