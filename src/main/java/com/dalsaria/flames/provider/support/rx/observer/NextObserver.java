/*
 * Observer base that makes subclasses implement onSubscribe and onNext, while errors and
 * completion keep ObserverAdapter's handling.
 */
package com.dalsaria.flames.provider.support.rx.observer;

import io.reactivex.disposables.Disposable;

/**
 * 只关心订阅和数据的 Observer: onSubscribe 和 onNext 由使用者实现
 */
public abstract class NextObserver<T> extends ObserverAdapter<T> {

    @Override
    public abstract void onSubscribe(Disposable disposable);

    @Override
    public abstract void onNext(T t);
}
