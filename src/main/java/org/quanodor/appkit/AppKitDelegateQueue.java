package org.quanodor.appkit;

import android.os.Handler;

/**
 * AppKit delegate queue.
 */
public interface AppKitDelegateQueue {

    /**
     * Returns the handler of the queue.
     *
     * @return queue handler.
     */
    Handler getHandler();

    /**
     * Current thread is delegate queue thread.
     *
     * @return {@code true} if current thread is delegate queue thread.
     */
    boolean isCurrentThread();

    /**
     * Returns the suspension status of the queue.
     *
     * @return {@code true} if suspended.
     */
    boolean isSuspended();

    /**
     * Cause the Runnable r to be added to the message queue.
     *
     * @param runnable message runnable.
     */
    void post(Runnable runnable);

    /**
     * Cause the Runnable r to be added to the message queue,
     * to be run after the specified amount of time elapses.
     *
     * @param runnable message runnable.
     * @param delayMillis
     *  The delay (in milliseconds) until the Runnable
     *  will be executed.
     */
    void postDelayed(Runnable runnable, long delayMillis);

    /**
     * Set the suspension status of the queue.
     *
     * @param suspended {@code true} for suspension.
     */
    void setSuspended(boolean suspended);

}
