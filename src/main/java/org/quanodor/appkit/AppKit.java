/*
 * Keeps one process-wide runtime that is built lazily on the first getRuntime call from the loader
 * classes, environment and debug/test flags set up beforehand. getRuntime uses double-checked
 * locking: a volatile read of sharedRuntime, then a second check under the class lock, where the
 * initializing flag marks construction in progress. While construction runs, getLoaders is the
 * only entry point that works, and only for the building thread; a reentrant getRuntime or any
 * registerLoaders call throws. Once the runtime exists, later calls pass their intent to
 * handleIntent, and onActivate/onPassivate forward to it.
 */
package org.quanodor.appkit;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.quanodor.appkit.internal.DefaultRuntime;
import org.quanodor.appkit.spi.DelegateLoader;
import org.quanodor.appkit.spi.PluginLoader;
import org.quanodor.appkit.spi.ProviderLoader;

public final class AppKit {

    /**
     * LinkedHashSet keeps loaders in first-registration order and drops duplicate classes, so
     * getLoaders returns each class once.
     */
    private static final Set<Class<? extends DynamicLoader>> LOADERS = new LinkedHashSet<>();

    /**
     * Read only when the runtime is built, so setting it afterwards does not reach an existing
     * runtime; AppKitService also checks it before logging.
     */
    static boolean debug = false;

    static boolean test = false;

    static Map<String, String> environment = new HashMap<>();

    private AppKit() {
    }

    /**
     * Guarded by the class lock; true only while the locked block in getRuntime is building the
     * runtime.
     */
    private static boolean initializing = false;

    /**
     * Shared runtime instance, {@code null} until initialized.
     */
    private static volatile DefaultRuntime sharedRuntime = null;

    /**
     * Enable debug during initialization.
     */
    public static void enableDebug() {
        AppKit.debug = true;
    }

    /**
     * Enable test during initialization.
     */
    public static void enableTest() {
        AppKit.test = true;
    }

    /**
     * Registered loaders, available only from the initializing thread.
     *
     * @return AppKit loaders.
     */
    public static Class<? extends DynamicLoader>[] getLoaders() {
        synchronized (AppKit.class) {
            // The building thread holds the class lock for the whole construction, and Java locks
            // are reentrant, so only that thread can pass here while initializing is true; any
            // other thread waits, then sees sharedRuntime set and reaches the exception.
            if (AppKit.sharedRuntime == null && AppKit.initializing) {
                return LOADERS.toArray(new Class[]{});
            }
        }
        throw new IllegalStateException("Method must be called from initializing thread.");
    }

    static AppKitRuntime getRuntime(@NonNull final Context context) {
        return getRuntime(context, null);
    }

    /**
     * Activates the shared runtime if it exists.
     */
    public static synchronized void onActivate() {
        if (AppKit.sharedRuntime == null) {
            return;
        }
        AppKit.sharedRuntime.activate();
    }

    /**
     * Passivates the shared runtime if it exists.
     */
    public static synchronized void onPassivate() {
        if (AppKit.sharedRuntime == null) {
            return;
        }
        AppKit.sharedRuntime.passivate();
    }

    /**
     * Register loaders before AppKit start.
     *
     * @param loaders classes implementing {@link DynamicLoader}.
     */
    @SafeVarargs
    public static void registerLoaders(final Class<? extends DynamicLoader>... loaders) {
        if (AppKit.sharedRuntime != null) {
            throw new IllegalStateException("Method must be called before initialization.");
        }
        synchronized (AppKit.class) {
            if (AppKit.initializing) {
                throw new IllegalStateException("Method must be called before initialization.");
            }
            // The initializing check under the same lock keeps the set from changing while
            // getLoaders may be copying it.
            LOADERS.addAll(Arrays.asList(loaders));
        }
    }

    /**
     * Set runtime environment in runtime initialization.
     *
     * @param environment runtime environment.
     */
    public static void setEnvironment(final Map<String, String> environment) {
        // The map is copied, so later changes to the caller's map are not seen; the copy keeps the
        // source map's iteration order.
        AppKit.environment = new LinkedHashMap<>(environment);
    }

    static AppKitRuntime getRuntime(@NonNull final Context context,
                             @Nullable final Intent intent) {
        return getRuntime(context, intent, null);
    }

    static AppKitRuntime getRuntime(@NonNull final Context context,
                                    @Nullable final Intent intent,
                                    @Nullable final Runnable intentCallback) {
        // This unlocked volatile read lets calls after creation skip the lock; the check is
        // repeated under the lock because another thread may have built the runtime in between.
        if (AppKit.sharedRuntime == null) {
            synchronized (AppKit.class) {
                if (AppKit.sharedRuntime == null) {
                    // Only the thread doing the build can be here with the flag set, so this
                    // catches a loader or the constructor calling back into getRuntime.
                    if (AppKit.initializing) {
                        throw new IllegalStateException(
                                "Method must not be called from initializing thread.");
                    }
                    // Set before any loader code runs, which is what lets getLoaders answer during
                    // construction.
                    AppKit.initializing = true;
                    try {
                        final Context applicationContext = context.getApplicationContext();
                        // On this first call the intent and callback go to the constructor, not to
                        // handleIntent, so they are delivered once.
                        final DefaultRuntime runtime = new DefaultRuntime(
                                PluginLoader.getLoaders(applicationContext),
                                ProviderLoader.getLoaders(applicationContext),
                                DelegateLoader.getLoaders(applicationContext),
                                applicationContext, AppKit.environment, intent,
                                intentCallback, AppKit.test, AppKit.debug);
                        applicationContext.registerComponentCallbacks(
                                new ComponentCallbacks2() {
                            @Override
                            public void onConfigurationChanged(Configuration newConfig) {
                                // Not in use
                            }

                            @Override
                            public void onLowMemory() {
                                // Not in use
                            }

                            // Of the three callbacks, only this one is forwarded: the trim level
                            // goes straight to the runtime's onLowMemory.
                            @Override
                            public void onTrimMemory(final int level) {
                                AppKit.sharedRuntime.onLowMemory(level);
                            }
                        });
                        // Assigned only after the callbacks are registered; the volatile write
                        // makes the fully built runtime visible to the unlocked check above.
                        AppKit.sharedRuntime = runtime;
                    } finally {
                        // Runs even if construction throws, leaving sharedRuntime null so the next
                        // call tries again.
                        AppKit.initializing = false;
                    }
                    return AppKit.sharedRuntime;
                }
            }
        }
        // A null intent on a later call just returns the existing runtime.
        if (intent != null) {
             AppKit.sharedRuntime.handleIntent(intent, intentCallback);
        }
        return AppKit.sharedRuntime;
    }

}
