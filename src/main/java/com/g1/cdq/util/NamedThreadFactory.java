package com.g1.cdq.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory that names its threads after the given name with a running number.
 * The threads are daemon threads so that a pool without shutdown does not keep the JVM alive.
 */
public class NamedThreadFactory implements ThreadFactory {
    /**
     * Shared by every thread this factory makes.
     */
    private final String name;
    /**
     * Starts at 1, so threads are named e.g. "pool-1", "pool-2"; the atomic counter keeps numbers
     * distinct when threads are created concurrently.
     */
    private final AtomicInteger number = new AtomicInteger(1);

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + number.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
