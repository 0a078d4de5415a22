package org.quanodor.appkit.provider;

import java.util.Map;

/**
 * Interface to allow mutable providers to respond to configuration changes.
 */
public interface ConfigurableProvider extends Provider
{
    /**
     * Callback for configuration changes. The new configuration values are passed.
     *
     * @param configuration The new configuration.
     */
    void onConfiguration( Map<String, String> configuration );
}
