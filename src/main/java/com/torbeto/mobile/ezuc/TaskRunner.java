package com.torbeto.mobile.ezuc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs callables on a shared pool of background threads and hands each result to its callback on
 * the main thread. After onDestroy no further result is delivered. A callable that throws
 * delivers nothing.
 */
public class TaskRunner {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "TaskRunner");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean destroyed = false;
    private Future<?> future;

    public interface Callback<R> {
        void onComplete(R result);
    }

    public synchronized <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
        future = executor.submit(() -> {
            final R result;
            try {
                result = callable.call();
            } catch (Exception e) {
                Log.e("TaskRunner", "task failed", e);
                return;
            }
            mainHandler.post(() -> {
                if (!destroyed) {
                    callback.onComplete(result);
                }
            });
        });
    }

    public synchronized boolean isDone() {
        return future == null || future.isDone();
    }

    public synchronized void onDestroy() {
        destroyed = true;
        if (future != null) {
            future.cancel(true);
        }
    }
}
