package org.quanodor.appkit.spi;

import android.content.Context;

import androidx.annotation.NonNull;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.ForegroundConfiguration;
import org.quanodor.appkit.ManifestLoader;

/**
 * Implementations of this service provider interface return instances of
 * {@link ForegroundConfiguration}. Refer to the {@link ManifestLoader} documentation
 * for details on how the class is discovered and instantiated.
 *
 * The value is loaded using {@link #getConfiguration()}.
 */
public abstract class ForegroundConfigurationLoader implements ManifestLoader
{
    /**
     * Gets the foreground configuration loader declared in the manifest.
     *
     * @param context The context used to access the manifest meta-data.
     *
     * @return the {@link ForegroundConfiguration} loader implementation.
     *
     * @throws AppKitException if no loader is declared in the manifest.
     */
    @NonNull
    public static ForegroundConfigurationLoader getLoader(final Context context)
    {
        // Only the manifest is consulted here; classes from AppKit.getLoaders are not.
        final ForegroundConfigurationLoader loader = Loaders.getManifestLoader(context, ForegroundConfigurationLoader.class);

        // A missing or empty meta-data value arrives as null and ends here. A class name that is
        // unknown or of the wrong type has already thrown in getManifestLoader.
        if ( loader == null ) throw new AppKitException( "ForegroundConfigurationLoader not available in manifest." );

        return loader;
    }


    /**
     * Gets the application foreground configuration.
     *
     * @return the {@link ForegroundConfiguration} configured for the application.
     */
    @NonNull
    public abstract ForegroundConfiguration getConfiguration();
}
