package org.quanodor.appkit.plugin;

/**
 * Marker interface for plugins that are automatically registered without requiring annotation.
 */
public interface AutoListener extends Listener
{
}
