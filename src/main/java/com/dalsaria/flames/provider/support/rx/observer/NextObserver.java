package com.dalsaria.flames.provider.support.rx.observer;

import com.dalsaria.flames.provider.dal.util.LogUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 只关心订阅和数据的 Observer: a(Disposable) 为 onSubscribe, a(T) 为 onNext
 */
public abstract class NextObserver<T> implements Observer<T> {

    public abstract void a(Disposable disposable);

    public abstract void a(T t);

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
        LogUtils.d("NextObserver", "onError " + e);
    }

    @Override
    public void onComplete() {
    }
}
