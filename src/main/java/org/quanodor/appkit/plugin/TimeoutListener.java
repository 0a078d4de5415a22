package org.quanodor.appkit.plugin;

/**
 * Interface for plugins to listen for timeout callbacks.
 */
public interface TimeoutListener extends Listener
{
    /**
     * Callback for timers set through the {@link PluginContext}.
     */
	void onTimeout();
}
