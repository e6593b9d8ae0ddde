// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Phaser;

/**
 * Thread pools of the host: every task is counted, so that the host can wait until the work put on any pool
 * has finished.
 */
public final class ThreadPools {
    private static final Phaser PENDING = new Phaser(1);

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        ExecutorService executor = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        return task -> {
            PENDING.register();
            executor.execute(() -> {
                try {
                    task.run();
                } finally {
                    PENDING.arriveAndDeregister();
                }
            });
        };
    }

    /** Waits until no task of any pool is queued or running. */
    public static void awaitIdle() {
        PENDING.arriveAndAwaitAdvance();
    }
}
