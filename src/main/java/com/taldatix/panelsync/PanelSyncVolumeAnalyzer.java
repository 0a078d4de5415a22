package com.taldatix.panelsync;

import com.taldatix.mobilesync.MobileSyncAnalyzer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Sums float samples over windowSize buffers and reports 10·log10 of their mean.
 */
public class PanelSyncVolumeAnalyzer implements MobileSyncAnalyzer {
    private final int windowSize;

    private int count;
    private float total;
    /**
     * A positive value counts buffers still to drop; -1 drops every buffer from then on.
     */
    private int skip;

    public PanelSyncVolumeAnalyzer() {
        this(1);
    }

    public PanelSyncVolumeAnalyzer(int windowSize) {
        this.windowSize = windowSize;
    }

    private void reset() {
        total = 0;
        count = 0;
    }

    @Override
    public final void analyze(ByteBuffer buffer) {
        if (skip > 0) {
            skip--;

            return;
        } else if (skip < 0) {
            return;
        }

        // Reinterprets the bytes as native-order floats.
        FloatBuffer shortBuffer = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer();

        shortBuffer.rewind();

        if (!shortBuffer.hasRemaining()) {
            return;
        }

        while (shortBuffer.hasRemaining()) {
            total += shortBuffer.get();
        }

        if (++count == windowSize) {
            // The divisor uses the last buffer's length, so buffers are assumed equal in size. For
            // example, a window of 2 with 4 floats each and a total of 0.04 gives a mean of 0.005,
            // or about -23.0. A total of 0 gives -Infinity.
            onVolume((float) (10 * Math.log10((total / (float) (count * shortBuffer.limit())))));

            reset();
        }
    }

    protected void onVolume(float volume) {
        // No-op
    }

    protected void skip(int packets) {
        if (packets < 0) {
            throw new IllegalArgumentException("frames < 0");
        }

        // Overwrites any pending count, and also ends a skipRemaining.
        skip = packets;
    }

    protected void skipRemaining() {
        skip = -1;
    }
}
