package com.dalsaria.flames.provider.support.bus;

import com.dalsaria.flames.provider.dal.util.LogUtils;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * 某一事件类型的订阅链: 先配置线程和处理步骤, 最后 a(Subscriber) 订阅
 */
public class EventBus2<T> {

    private Observable<T> observable;

    Disposable disposable;

    EventBus2(Observable<T> observable) {
        this.observable = observable;
    }

    public EventBus2<T> observeOn(Scheduler scheduler) {
        observable = observable.observeOn(scheduler);
        return this;
    }

    /**
     * 每个事件先经过的处理步骤
     */
    public EventBus2<T> a(Consumer<? super T> consumer) {
        observable = observable.doOnNext(consumer);
        return this;
    }

    /**
     * 切换后续步骤的线程
     */
    public EventBus2<T> a(Scheduler scheduler) {
        return observeOn(scheduler);
    }

    public EventBus2<T> a(final Subscriber<T> subscriber) {
        disposable = observable.subscribe(new Consumer<T>() {
            @Override
            public void accept(T t) {
                subscriber.a(t);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                LogUtils.d("EventBus2", "subscriber " + subscriber.id + " failed: " + throwable);
            }
        });
        return this;
    }

    public abstract class Subscriber<S> {

        final int id;

        public Subscriber(int id) {
            this.id = id;
        }

        public abstract void a(S s);
    }
}
