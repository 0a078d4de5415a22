package com.taldatix.panelsync;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The App time.
 */
public final class Time {

    /**
     * The single instance.
     */
    private static final AtomicReference<Time> time = new AtomicReference<>(
        new Time(System.currentTimeMillis(), SystemClock.elapsedRealtime())
    );

    /**
     * The time (millis).
     */
    private final long syncedTime;

    /**
     * The elapsed realtime (millis).
     */
    private final long millisAtSync;

    /**
     * Constructs a new instance.
     *
     * @param syncedTime  The time (millis).
     * @param millisAtSync The elapsed time (millis).
     */
    private Time(final long syncedTime, final long millisAtSync) {
        this.syncedTime = syncedTime;
        this.millisAtSync = millisAtSync;
    }

    /**
     * Returns the single instance.
     *
     * @return The single instance.
     */
    public static Time instance() {
        // Until sync is first called, this reflects the device clock as read when the class was
        // loaded.
        return time.get();
    }

    /**
     * Syncs the time.
     *
     * @param time The new time (millis).
     */
    public static synchronized void sync(final long time) {
        // Each sync replaces the whole instance, so now() never pairs the time from one sync with
        // the elapsed count of another.
        Time.time.set(new Time(time, SystemClock.elapsedRealtime()));
    }

    /**
     * Returns the time (millis).
     *
     * @return The time (millis).
     */
    public long now() {
        // This adds the elapsed realtime since the last sync, so changes to the device clock do
        // not shift the result. Synced at 1,000,000 with elapsed 5,000, a reading at elapsed 8,000
        // gives 1,003,000.
        return syncedTime + (SystemClock.elapsedRealtime() - millisAtSync);
    }
}
