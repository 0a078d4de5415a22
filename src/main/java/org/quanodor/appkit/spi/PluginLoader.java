package org.quanodor.appkit.spi;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.DynamicLoader;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;

/**
 * Implementations of this service provider interface return instances of
 * {@link Plugin}. Refer to the {@link DynamicLoader} documentation
 * for details on how the class is discovered and instantiated.
 */
public abstract class PluginLoader implements DynamicLoader
{
    /**
     * Gets all AppKit SPI loader implementations for plugins.
     *
     * @param context The context used to access the manifest meta-data.
     * @return the {@link Plugin} loader implementations.
     */

    public static Iterable<PluginLoader> getLoaders(final Context context)
    {
        // The order is the manifest-declared loader first, then each PluginLoader class from
        // AppKit.getLoaders.
        return Loaders.getDynamicLoaders(context, PluginLoader.class);
    }


    /**
     * Gets the list of plugin classes. The actual instance creation is not
     * done in the same method.
     *
     * @return The collection of class types that extend {@link Plugin}.
     */

    public abstract Iterable<Class<? extends Plugin>> getPluginClasses();


    /**
     * Helper function for creating the plugin instance via reflection and
     * setting its context.
     *
     * @param pluginClass the class of type {@link Plugin}.
     * @param context the plugin context to set on this plugin instance.
     * @param <T> the plugin type, which extends {@link Plugin}
     *
     * @return the {@link Plugin} instance.
     *
     * @throws AppKitException on instantiation failure.
     */

    public final <T extends Plugin> T loadPlugin(final Class<T> pluginClass, final PluginContext context)
    {
        try
        {
            try
            {
                // This needs a public no-argument constructor; otherwise NoSuchMethodException is
                // wrapped in AppKitException below.
                final T plugin = pluginClass.getConstructor().newInstance();

                // The context is set before the plugin is returned. An exception from setContext
                // is not an InvocationTargetException, so it falls to the outer handlers:
                // AppKitException passes through and anything else is wrapped.
                plugin.setContext(context);
                return plugin;
            }
            catch (NoSuchMethodException | IllegalAccessException | InstantiationException e)
            {
                throw e;
            }
            catch (InvocationTargetException e)
            {
                // This unwraps what the plugin constructor threw.
                throw e.getTargetException();
            }
        }
        catch (AppKitException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            throw new AppKitException(e);
        }
    }
}
