package com.taldatix.mobilesync.impl;

import com.taldatix.mobilesync.provider.ContextProvider;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An interface for capturing audio samples from the environment.
 */
public interface MobileSyncAudioCapture {

    /**
     * Initialize audio capture.
     *
     * @param defaultAudioFormat The default audio format. If supported by hardware then this audio 
     * format will be returned by {@link #getAudioFormat()}, otherwise a closest one will be 
     * selected.
     * @throws IOException if initialization fails.
     */
    void init(ContextProvider contextProvider, MobileSyncAudioFormat defaultAudioFormat) throws IOException;

    /**
     * Gets the configured audio format.
     *
     * @return The audio format.
     */
    MobileSyncAudioFormat getAudioFormat();

    /**
     * Gets the size of the recommended audio stream buffer.
     *
     * @return The number of bytes.
     */
    int getRecommendedBufferSize();
    
    /**
     * Gets the average number of bytes per second for the audio capture. 
     * 
     * @return The number of bytes per second.
     * @see #getAudioFormat() 
     */
    int getBytesPerSecond();

    /**
     * Starts capturing audio frames.
     */
    void start();

    /**
     * Reads the current captured audio frames from the local buffer.
     *
     * @param targetBuffer Target buffer where audio frames will be read.
     * @throws IOException if audio capture has failed and the audio stream must be finished.
     */
    void read(ByteBuffer targetBuffer) throws IOException;

    /**
     * Pauses capturing audio frames.
     */
    void suspend();

    /**
     * Resumes capturing audio frames.
     */
    void resume();

    /**
     * Stops capturing audio frames.
     */
    void stop();
}
