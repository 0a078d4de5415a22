package com.taldatix.mobilesync.impl;

/**
 * Audio format.
 */
public class MobileSyncAudioFormat {
    /**
     * Immutable once built. The constructor does no validation, so callers must pass consistent
     * values.
     */
    private final int channels;
    private final int sampleRate;
    private final int sampleSizeInBits;
    private final boolean signed;
    /**
     * True when multi-byte samples store their most significant byte first.
     */
    private final boolean bigEndian;

    public MobileSyncAudioFormat(int channels, int sampleRate, int sampleSizeInBits,
                                 boolean signed, boolean bigEndian) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.sampleSizeInBits = sampleSizeInBits;
        this.signed = signed;
        this.bigEndian = bigEndian;
    }

    /**
     * Gets the number of channels.
     */
    public int getChannels() {
        return channels;
    }

    /**
     * Gets the sample rate.
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Gets the number of bits per sample.
     */
    public int getSampleSizeInBits() {
        return sampleSizeInBits;
    }

    /**
     * Returns whether the PCM data is signed.
     */
    public boolean isSigned() {
        return signed;
    }

    /**
     * Returns whether the endianness is big-endian.
     */
    public boolean isBigEndian() {
        return bigEndian;
    }

    @Override
    public String toString() {
        return "MobileSyncAudioFormat{" +
                "channels=" + channels +
                ", sampleRate=" + sampleRate +
                ", sampleSizeInBits=" + sampleSizeInBits +
                ", signed=" + signed +
                ", bigEndian=" + bigEndian +
                '}';
    }
}
