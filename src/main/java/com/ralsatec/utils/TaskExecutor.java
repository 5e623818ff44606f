/*
 * Runs background tasks on one shared pool of six daemon threads, created on the first getInstance
 * call through double-checked locking.
 */
package com.ralsatec.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SDK的后台线程池
 */
public class TaskExecutor {

    private static final int POOL_SIZE = 6;

    private volatile static TaskExecutor instance;

    private final ExecutorService executor;

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    private TaskExecutor() {
        final AtomicInteger count = new AtomicInteger();
        // newFixedThreadPool queues extra tasks without bound, so a seventh task waits until one
        // of the six threads is free.
        executor = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Threads are numbered from 1 by the shared counter, giving names such as
                // ralsatec-task-1.
                Thread t = new Thread(r, "ralsatec-task-" + count.incrementAndGet());
                // 不阻止进程退出
                t.setDaemon(true);
                return t;
            }
        });
    }

    public void execute(Runnable task) {
        // A null task is dropped silently instead of making execute throw.
        if (task != null) {
            executor.execute(task);
        }
    }
}
