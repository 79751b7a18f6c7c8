/*
 * Creates three process-wide pools once, at class load, and hands them out through static getters.
 * They are a two-thread scheduler, a fixed four-thread batch pool with an unbounded queue, and a
 * cached pool that grows on demand for blocking work. All threads come from one factory helper,
 * which makes them daemons and gives them numbered names per pool.
 */
package com.obdavex.client.component;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 全局共享线程池：定时任务、批量任务、长时间阻塞的等待任务。线程均为守护线程，不阻止程序退出。
 */
public final class GlobalExecutor {

    /** 定时任务：令牌刷新、存储的延迟写盘 */
    private static final ScheduledExecutorService SCHEDULED_EXECUTOR =
            Executors.newScheduledThreadPool(2, threadFactory("kedou-scheduled-"));

    /** 批量任务：资源批量下载、加载更多，固定线程数，多余任务排队 */
    private static final ThreadPoolExecutor BATCH_EXECUTOR = new ThreadPoolExecutor(
            4, 4, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory("kedou-batch-"));

    /** 等待任务：解析、检查更新等长时间阻塞的工作，按需建线程 */
    private static final ExecutorService WAIT_EXECUTOR =
            Executors.newCachedThreadPool(threadFactory("kedou-wait-"));

    private GlobalExecutor() {
    }

    public static ScheduledExecutorService getScheduledExecutorService() {
        return SCHEDULED_EXECUTOR;
    }

    /**
     * The queue is unbounded, so the pool never grows past its four core threads. A fifth task
     * waits in the queue instead of being rejected.
     */
    public static ThreadPoolExecutor getBatchExecutor() {
        return BATCH_EXECUTOR;
    }

    public static ExecutorService getWaitExecutor() {
        return WAIT_EXECUTOR;
    }

    private static ThreadFactory threadFactory(String prefix) {
        // Each call gets its own counter, so numbering restarts for each pool, for example
        // kedou-batch-1 through kedou-batch-4.
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
