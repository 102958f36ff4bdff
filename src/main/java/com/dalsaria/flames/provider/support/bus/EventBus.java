/*
 * Process-wide event bus built on one serialized PublishSubject. post pushes any object into the
 * subject, and register returns an EventSubscription filtered to one event class. A subscriber
 * sees only events posted after it subscribes, because a PublishSubject does not replay earlier
 * ones. unregister disposes the Disposable that the subscription keeps.
 */
package com.dalsaria.flames.provider.support.bus;

import com.dalsaria.flames.provider.dal.util.LogUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * 事件总线: post 的事件交给已注册该事件类型的订阅者
 */
public class EventBus {

    private static final String TAG = EventBus.class.getSimpleName();

    /**
     * volatile so the double-checked lazy creation in getInstance publishes a fully built
     * instance.
     */
    private static volatile EventBus instance;

    private static boolean debug;

    /**
     * toSerialized lets post be called from several threads without overlapping onNext calls.
     */
    private final Subject<Object> subject = PublishSubject.create().toSerialized();

    public static EventBus getInstance() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }
        return instance;
    }

    /**
     * debug 为 true 时打印每个事件
     */
    public static void init(boolean debug) {
        EventBus.debug = debug;
        getInstance();
    }

    public void post(Object event) {
        if (debug) {
            LogUtils.d(TAG, "post " + event);
        }
        subject.onNext(event);
    }

    public <T> EventSubscription<T> register(Class<T> eventType) {
        // ofType passes on only instances of eventType, subclasses included, cast to T.
        return new EventSubscription<>(subject.ofType(eventType));
    }

    public <T> void unregister(Class<T> eventType, EventSubscription<T> bus) {
        Disposable disposable = bus.disposable;
        // Null until subscribe has been called on that subscription, so unregistering before that
        // does nothing.
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
