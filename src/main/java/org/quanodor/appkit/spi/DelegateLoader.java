package org.quanodor.appkit.spi;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

import org.quanodor.appkit.AppKitDelegate;
import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.DynamicLoader;
import org.quanodor.appkit.ManifestLoader;

/**
 * Implementations of this service provider interface return instances of
 * {@link AppKitDelegate}. Refer to the {@link DynamicLoader} documentation
 * for details on how the class is discovered and instantiated.
 */
public abstract class DelegateLoader implements ManifestLoader, DynamicLoader
{
    /**
     * Gets all AppKit SPI loader implementations for delegates.
     *
     * @param context The context used to access the manifest meta-data.
     * @return the {@link AppKitDelegate} loader implementations.
     */

    public static Iterable<DelegateLoader> getLoaders(final Context context)
    {
        // The order is the loader named in the manifest meta-data, if any, followed by each class
        // from AppKit.getLoaders that is a DelegateLoader.
        return Loaders.getDynamicLoaders(context, DelegateLoader.class);
    }


    /**
     * Gets the list of delegate classes. The actual instance creation is not
     * done in the same method.
     *
     * @return The collection of delegate classes.
     */

    public abstract Iterable<Class<? extends AppKitDelegate>> getDelegateClasses();


    /**
     * Helper function for creating the application delegate instance via
     * reflection.
     *
     * @param delegateClass the class of type {@link AppKitDelegate}.
     * @param <T> the delegate type, which extends {@link AppKitDelegate}
     *
     * @return The new instance of the class.
     *
     * @throws AppKitException on instantiation failure.
     */

    public final <T extends AppKitDelegate> T loadApplicationDelegate(final Class<T> delegateClass)
    {
        try
        {
            try
            {
                // getConstructor finds only a public no-argument constructor; any other shape
                // fails with NoSuchMethodException, which is wrapped below.
                return delegateClass.getConstructor().newInstance();
            }
            catch (NoSuchMethodException | IllegalAccessException | InstantiationException e)
            {
                throw e;
            }
            catch (InvocationTargetException e)
            {
                // This rethrows what the delegate's constructor threw, so an AppKitException
                // raised there reaches the caller unwrapped.
                throw e.getTargetException();
            }
        }
        catch (AppKitException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            // Every other failure, including reflection errors and Errors, ends up wrapped in an
            // AppKitException.
            throw new AppKitException(e);
        }
    }
}
