/*
 * Provides one process-wide executor with a fixed size of at least two threads, or the processor
 * count if that is higher. It uses an unbounded queue, and idle threads exit after 30 seconds.
 */
package cc.dordenix.chirp.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 全局线程池
 */
public class ThreadPool {

    private static ThreadPool instance;
    private final ThreadPoolExecutor executor;

    private ThreadPool() {
        int size = Math.max(2, Runtime.getRuntime().availableProcessors());
        // Core and maximum sizes are equal, so the unbounded queue holds any extra tasks instead
        // of starting more threads.
        executor = new ThreadPoolExecutor(size, size, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        executor.allowCoreThreadTimeOut(true);
    }

    public static synchronized ThreadPool getSingleInstance() {
        if (instance == null) {
            instance = new ThreadPool();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    // 移除还未开始执行的任务
    public void remove(Runnable runnable) {
        executor.remove(runnable);
    }
}
