package org.quanodor.appkit.plugin;

/**
 * Interface for plugins that listen for activation.
 *
 */
public interface ActivationListener extends Listener
{
    /**
     * Callback for plugins to receive activation.
     */
    void onActivate();


    /**
     * Callback for plugins to receive passivation.
     */
    void onPassivate();
}
