package org.quanodor.appkit.plugin;

/**
 * Marker interface for interfaces that plugin listeners must implement.
 */
public interface Listener
{
}
