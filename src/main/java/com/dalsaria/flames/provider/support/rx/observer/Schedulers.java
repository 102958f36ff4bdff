/*
 * Supplies the schedulers the code switches between. work is RxJava's io pool, and eventWork is a
 * single-thread scheduler that keeps events in order. main and eventMain both return one shared
 * main-thread scheduler.
 */
package com.dalsaria.flames.provider.support.rx.observer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import io.reactivex.Scheduler;

/**
 * 线程调度: work 为后台线程, main 为 Android 主线程; eventWork / eventMain 供事件总线使用
 */
public class Schedulers {

    private static final Scheduler MAIN = io.reactivex.schedulers.Schedulers.from(new Executor() {
        @Override
        public void execute(Runnable command) {
            // Already on the main thread: run at once instead of posting, so the task is not
            // deferred to a later pass of the loop.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                command.run();
            } else {
                // A new Handler each time, all posting to the main looper's queue in arrival
                // order.
                new Handler(Looper.getMainLooper()).post(command);
            }
        }
    });

    public static Scheduler work() {
        return io.reactivex.schedulers.Schedulers.io();
    }

    public static Scheduler main() {
        return MAIN;
    }

    /**
     * 事件按到达顺序在同一后台线程处理
     */
    public static Scheduler eventWork() {
        return io.reactivex.schedulers.Schedulers.single();
    }

    public static Scheduler eventMain() {
        return MAIN;
    }
}
