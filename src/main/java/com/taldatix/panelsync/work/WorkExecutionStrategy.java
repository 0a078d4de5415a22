package com.taldatix.panelsync.work;

/**
 * How a {@link PanelWorker} keeps the device running while background work is in progress.
 */
public enum WorkExecutionStrategy {
    /**
     * Hold a partial wake lock, so the CPU stays on with the screen off.
     */
    WAKE_LOCK
}
