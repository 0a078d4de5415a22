/*
 * Wraps a Runnable so that any Throwable it throws is logged at debug level and swallowed instead
 * of passed on; a null wrapped Runnable makes run do nothing.
 */
package com.taldatix.panelsync.mediarewards.util;

import android.util.Log;

public final class SafeRunnable implements Runnable {

    private final Runnable runnable;

    public static Runnable safe(final Runnable runnable) {
        return new SafeRunnable(runnable);
    }

    public SafeRunnable(final Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        if (runnable != null) {
            try {
                runnable.run();
            } catch (Throwable e) {
                Log.d("PanelSync error:", String.format("onRun(%s).", e));
            }
        }
    }
}
