/*
 * Maps integer request codes to callbacks in one shared registry. On dispatch, the matching
 * callback builds a fresh response, which is cast to ObservableSource. Both methods synchronize on
 * the dispatcher, and registering a code again replaces its earlier callback.
 */
package com.dalsaria.flames.provider.support.request.dispatch.core.impl;

import android.util.SparseArray;

import io.reactivex.ObservableSource;

/**
 * 按请求号分发: register 登记回调, dispatch 返回该回调创建的 ObservableSource (未登记时为 null)
 */
public class RequestDispatcher {

    private static final RequestDispatcher INSTANCE = new RequestDispatcher();

    private final SparseArray<ResponseCallback> callbacks = new SparseArray<>();

    public static RequestDispatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void register(int requestCode, ResponseCallback callback) {
        callbacks.put(requestCode, callback);
    }

    public synchronized ObservableSource dispatch(int requestCode) {
        ResponseCallback callback = callbacks.get(requestCode);
        // An unknown code gives null; a callback returning something other than an
        // ObservableSource makes the cast throw ClassCastException.
        return callback == null ? null : (ObservableSource) callback.createResponse();
    }

    public interface ResponseCallback {
        Object createResponse();
    }
}
