package org.quanodor.appkit.plugin;

/**
 * Interface that must be implemented by all plugins.
 *
 */
public interface Plugin
{
    /**
     * Gets the requirements of the plugin.
     *
     * @return A set of strings that represent dependencies.
     */
    String[] getRequirements();

    /**
     * Plugin initialization method.
     *
     * @param context The context for the plugin.
     */
    void setContext(PluginContext context);
}
