package org.quanodor.appkit;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * AppKitRuntime is app platform runtime.
 */
public abstract class AppKitRuntime implements AppKitHandle {

    /**
     * Returns an AppKitRuntime instance.
     *
     * @param context the actual application context.
     * @return an AppKitRuntime instance.
     */
    public static AppKitRuntime getRuntime(@NonNull final Context context) {
        // Builds the shared runtime on the first call and returns the same instance afterwards.
        // Any Context works, since only its application context is kept. No intent is passed, so
        // nothing is handled on an already built runtime. Throws IllegalStateException if called
        // from a loader while the runtime is still being built.
        return AppKit.getRuntime(context);
    }

    /**
     * Returns the start continuation flag returned by
     * {@link AppKitService#onStartCommand}.
     *
     * @return runtime start continuation flag.
     */
    protected abstract int getStartContinuationFlag();

    /**
     * Returns the suspension status of the handle job queue.
     *
     * @return {@code true} if the queue is suspended.
     */
    public abstract boolean isSuspended();

    /**
     * Register receivers of runtime callback.
     *
     * @param callback implementation of
     *                 {@link RuntimeCallback}.
     */
    public abstract void registerRuntimeCallback(RuntimeCallback callback);

    /**
     * Set handle job queue suspension status true or false.
     *
     * @param suspended {@code true} for suspension.
     */
    public abstract void setSuspended(boolean suspended);

    /**
     * Un-register receivers of runtime callback.
     *
     * @param callback implementation of
     *                 {@link RuntimeCallback}.
     */
    public abstract void unregisterRuntimeCallback(RuntimeCallback callback);

    /**
     * {@linkplain RuntimeCallback} receives runtime changes.
     */
    public interface RuntimeCallback {

        /**
         * Callback for configuration change.
         *
         * @param handle
         *         Application runtime handle.
         * @param configuration
         *         Application configuration.
         */
        void onConfiguration(AppKitRuntime handle, Map<String, String> configuration);

        /**
         * Callback for runtime errors.
         *
         * @param handle
         *         Application runtime handle.
         * @param error
         *         Last error.
         */
        void onError(AppKitRuntime handle, AppKitException error);

        /**
         * Callback for runtime state change.
         *
         * @param handle Application runtime handle.
         * @param from   State before changed.
         * @param to     State after changed.
         */
        void onStateChange(AppKitRuntime handle, AppKitState from, AppKitState to);

    }

}
