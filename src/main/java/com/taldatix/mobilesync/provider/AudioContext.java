/*
 * Defines audio capture for a provider: choosing an audio source, resolving a sample rate, opening
 * an AudioVisitor for a rate, channel mask and format, and draining buffered audio. AudioVisitor
 * extends Closeable, so whoever gets one from getAudioVisitor owns it and closes it when done. The
 * nested Wrapper forwards every call to one non-null delegate, so a subclass overrides only the
 * calls it changes.
 */
package com.taldatix.mobilesync.provider;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;

/**
 * Provides access to capture interface.
 *
 */
@Provider
public interface AudioContext {

    AudioVisitor getAudioVisitor(int sampleRate, int channelMask, int format) throws IOException;

    int getAudioSource();

    int getSampleRateInHz(int audioSource,
            int preferredSampleRate,
            int channels,
            int encoding);

    boolean drainAudioBuffer();

    /**
     * Adds no methods to AudioVisitor and only sets this visitor type apart from the base
     * interface.
     */
    public interface AudioOverride extends AudioVisitor {

    }

    public interface AudioVisitor extends Closeable {

        void mark();

        void drain();

        /**
         * Works on the len bytes of data starting at index off and returns an int result; failures
         * surface as IOException.
         */
        int visit(final byte[] data, final int off, final int len) throws IOException;
    }

    public abstract class Wrapper implements AudioContext {

        private final AudioContext context;

        /**
         * Creates a new wrapper instance.
         *
         * @param context The context of runtime.
         */
        public Wrapper(AudioContext context) {
            super();
            // A null delegate is rejected here with NullPointerException, so the forwarding
            // methods need no null check of their own.
            Objects.requireNonNull(context);
            this.context = context;
        }

        @Override
        public boolean drainAudioBuffer() {
            return this.context.drainAudioBuffer();
        }

        @Override
        public int getAudioSource() {
            return this.context.getAudioSource();
        }

        @Override
        public int getSampleRateInHz(int audioSource, int preferredSampleRate, int channels, int encoding) {
            return this.context.getSampleRateInHz(audioSource, preferredSampleRate, channels, encoding);
        }

        @Override
        public AudioVisitor getAudioVisitor(int sampleRate, int channelMask, int format) throws IOException {
            return this.context.getAudioVisitor(sampleRate, channelMask, format);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            // Because the check compares getClass(), two different Wrapper subclasses around the
            // same delegate are never equal, which keeps equals symmetric.
            if (object == null || getClass() != object.getClass()) return false;

            @SuppressWarnings("ClassReferencesSubclass")
            Wrapper wrapper = (Wrapper) object;

            return context.equals(wrapper.context);

        }

        @Override
        public int hashCode() {
            // Hashes only the delegate, which matches equals because equals also depends only on
            // the delegate.
            return context.hashCode();
        }

    }
}
