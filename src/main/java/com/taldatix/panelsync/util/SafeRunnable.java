package com.taldatix.panelsync.util;

import android.util.Log;

/**
 * Wraps an existing runnable and prevents uncaught exceptions from
 * crashing the thread.
 */
public final class SafeRunnable implements Runnable {

    /**
     * May be null, in which case run() does nothing.
     */
    private final Runnable task;

    public SafeRunnable(Runnable task) {
        this.task = task;
    }

    public static Runnable wrap(Runnable task) {
        return new SafeRunnable(task);
    }

    @Override
    public void run() {
        if (task != null) {
            try {
                // Every Throwable is caught and logged at debug level, including Errors. The
                // failure therefore never reaches the calling thread or executor.
                task.run();
            } catch (Throwable e) {
                // Log the error, but don't crash the thread.
                Log.d("PanelSync error:", String.format("onRun(%s).", e));
            }
        }
    }
}
