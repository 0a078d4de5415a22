// Part of the stand-in for the audio engine (outside code that no registry serves): the capture
// loop and the fingerprint analysis shared by the generator and the matcher.
package com.taldatix.ext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Pulls PCM through the sample callback, mixes it to mono and averages it down to 8 kHz, so that
 * every capture format gives comparable fingerprints. Every 16 ms a 128 ms Hann-windowed frame is
 * transformed; its power bins go to the spectrum interceptor, and the signs of the energy
 * differences of 33 bands (300 to 3000 Hz), across bands and against the frame before, give one
 * 32-bit hash. Times are milliseconds from the start of the capture, skipped time included.
 */
abstract class BeatgridCapture {
    static final int RATE = 8000;
    static final int SIZE = 1024;
    static final int HOP = 128;
    static final int HOP_MS = HOP * 1000 / RATE;
    static final int FRAME_MS = SIZE * 1000 / RATE;
    private static final int BANDS = 33;
    private static final double LOW = 300, HIGH = 3000;
    private static final double[] HANN = new double[SIZE], COS = new double[SIZE / 2], SIN = new double[SIZE / 2];
    private static final int[] BAND = new int[SIZE / 2];

    static {
        for (int k = 0; k < SIZE; k++) HANN[k] = 0.5 - 0.5 * Math.cos(2 * Math.PI * k / SIZE);
        for (int k = 0; k < SIZE / 2; k++) {
            COS[k] = Math.cos(2 * Math.PI * k / SIZE);
            SIN[k] = -Math.sin(2 * Math.PI * k / SIZE);
            double frequency = (double) k * RATE / SIZE;
            BAND[k] = frequency < LOW || frequency >= HIGH ? -1 : (int) (BANDS * Math.log(frequency / LOW) / Math.log(HIGH / LOW));
        }
    }

    private final BeatgridAudioFormat format;
    private final Beatgrid.SampleCallback source;
    volatile BeatgridSpectrumInterceptor interceptor;
    volatile boolean cancelled;

    int[] times = new int[1024], hashes = new int[1024];
    int count;
    /** Input frames pulled or skipped, which gives the duration. */
    long inputFrames;
    /** Set when the interceptor asked to end the run. */
    String failure;

    private final float[] ring = new float[SIZE];
    private int filled, sinceFrame;
    private long bucket = -1;
    private float sum;
    private int summed;
    private double[] previous;

    BeatgridCapture(BeatgridAudioFormat format, Beatgrid.SampleCallback source) {
        this.format = format;
        this.source = source;
    }

    /**
     * Checked when the run is created: this analysis needs 8 kHz or more and 8- or 16-bit samples.
     */
    static String check(BeatgridAudioFormat format) {
        if (format.getSampleRate() < RATE) {
            return "Sample rate " + format.getSampleRate() + " Hz not supported; " + RATE + " Hz or more needed.";
        }
        if (format.getSampleSizeInBits() != 8 && format.getSampleSizeInBits() != 16 || format.getChannels() < 1) {
            return "Audio format not supported.";
        }
        return null;
    }

    /**
     * Called after each new hash; false ends the run.
     */
    abstract boolean onFrame();

    /**
     * Pulls until the callback returns 0 (end of stream), the run is cancelled, or a frame ends it.
     * A positive return is the count of bytes filled, capped at the buffer; a negative one is
     * time skipped, in bytes, which starts the analysis afresh after the gap.
     */
    void run() {
        int frameBytes = format.getChannels() * format.getSampleSizeInBits() / 8;
        byte[] buffer = new byte[4096], data = new byte[buffer.length + frameBytes];
        int carry = 0;
        while (!cancelled) {
            int read = source.sample(0L, buffer);
            if (read == 0) return;
            if (read < 0) {
                skip(-(long) read / frameBytes);
                carry = 0;
                continue;
            }
            int length = carry + Math.min(read, buffer.length);
            System.arraycopy(buffer, 0, data, carry, length - carry);
            int whole = length - length % frameBytes;
            for (int offset = 0; offset < whole; offset += frameBytes) {
                if (!add(decode(data, offset))) return;
            }
            carry = length - whole;
            System.arraycopy(data, whole, data, 0, carry);
        }
    }

    int duration() {
        return (int) (inputFrames * 1000 / format.getSampleRate());
    }

    private float decode(byte[] data, int offset) {
        float total = 0;
        for (int c = 0; c < format.getChannels(); c++) {
            int value;
            if (format.getSampleSizeInBits() == 8) {
                value = format.isSigned() ? data[offset] << 8 : ((data[offset] & 0xff) - 128) << 8;
                offset++;
            } else {
                int high = format.isBigEndian() ? offset : offset + 1, low = format.isBigEndian() ? offset + 1 : offset;
                value = (data[high] << 8) | (data[low] & 0xff);
                if (!format.isSigned()) value = (value & 0xffff) - 32768;
                offset += 2;
            }
            total += value;
        }
        return total / format.getChannels();
    }

    private void skip(long frames) {
        inputFrames += frames;
        summed = 0;
        sum = 0;
        filled = 0;
        sinceFrame = 0;
        previous = null;
    }

    /**
     * Averages the input samples that fall into one 8 kHz sample.
     */
    private boolean add(float sample) {
        long at = inputFrames++ * RATE / format.getSampleRate();
        boolean more = true;
        if (at != bucket) {
            if (summed > 0) more = emit(sum / summed, bucket);
            bucket = at;
            sum = 0;
            summed = 0;
        }
        sum += sample;
        summed++;
        return more;
    }

    private boolean emit(float sample, long index) {
        ring[(int) (index % SIZE)] = sample;
        if (filled < SIZE) {
            if (++filled < SIZE) return true;
        } else if (++sinceFrame < HOP) {
            return true;
        }
        sinceFrame = 0;
        return frame(index - SIZE + 1);
    }

    private boolean frame(long start) {
        double[] re = new double[SIZE], im = new double[SIZE];
        for (int k = 0; k < SIZE; k++) re[k] = ring[(int) ((start + k) % SIZE)] * HANN[k];
        fft(re, im);
        // |X|^2/N, over the Hann window's power (3/8), so the mean bin is the mean square sample.
        float[] power = new float[SIZE / 2];
        double[] energy = new double[BANDS];
        for (int k = 0; k < SIZE / 2; k++) {
            power[k] = (float) ((re[k] * re[k] + im[k] * im[k]) / (SIZE * 0.375));
            if (BAND[k] >= 0) energy[BAND[k]] += power[k];
        }
        BeatgridSpectrumInterceptor interceptor = this.interceptor;
        if (interceptor != null) {
            ByteBuffer bins = ByteBuffer.allocate(power.length * 4).order(ByteOrder.nativeOrder());
            bins.asFloatBuffer().put(power);
            if (interceptor.intercept(0L, bins) == -1) {
                failure = "Spectrum analysis failed.";
                return false;
            }
        }
        double[] last = previous;
        previous = energy;
        if (last == null) return true;
        int hash = 0;
        for (int b = 0; b < BANDS - 1; b++) {
            if (energy[b] - energy[b + 1] - (last[b] - last[b + 1]) > 0) hash |= 1 << b;
        }
        if (count == times.length) {
            times = Arrays.copyOf(times, count * 2);
            hashes = Arrays.copyOf(hashes, count * 2);
        }
        times[count] = (int) (start * 1000 / RATE);
        hashes[count++] = hash;
        return onFrame();
    }

    private static void fft(double[] re, double[] im) {
        for (int i = 1, j = 0; i < SIZE; i++) {
            int bit = SIZE >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i];
                re[i] = re[j];
                re[j] = t;
            }
        }
        for (int length = 2; length <= SIZE; length <<= 1) {
            int half = length / 2, stride = SIZE / length;
            for (int i = 0; i < SIZE; i += length) {
                for (int k = 0; k < half; k++) {
                    int a = i + k, b = a + half;
                    double wr = COS[k * stride], wi = SIN[k * stride];
                    double xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
