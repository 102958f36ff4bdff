package com.dalsaria.flames.provider.support.rx.observer;

import com.dalsaria.flames.provider.dal.util.LogUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer 的空实现, 使用者按需覆盖 a(Disposable) onSubscribe, a(T) onNext, a() onComplete
 */
public class ObserverAdapter<T> implements Observer<T> {

    public void a(Disposable disposable) {
    }

    public void a(T t) {
    }

    public void a() {
    }

    @Override
    public final void onSubscribe(Disposable d) {
        a(d);
    }

    @Override
    public final void onNext(T t) {
        a(t);
    }

    @Override
    public void onError(Throwable e) {
        LogUtils.d("ObserverAdapter", "onError " + e);
    }

    @Override
    public final void onComplete() {
        a();
    }
}
