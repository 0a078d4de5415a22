package com.taldatix.mobilesync;

import android.content.Context;
import android.os.Handler;

import com.taldatix.mobilesync.provider.ContextProvider;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * A runtime is the shared host instance from which sessions are created.
 */

public abstract class MobileSyncRuntime {

    //******************************************************************************************************************
    // instance methods
    //******************************************************************************************************************

    public static MobileSyncRuntime getRuntime(Context context) {
        // Returns the process-wide runtime. The first caller's context becomes its provider, and
        // in test mode a different context is rejected with IllegalStateException.
        return MobileSync.getRuntime(context);
    }

    /**
     * Besides subclasses, MobileSync also reads this to compare the runtime's provider with the
     * one a caller passes when test mode is on.
     */
    protected abstract ContextProvider getContextProvider();

    /**
     * Returns {@code true} if this runtime has been successfully configured.
     *
     * @return {@code true} if this runtime has been successfully configured, {@code false} otherwise.
     */

    public abstract boolean isConfigured();

    /**
     * Returns {@code true} if the test mode is enabled.
     *
     * @return {@code true} if the test mode is enabled on this runtime, {@code false} otherwise.
     */

    public abstract boolean isTest();

    /**
     * Set the test mode.
     *
     * @param test this flag indicate whether the test mode should be enabled.
     */

    public abstract void setTest(boolean test);

    /**
     * Returns {@code true} if fingerprint compression is enabled.
     *
     * @return {@code true} if fingerprint compression is enabled, {@code false} otherwise.
     */

    public abstract boolean isCompressionEnabled();

    /**
     * Set the fingerprint compression.
     *
     * @param compression this flag indicate whether fingerprint compression should be enabled.
     */

    public abstract void setCompressionEnabled(boolean compression);

    /**
     * Returns all of the properties that have been loaded into this runtime.
     *
     * @return The properties that could be loaded into this runtime.
     * @see #getProperty(String)
     */

    public abstract Map<String, String> getProperties();

    /**
     * Returns the property indicated by the given key.
     * <p>
     * If the property is not defined, then {@code null} is returned.
     * </p>
     *
     * @param key The name of the property that must be retrieved.
     * @return The property value that could be loaded into this runtime.
     * @see #getProperties()
     */

    public abstract String getProperty(String key);

    /**
     * Sets the indicated property.
     *
     * @param key      The name of the property that must be set.
     * @param property The property value to be set.
     * @return {@code true} if the property has been changed, {@code false} otherwise.
     */

    public abstract boolean setProperty(String key, String property);

    /**
     * Remove a property indicated by the given key.
     *
     * @param key The name of the property to be deleted.
     * @return {@code true} if the property has been removed, {@code false} otherwise.
     */

    public abstract boolean removeProperty(String key);

    /**
     * Configuration comes from either a stream or a file. Each source has a variant taking a
     * CompletionListener, whose single method receives a MobileSyncException argument.
     */
    public abstract void loadConfiguration(InputStream stream);

    public abstract void loadConfiguration(InputStream stream, MobileSync.CompletionListener completionListener);

    public abstract void loadConfiguration(File file);

    public abstract void loadConfiguration(File file, MobileSync.CompletionListener completionListener);

    public abstract void pushConfiguration();

    public abstract void pullConfiguration();

    /**
     * Callbacks can be registered with or without an Android Handler.
     */
    public abstract void registerRuntimeCallback(RuntimeCallback callback);

    public abstract void registerRuntimeCallback(RuntimeCallback callback, Handler handler);

    public abstract void unregisterRuntimeCallback(RuntimeCallback callback);

    /**
     * Sessions are created from the shared runtime. The optional SessionCallback and Handler
     * mirror the runtime callback registration.
     */
    public abstract MobileSyncSession createSession();

    public abstract MobileSyncSession createSession(MobileSyncSession.SessionCallback callback);

    public abstract MobileSyncSession createSession(MobileSyncSession.SessionCallback callback, Handler handler);

    //******************************************************************************************************************
    // listener interfaces
    //******************************************************************************************************************

    public interface RuntimeCallback {
        /**
         * Both hooks are empty defaults, so an implementation overrides only the outcome it needs.
         */
        default void onLoadConfigurationFinished(MobileSyncRuntime runtime, Map<String, String> properties) {
        }

        default void onLoadConfigurationFailed(MobileSyncRuntime runtime, MobileSyncException e) {
        }
    }
}
