package com.dalsaria.flames.provider.support.rx.observer;

import io.reactivex.disposables.Disposable;

/**
 * 只关心订阅和数据的 Observer: a(Disposable) 为 onSubscribe, a(T) 为 onNext
 */
public abstract class NextObserver<T> extends ObserverAdapter<T> {

    @Override
    public abstract void a(Disposable disposable);

    @Override
    public abstract void a(T t);
}
