package org.quanodor.appkit.plugin;

/**
 * Interface for plugins that listen for the service start.
 *
 */
public interface ServiceListener extends AutoListener
{
    /**
     * Callback for the service start.
     */
    void onService();
}
