package com.taldatix.panelsync.work;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the CPU awake while background work runs. Work is counted: every acquire needs one
 * release, and the device may sleep again only when the count is back at zero. Callers name the
 * pair differently (begin/end, startWork/finishWork, acquire/release); all mean the same.
 */
public interface BackgroundWorker {

    void acquire();

    void release();

    default void begin() {
        acquire();
    }

    default void end() {
        release();
    }

    default void startWork() {
        acquire();
    }

    default void finishWork() {
        release();
    }

    /**
     * Hands the task to the executor, keeping the CPU awake from now until the task has run.
     */
    default void execute(Runnable task, Executor executor) {
        acquire();
        final AtomicBoolean released = new AtomicBoolean(false);
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } finally {
                    if (released.compareAndSet(false, true)) {
                        release();
                    }
                }
            });
        } catch (RuntimeException e) {
            // Rejected (or thrown inline): the hold is given back here unless the task already did.
            if (released.compareAndSet(false, true)) {
                release();
            }
            throw e;
        }
    }
}
