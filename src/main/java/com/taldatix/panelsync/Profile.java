package com.taldatix.panelsync;

import com.taldatix.mobilesync.MobileSyncRuntime;

/**
 * A named setup applied to a MobileSync runtime, with mode and timings read from a configuration.
 */
public interface Profile {
    void apply(Configuration configuration, MobileSyncRuntime runtime);

    boolean directMatch();

    String getMode(Configuration configuration);

    int getRunTime(Configuration configuration);

    int getSuspendTime(Configuration configuration);

    boolean isOnline();

    String name();
}
