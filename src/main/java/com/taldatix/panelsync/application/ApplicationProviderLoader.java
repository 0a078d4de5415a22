/*
 * Supplies the appkit provider loader with eight provider classes, in a fixed order, as a
 * read-only view of a list built on each call.
 */
package com.taldatix.panelsync.application;

import com.taldatix.panelsync.provider.ProfileProvider;
import com.taldatix.panelsync.provider.PreferencesProvider;
import com.taldatix.panelsync.provider.BlueDotProvider;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.StorageDirectoryProvider;
import com.taldatix.panelsync.provider.MobileSyncProvider;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.provider.SpeedTestProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.quanodor.appkit.provider.Provider;
import org.quanodor.appkit.spi.ProviderLoader;

public class ApplicationProviderLoader extends ProviderLoader {

    @Override
    public Iterable<Class<? extends Provider>> getProviderClasses() {
        // Insertion order is the iteration order of the result, so PreferencesProvider comes first
        // and BlueDotProvider last; no entry is conditional, unlike the plugin list.
        final List<Class<? extends Provider>> classes = new ArrayList<>();
        classes.add(PreferencesProvider.class);
        classes.add(MobileSyncProvider.class);
        classes.add(SpeedTestProvider.class);
        classes.add(ProfileProvider.class);
        classes.add(DiagnosticsProvider.class);
        classes.add(StorageDirectoryProvider.class);
        classes.add(RestProvider.class);
        classes.add(BlueDotProvider.class);
        // The unmodifiable view makes add or remove attempts throw UnsupportedOperationException.
        return Collections.unmodifiableCollection(classes);
    }
}
