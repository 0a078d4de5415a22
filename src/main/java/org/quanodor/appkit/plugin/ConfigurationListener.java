package org.quanodor.appkit.plugin;

import java.util.Map;

/**
 * Interface for plugins that listen to plugin configuration changes.
 */
public interface ConfigurationListener extends AutoListener
{
    /**
     * Callback for runtime configuration changes.
     *
     * @param configuration The runtime configuration.
     */
    void onConfiguration( Map<String, String> configuration );
}
