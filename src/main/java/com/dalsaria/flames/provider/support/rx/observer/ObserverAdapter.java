/*
 * Observer that does nothing except log onError; callers use it directly to fire a request and
 * ignore its result, as DownloadNotifier and MessageSaver do.
 */
package com.dalsaria.flames.provider.support.rx.observer;

import com.dalsaria.flames.provider.dal.util.LogUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer 的空实现, 使用者按需覆盖 onSubscribe, onNext, onComplete
 */
public class ObserverAdapter<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable disposable) {
    }

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
        // Errors are only logged, so a subscriber that keeps this default never learns of the
        // failure.
        LogUtils.d("ObserverAdapter", "onError " + e);
    }

    @Override
    public void onComplete() {
    }
}
