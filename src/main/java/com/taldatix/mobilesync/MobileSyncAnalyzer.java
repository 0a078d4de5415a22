package com.taldatix.mobilesync;

import java.nio.ByteBuffer;

/**
 * The {@link MobileSyncAnalyzer} is used to analyze buffered data.
 */

public interface MobileSyncAnalyzer {
    /**
     * The caller's buffer itself is passed, so relative reads in an implementation advance its
     * position.
     */
    void analyze(ByteBuffer buffer);
}
