/*
 * One shared, unbounded thread pool for HTTP work, reached through poolExecutor.
 */
package com.bravitor.common.util.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络请求共用的线程池
 */
public class ThreadLoopUtils {

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();

    /**
     * No core threads and a SynchronousQueue, so each task takes an idle thread or starts a new
     * one, and threads idle for 60 s end.
     */
    private static final ExecutorService POOL_EXECUTOR = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "yd-http-" + THREAD_NUMBER.incrementAndGet());
        // Daemon threads, so pool threads never keep the JVM alive; their names run yd-http-1,
        // yd-http-2 and so on.
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService poolExecutor() {
        return POOL_EXECUTOR;
    }
}
