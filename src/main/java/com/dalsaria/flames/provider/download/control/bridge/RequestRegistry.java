/*
 * Binds two integer request keys to response factories in the shared RequestDispatcher and exposes
 * the observable for key 4997. registerRequestHandlers has to run before getRequestObservable is
 * used, so that the handler for 4997 exists; DownloadController.init makes this call.
 */
package com.dalsaria.flames.provider.download.control.bridge;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import com.dalsaria.flames.provider.support.request.dispatch.core.impl.RequestDispatcher;

public final class RequestRegistry {

    public static ObservableSource getRequestObservable() {
        return RequestDispatcher.getInstance().dispatch(4997);
    }

    /**
     * Register all request handlers
     */
    public static void registerRequestHandlers() {
        RequestDispatcher requestDispatcher = RequestDispatcher.getInstance();

        requestDispatcher.register(34617, new RequestDispatcher.ResponseCallback() {
            @Override
            public Object createResponse() {
                // Observable.just emits the single constant and then completes; the handler at
                // 4997 behaves the same way.
                return Observable.just(DefaultResponses.REPORT);
            }
        });


        requestDispatcher.register(4997, new RequestDispatcher.ResponseCallback() {
            @Override
            public Object createResponse() {
                return Observable.just(DefaultResponses.REQUEST);
            }
        });
    }

}
