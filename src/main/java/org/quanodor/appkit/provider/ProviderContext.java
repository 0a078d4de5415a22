package org.quanodor.appkit.provider;

import android.content.Context;

import java.util.Map;

/**
 * Base class for providers to access context.
 */
public abstract class ProviderContext
{
    /**
     * This is abstract like the other accessors; the concrete context supplies the value and
     * providers only read it.
     */
    public abstract boolean isTest();


    /**
     * Get the Android Context.
     *
     * @return The Context instance.
     */
    public abstract Context getContext();


    /**
     * Get the runtime environment.
     *
     * @return The environment.
     */
    public abstract Map<String, String> getEnvironment();


    /**
     * Returns the debug status of the runtime.
     *
     * @return true if debug is enabled.
     */
    public abstract boolean isDebug();
}
