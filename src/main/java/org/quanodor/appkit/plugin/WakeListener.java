package org.quanodor.appkit.plugin;

/**
 * Interface for plugins that listen for wake callbacks.
 */
public interface WakeListener extends Listener
{
    /**
     * Callback for wakes.
     */
	void onWake();
}
