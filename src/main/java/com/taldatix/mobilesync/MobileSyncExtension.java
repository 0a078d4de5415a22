package com.taldatix.mobilesync;

import com.taldatix.mobilesync.provider.ContextProvider;

/**
 * The {@link MobileSyncExtension} is used for creating a {@link MobileSyncRuntime} based on a
 * {@link ContextProvider}.
 */

public final class MobileSyncExtension {

    //******************************************************************************************************************
    // constructors
    //******************************************************************************************************************

    private MobileSyncExtension() {
        super();
    }

    //******************************************************************************************************************
    // class methods
    //******************************************************************************************************************

    public static MobileSyncRuntime getRuntime(ContextProvider contextProvider) {
        // Shares the runtime singleton with MobileSyncRuntime.getRuntime(Context), so whichever is
        // called first fixes the context provider. Later providers are ignored outside test mode.
        return MobileSync.getRuntime(contextProvider);
    }
}
