package org.quanodor.appkit.plugin;

import org.quanodor.appkit.AppKitState;

/**
 * Interface for plugins that listen for AppKit state changes.
 *
 */
public interface StateChangeListener extends AutoListener
{
    /**
     * Callback for AppKit state change.
     *
     * @param original The previous AppKit state.
     * @param current The current AppKit state.
     */
    void onStateChange( AppKitState original, AppKitState current );
}
