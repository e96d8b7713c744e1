/*
 * Posts work to the main thread through one shared Handler and tells callers whether they are
 * already on it.
 */
package com.duapps.ad;

import android.os.Handler;
import android.os.Looper;

/**
 * 线程工具类
 * 用一个单例Handler来处理发回UI线程的请求
 *
 */
public final class ThreadUtils {
    /**
     * Bound to the main looper at class load, so posts from any thread run there.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * 判断当前线程是否是主线程
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper().equals(Looper.myLooper());
    }

    /**
     * 将一个任务发回到主线程中
     */
    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * 延迟任务
     */
    public static void postDelayed(Runnable runnable, int delay) {
        // The delay is in milliseconds.
        mainHandler.postDelayed(runnable, delay);
    }
}
