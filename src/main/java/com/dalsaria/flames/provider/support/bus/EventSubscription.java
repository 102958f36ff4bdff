/*
 * Builder around an Observable for one event type: observeOn and doOnNext each wrap the stored
 * observable. subscribe then attaches a Subscriber and keeps the Disposable that
 * EventBus.unregister disposes. Steps apply in call order, so a doOnNext placed after observeOn
 * runs on that scheduler. An error anywhere in the chain is logged with the subscriber id and ends
 * that subscription.
 */
package com.dalsaria.flames.provider.support.bus;

import com.dalsaria.flames.provider.dal.util.LogUtils;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * 某一事件类型的订阅链: 先配置线程和处理步骤, 最后 subscribe(Subscriber) 订阅
 */
public class EventSubscription<T> {

    private Observable<T> observable;

    /**
     * Package-private so EventBus can dispose it; a second subscribe call overwrites it.
     */
    Disposable disposable;

    EventSubscription(Observable<T> observable) {
        this.observable = observable;
    }

    /**
     * 切换后续步骤的线程
     */
    public EventSubscription<T> observeOn(Scheduler scheduler) {
        observable = observable.observeOn(scheduler);
        return this;
    }

    /**
     * 每个事件先经过的处理步骤
     */
    public EventSubscription<T> doOnNext(Consumer<? super T> consumer) {
        observable = observable.doOnNext(consumer);
        return this;
    }

    public EventSubscription<T> subscribe(final Subscriber<T> subscriber) {
        disposable = observable.subscribe(new Consumer<T>() {
            @Override
            public void accept(T t) {
                subscriber.onEvent(t);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                LogUtils.d("EventSubscription", "subscriber " + subscriber.id + " failed: " + throwable);
            }
        });
        return this;
    }

    /**
     * Inner, non-static class, so creating one needs an EventSubscription instance; the id appears
     * only in the error log.
     */
    public abstract class Subscriber<S> {

        final int id;

        public Subscriber(int id) {
            this.id = id;
        }

        public abstract void onEvent(S s);
    }
}
