/*
 * Turns a stream of float audio buffers into a decibel value, one per window of buffers. analyze
 * reads each buffer as native-order floats, adds them to a running total and, after windowSize
 * non-empty buffers, reports 10 times log10 of the mean to onVolume and resets. Subclasses call
 * skip or skipRemaining to ignore upcoming buffers.
 */
package com.taldatix.panelsync.mediarewards.application;

import com.taldatix.mobilesync.MobileSyncAnalyzer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class PanelSyncVolumeAnalyzer implements MobileSyncAnalyzer {
    private final int windowSize;

    private int skip;
    private int count;
    private float total;

    public PanelSyncVolumeAnalyzer() {
        this(1);
    }

    public PanelSyncVolumeAnalyzer(int windowSize) {
        this.windowSize = windowSize;
    }

    @Override
    public final void analyze(ByteBuffer buffer) {
        // A positive skip ignores that many buffers; -1 ignores every later buffer until skip is
        // called again.
        if (skip > 0) {
            skip--;

            return;
        } else if (skip < 0) {
            return;
        }

        final FloatBuffer floatBuffer = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) floatBuffer).rewind();

        // Empty buffers do not count toward the window.
        if (!floatBuffer.hasRemaining()) {
            return;
        }

        while (floatBuffer.hasRemaining()) {
            total += floatBuffer.get();
        }
        count++;

        if (count == windowSize) {
            // Uses the last buffer's float count for every buffer in the window: with windowSize 2
            // and two 4-float buffers summing 0.02 and 0.06, 0.08 / 8 = 0.01 gives -20 dB.
            final int elements = count * floatBuffer.limit();

            onVolume((float) (10f * Math.log10(total / elements)));
            reset();
        }
    }

    protected void skip(int frames) {
        if (frames < 0) {
            throw new IllegalArgumentException("frames < 0");
        }

        this.skip = frames;
    }

    protected void skipRemaining() {
        this.skip = -1;
    }

    protected void onVolume(float dBFS) {
        // Override to receive the volume of each completed window.
    }

    private void reset() {
        total = 0;
        count = 0;
    }
}
