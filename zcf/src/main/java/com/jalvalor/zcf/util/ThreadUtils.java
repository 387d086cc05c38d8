/*
 * Runs tasks on one shared cached pool of daemon threads named "zcf-thread", so pending work never
 * keeps the JVM alive. Also sleeps without a checked exception.
 */
package com.jalvalor.zcf.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadUtils {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "zcf-thread");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Setting the interrupt flag again lets callers still see the interrupt, even though
            // the sleep returns early.
            Thread.currentThread().interrupt();
        }
    }
}
