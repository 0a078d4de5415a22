// Stand-in for the audio engine's PCM format type (outside code that no registry serves).
package com.taldatix.ext;

/**
 * The layout of the PCM samples an engine run pulls: channels, rate in Hz, bits, sign, byte order.
 */
public class BeatgridAudioFormat {
    private final int channels;
    private final int sampleRate;
    private final int sampleSizeInBits;
    private final boolean signed;
    private final boolean bigEndian;

    public BeatgridAudioFormat(int channels, int sampleRate, int sampleSizeInBits, boolean signed, boolean bigEndian) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.sampleSizeInBits = sampleSizeInBits;
        this.signed = signed;
        this.bigEndian = bigEndian;
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSampleSizeInBits() {
        return sampleSizeInBits;
    }

    public boolean isSigned() {
        return signed;
    }

    public boolean isBigEndian() {
        return bigEndian;
    }
}
