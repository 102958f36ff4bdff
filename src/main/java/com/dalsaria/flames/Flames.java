/*
 * Singleton entry point for the message SDK. init hands the stored context and ids to
 * DownloadController, then streams message pages from a repository. Each page is delivered on the
 * main thread, kept as the latest page and passed to every registered callback. A callback
 * registered later receives that latest page at once.
 */
package com.dalsaria.flames;

import android.content.Context;

import com.dalsaria.flames.provider.config.DownloadController;
import com.dalsaria.flames.provider.dal.net.http.entity.message.ALLMessagePageData;
import com.dalsaria.flames.provider.message.impl.MessageRepositoryImpl;
import com.dalsaria.flames.provider.message.listener.MessagePageCallback;
import com.dalsaria.flames.provider.support.rx.observer.NextObserver;
import com.dalsaria.flames.provider.support.rx.observer.Schedulers;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

/**
 * 消息SDK入口: setContext, setChannel(设备id), setAppId(渠道) 设置后 init() 初始化, 读取本地消息并拉取新消息,
 * 每次得到的消息页交给 registerMessagePageCallback 注册的接收者
 */
public class Flames {

    private static final Flames INSTANCE = new Flames();

    /**
     * A plain list, used both by registration and by delivery on the main thread, which is why
     * registration is expected on the main thread too.
     */
    private final List<MessagePageCallback> callbacks = new ArrayList<>();
    private Context context;
    private String channel;
    private String appId;
    /**
     * The latest page received, so that a callback registered after delivery can still get it.
     */
    private ALLMessagePageData pageData;

    public static Flames getInstance() {
        return INSTANCE;
    }

    public Flames setContext(Context context) {
        this.context = context;
        return this;
    }

    public Flames setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public Flames setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public void init() {
        // Reads the fields only once, so the setters must run before init; later setter calls
        // never reach the controller.
        DownloadController.getInstance().init(context, appId, channel);

        // onErrorResumeNext turns a failed local read into an empty stream, so the fetch still
        // runs. concatWith subscribes to the fetch only after the local stream completes, so local
        // pages always arrive before fetched ones.
        MessageRepositoryImpl repository = new MessageRepositoryImpl();
        // 先读本地存储的消息(没有时跳过), 再拉取新消息
        repository.loadLocalMessages()
                .onErrorResumeNext(Observable.<ALLMessagePageData>empty())
                .concatWith(repository.fetchMessages())
                .observeOn(Schedulers.main())
                .subscribe(new NextObserver<ALLMessagePageData>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(ALLMessagePageData allMessagePageData) {
                        pageData = allMessagePageData;
                        // Iterates over a copy, so a callback that registers another callback
                        // during delivery does not break the loop.
                        for (MessagePageCallback callback : new ArrayList<>(callbacks)) {
                            callback.onMessagePage(allMessagePageData);
                        }
                    }
                });
    }

    /**
     * 在主线程注册, 已有消息页时立即交给它
     */
    public void registerMessagePageCallback(MessagePageCallback callback) {
        callbacks.add(callback);
        // A page already received is replayed right away on the caller's thread; a callback
        // registered before any page arrives waits for the next delivery.
        if (pageData != null) {
            callback.onMessagePage(pageData);
        }
    }
}
