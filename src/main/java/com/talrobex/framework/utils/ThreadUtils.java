package com.talrobex.framework.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared background executor and one main-thread Handler for the whole app.
 */
public final class ThreadUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "bg-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private ThreadUtils() {
    }

    /** Runs the task on the background executor. */
    public static void runInBackground(Runnable task) {
        BACKGROUND.execute(task);
    }

    /** Same as {@link #runInBackground(Runnable)}. */
    public static void execute(Runnable task) {
        runInBackground(task);
    }

    /** Runs the task at once when called on the main thread, else posts it there. */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    /** Same as {@link #runOnMainThread(Runnable)}. */
    public static void runOnUiThread(Runnable task) {
        runOnMainThread(task);
    }

    /** Runs the task on the main thread after the delay. */
    public static void postDelayed(Runnable task, long delayMillis) {
        MAIN.postDelayed(task, delayMillis);
    }

    /** Drops the task if it is still waiting on the main thread. */
    public static void removeCallbacks(Runnable task) {
        if (task != null) {
            MAIN.removeCallbacks(task);
        }
    }

    /** Same as {@link #removeCallbacks(Runnable)}. */
    public static void cancelDelayed(Runnable task) {
        removeCallbacks(task);
    }
}
