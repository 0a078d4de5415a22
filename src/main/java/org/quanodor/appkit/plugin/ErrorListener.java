package org.quanodor.appkit.plugin;

import org.quanodor.appkit.AppKitException;

/**
 * Interface for plugins that listen for and handle errors.
 *
 */
public interface ErrorListener extends AutoListener
{
    /**
     * Callback for plugins to receive error notifications and to optionally handle errors.
     *
     * @param error The error detail.
     *
     * @return true if the error has been handled.
     */
    boolean onError( AppKitException error );
}
