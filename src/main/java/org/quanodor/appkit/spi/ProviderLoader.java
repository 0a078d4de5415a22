package org.quanodor.appkit.spi;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.DynamicLoader;
import org.quanodor.appkit.provider.Provider;
import org.quanodor.appkit.provider.ProviderContext;

/**
 * Implementations of this service provider interface return instances of
 * {@link Provider}. Refer to the {@link DynamicLoader} documentation
 * for details on how the class is discovered and instantiated.
 */
public abstract class ProviderLoader implements DynamicLoader
{
    /**
     * Gets all AppKit SPI loader implementations for providers.
     *
     * @param context The context used to access the manifest meta-data.
     * @return the {@link Provider} loader implementations.
     */

    public static Iterable<ProviderLoader> getLoaders(final Context context)
    {
        // The order is the manifest-declared loader first, then each ProviderLoader class from
        // AppKit.getLoaders.
        return Loaders.getDynamicLoaders(context, ProviderLoader.class);
    }


    /**
     * Gets the list of provider classes. The actual instance creation is not
     * done in the same method.
     *
     * @return The collection of provider classes.
     */

    public abstract Iterable<Class<? extends Provider>> getProviderClasses();


    /**
     * Helper function for creating the provider instance via reflection and
     * initializing it.
     *
     * @param pluginClass the class of type {@link Provider}.
     * @param providerContext the provider context to initialize on this provider instance.
     * @param <T> the provider type, which extends {@link Provider}
     *
     * @return the {@link Provider} instance.
     *
     * @throws AppKitException on instantiation failure.
     */

    public final <T extends Provider> T loadProvider(final Class<T> pluginClass, final ProviderContext providerContext)
    {
        try
        {
            try
            {
                // This needs a public no-argument constructor; otherwise NoSuchMethodException is
                // wrapped in AppKitException below.
                final T plugin = pluginClass.getConstructor().newInstance();

                // init runs before the provider is returned. An exception from init is not an
                // InvocationTargetException, so it falls to the outer handlers: AppKitException
                // passes through and anything else is wrapped.
                plugin.init(providerContext);
                return plugin;
            }
            catch (NoSuchMethodException | IllegalAccessException | InstantiationException e)
            {
                throw e;
            }
            catch (InvocationTargetException e)
            {
                // This unwraps what the provider constructor threw.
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
