package com.taldatix.mobilesync.impl;

import com.taldatix.ext.BeatgridAudioFormat;

import java.nio.ByteBuffer;

/**
 * Groups the values a recording run needs: the capture source, its Beatgrid audio format, the byte
 * rate as a float, and the buffer. All fields are final and set once in the constructor.
 */
class RecordState {
    
    final MobileSyncAudioCapture audioCapture;
    final BeatgridAudioFormat audioFormat;
    final float bytesPerSecond;
    final ByteBuffer buffer;
    
    RecordState(MobileSyncAudioCapture audioCapture, BeatgridAudioFormat audioFormat, float bytesPerSecond, ByteBuffer buffer) {
        this.audioCapture = audioCapture;
        this.audioFormat = audioFormat;
        this.bytesPerSecond = bytesPerSecond;
        this.buffer = buffer;
    }
}
