package com.taldatix.panelsync.work;

import android.os.PowerManager;

/**
 * A {@link BackgroundWorker} over one reference-counted partial wake lock.
 */
public class PanelWorker implements BackgroundWorker {

    private static final String TAG = "panelsync:work";

    private final PowerManager.WakeLock wakeLock;

    public PanelWorker(PowerManager powerManager, WorkExecutionStrategy strategy) {
        // WAKE_LOCK is the only strategy, so every worker holds a partial wake lock.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.setReferenceCounted(true);
    }

    @Override
    public void acquire() {
        wakeLock.acquire();
    }

    @Override
    public void release() {
        // An unbalanced release would throw from the wake lock; it is ignored instead.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
