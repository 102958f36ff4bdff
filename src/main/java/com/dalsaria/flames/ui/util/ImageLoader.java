/*
 * Loads a bitmap from a url into an ImageView through one shared instance. The placeholder is set
 * at once, the download and decode run in an RxJava chain, and failures are only logged.
 */
package com.dalsaria.flames.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.dalsaria.flames.provider.dal.util.LogUtils;
import com.dalsaria.flames.provider.dal.util.TextUtil;
import com.dalsaria.flames.provider.support.rx.observer.Schedulers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

/**
 * 网络图片加载: 先显示占位图 (-1 为无), 后台下载解码后在主线程显示
 */
public class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void load(Context context, final String url, final ImageView imageView, int placeholder) {
        if (placeholder != -1) {
            imageView.setImageResource(placeholder);
        }
        // An empty url returns after the placeholder step, so the view keeps the placeholder or
        // its previous image.
        if (TextUtil.isEmpty(url)) {
            return;
        }
        Observable.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Connect and read timeouts are 30000 ms each, and running past either ends in the
                // error consumer.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                try (InputStream in = conn.getInputStream()) {
                    // A stream that BitmapFactory cannot decode gives null, and RxJava's
                    // fromCallable turns a null result into an error, so such images are logged
                    // rather than passed to setImageBitmap.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
            }
        }).subscribeOn(Schedulers.work()).observeOn(Schedulers.main()).subscribe(new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                LogUtils.d("ImageLoader", "load " + url + " failed: " + throwable);
            }
        });
    }
}
