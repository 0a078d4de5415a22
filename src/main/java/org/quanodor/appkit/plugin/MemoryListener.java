package org.quanodor.appkit.plugin;

/**
 * Interface for plugins that listen for system signals related to
 * memory.
 *
 */
public interface MemoryListener extends AutoListener
{
    /**
     * Callback for memory signals.
     *
     * @param level The memory level.
     */
    void onMemory( int level );
}
