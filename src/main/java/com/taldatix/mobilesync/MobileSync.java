/*
 * Builds the implementation objects behind the public media, match and context types, and holds
 * one process-wide runtime. Each factory calls an implementation constructor and passes a
 * MobileSyncException through unchanged. It wraps any other Throwable, Errors included, in a new
 * MobileSyncException, so callers only ever see that unchecked type. getRuntime creates the
 * runtime on its first call and returns that same instance afterwards, and only in test mode does
 * it insist that later callers bring an equal context provider.
 */
package com.taldatix.mobilesync;

import android.content.Context;

import com.taldatix.mobilesync.impl.MobileSyncContextImpl;
import com.taldatix.mobilesync.impl.MobileSyncMatchImpl;
import com.taldatix.mobilesync.impl.MobileSyncMediaImpl;
import com.taldatix.mobilesync.impl.MobileSyncRuntimeImpl;
import com.taldatix.mobilesync.provider.ContextProvider;

import java.io.File;
import java.util.Map;

/**
 * The {@link MobileSync} class is an utility class for creating new instances of extended MobileSync types.
 */

public final class MobileSync {

    //******************************************************************************************************************
    // constructors and class fields
    //******************************************************************************************************************

    private static volatile MobileSyncRuntime sharedRuntime;

    /**
     * Never instantiated, because every member is static.
     */
    private MobileSync() {
        super();
    }

    //******************************************************************************************************************
    // class methods
    //******************************************************************************************************************

    static MobileSyncMedia newMediaInstance(String reference, Map<String, String> info, int duration) {
        try {
            return new MobileSyncMediaImpl(reference, info, duration);
        } catch (MobileSyncException e) {
            // Rethrown as is so the clause below does not wrap it a second time.
            throw e;
        } catch (Throwable t) {
            throw new MobileSyncException(t);
        }
    }

    static MobileSyncMatch newMatchInstance(int index, int count, MobileSyncMedia sourceMedia, MobileSyncMedia media,
            int liveFrame, int firstFrame, int lastFrame, int firstSampleFrame, int lastSampleFrame,
            Map<String, ?> extras) {
        try {
            return new MobileSyncMatchImpl(index, count, sourceMedia, media, liveFrame, firstFrame, lastFrame,
                    firstSampleFrame, lastSampleFrame, extras);
        } catch (MobileSyncException e) {
            throw e;
        } catch (Throwable t) {
            throw new MobileSyncException(t);
        }
    }

    static ContextProvider newProviderInstance(Context context) {
        try {
            return new MobileSyncContextImpl(context);
        } catch (MobileSyncException e) {
            throw e;
        } catch (Throwable t) {
            throw new MobileSyncException(t);
        }
    }

    static MobileSyncRuntime getRuntime(Context context) {
        // Wraps the Context in a new MobileSyncContext on every call, so the provider comparison
        // below relies on MobileSyncContext.equals, which compares the wrapped providers.
        return getRuntime(new MobileSyncContext(context));
    }

    static MobileSyncRuntime getRuntime(ContextProvider provider) {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // built runtime, and the second check inside the lock stops two threads from both
        // constructing one. If construction throws, the field stays null and the next call tries
        // again.
        if (sharedRuntime == null) {
            synchronized (MobileSync.class) {
                if (sharedRuntime == null) {
                    try {
                        sharedRuntime = new MobileSyncRuntimeImpl(provider);
                    } catch (MobileSyncException e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new MobileSyncException(t);
                    }
                }
            }
        }
        // Outside test mode the existing runtime is returned whatever provider is passed, while in
        // test mode a provider not equal to the first one fails.
        if (sharedRuntime.isTest() && !sharedRuntime.getContextProvider().equals(provider)) {
            throw new IllegalStateException("Runtime already exists for a different context provider.");
        }
        return sharedRuntime;
    }

    //******************************************************************************************************************
    // listener interfaces
    //******************************************************************************************************************

    @FunctionalInterface
    public interface CompletionListener {
        void onCompletion(MobileSyncException exception);
    }

    @FunctionalInterface
    public interface FileListener {
        void onFile(File file);
    }

    @FunctionalInterface
    public interface MatchListener {
        void onMatch(MobileSyncMatch match);
    }

    @FunctionalInterface
    public interface MediaListener {
        void onMedia(MobileSyncMedia media);
    }
}
