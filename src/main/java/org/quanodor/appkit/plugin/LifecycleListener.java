package org.quanodor.appkit.plugin;

/**
 * Interface for plugins that listen for lifecycle methods.
 */
public interface LifecycleListener extends AutoListener
{
    /**
     * Callback for plugins to receive lifecycle events.
     */
    void onCreate();
}
