/*
 * Builds AppKit SPI loaders from two sources: an optional class named in the application manifest
 * meta-data, and the classes returned by AppKit.getLoaders(). getDynamicLoaders combines both
 * sources, while getManifestLoader serves types declared only in the manifest. Both paths
 * construct instances through getLoader, so every construction failure surfaces as an
 * AppKitException.
 */
package org.quanodor.appkit.spi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.quanodor.appkit.AppKit;
import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.DynamicLoader;
import org.quanodor.appkit.Loader;
import org.quanodor.appkit.ManifestLoader;

final class Loaders
{
    @NonNull
    static <T extends DynamicLoader> Iterable<T> getDynamicLoaders(final Context context, final Class<T> loaderType)
    {
        // The linked set drops duplicate classes but keeps their order from AppKit.getLoaders(),
        // so loaders are built in a stable order.
        final Set<Class<?>> resources = new LinkedHashSet<>();

        for (final Class<?> resource : AppKit.getLoaders())
        {
            if (!loaderType.isAssignableFrom(resource)) continue;

            resources.add(resource);
        }

        final List<T> loaders = new ArrayList<>();
        // The manifest-declared loader, if any, comes first.
        final T loader = (T) getManifestLoader(context, (Class) loaderType);
        if (loader != null)
            loaders.add(loader);

        for (final Class<?> resource : resources)
            loaders.add(getLoader((Class<T>) resource));

        return loaders;
    }


    /**
     * Requires a public no-argument constructor. An exception thrown by the constructor is
     * unwrapped from InvocationTargetException. An AppKitException passes through unchanged, and
     * any other Throwable, including reflection failures, is wrapped in one.
     */
    private static <T extends Loader> T getLoader(final Class<T> loaderClass)
    {
        try
        {
            try
            {
                return loaderClass.getConstructor().newInstance();
            }
            catch (InvocationTargetException e)
            {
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


    @Nullable
    static <T extends ManifestLoader> T getManifestLoader(final Context context, final Class<T> loaderType)
    {
        // The meta-data key is the loader type's fully qualified name, for example
        // "org.quanodor.appkit.spi.PluginLoader".
        final String loaderName = getManifestValue(context, loaderType.getName());
        // An absent or empty value means no loader is declared and yields null, whereas a named
        // but unusable class throws.
        if (loaderName == null || loaderName.isEmpty())
            return null;

        try
        {
            final Class<?> resource = Class.forName(loaderName);
            // Rejects a class that exists but does not extend the requested loader type, so the
            // unchecked cast below cannot yield a wrongly typed loader.
            if (!loaderType.isAssignableFrom(resource))
                throw new AppKitException(loaderName + " is not of loader type: " + loaderType);

            return getLoader((Class<T>) resource);
        }
        catch (ClassNotFoundException e)
        {
            throw new AppKitException("Loader type not found: " + loaderType);
        }
    }

    @Nullable
    private static String getManifestValue(final Context context, final String key)
    {
        try
        {
            final Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            // Bundle.get is deprecated but accepts any value type, which the conversion below
            // relies on.
            @SuppressWarnings("deprecation") final Object result = metaData != null ? metaData.get(key) : null;

            // Non-string meta-data, such as a number, is converted with String.valueOf.
            if (result != null)
                return (result instanceof String) ? (String) result : String.valueOf(result);

            Log.d("AppKit", String.format("Key not found in manifest: %s", key));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.d("AppKit", String.format("Failed to get class name from manifest with key: %s", key));
        }

        return null;
    }
}
