/*
 * Shares one cached thread pool across the SDK: it creates threads on demand, reuses idle ones,
 * and sets no upper bound on their number.
 */
package com.tordenix.rum.android.sdk.env;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {

    public static final ExecutorService executor;

    static {
        executor = Executors.newCachedThreadPool();
    }

    public static void execute(Runnable command) {
        executor.execute(command);
    }

    public static Executor getExecutor() {
        return executor;
    }
}
