/*
 * Swaps the audio input for an in-memory asset while a flag is on, and times how long that data
 * takes to be consumed. init must run first. It stores the context that both the preferences and
 * the asset loading need, and it installs a factory that wraps each default context provider. The
 * flag is checked on every getAudioVisitor call. The elapsed milliseconds end up in private
 * preferences, where getSavedTime reads them back and clearTime removes them.
 */
package com.taldatix.panelsync.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.taldatix.mobilesync.provider.AudioContext;
import com.taldatix.mobilesync.provider.ContextProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.quanodor.appkit.provider.Provider;
import org.quanodor.appkit.provider.ProviderContext;

public final class SpeedTestProvider implements Provider {

    private ProviderContext context;

    /**
     * Read each time a visitor is requested, so changing it affects only visitors created
     * afterwards.
     */
    private boolean speedTestEnabled;

    /**
     * Depends on init having set context; before that, context is null.
     */
    private SharedPreferences getPreferences() {
        return context.getContext().getSharedPreferences("PanelSyncSpeedTestFile", Context.MODE_PRIVATE);
    }

    public void setSpeedTestEnabled(boolean speedTestEnabled) {
        this.speedTestEnabled = speedTestEnabled;
    }

    @Override
    public void init(final ProviderContext context) {
        this.context = context;

        // Keeps every other part of the default context provider and replaces only its audio
        // context.
        MobileSyncProvider.setContextProviderFactory(new MobileSyncProvider.ContextProviderFactory() {
            @Override
            public ContextProvider wrap(final ContextProvider defaultContextProvider) {
                return new ContextProvider.Builder(defaultContextProvider)
                        .setAudioContext(new AudioContext.Wrapper(defaultContextProvider) {
                            @Override
                            public AudioContext.AudioVisitor getAudioVisitor(int audioSource, int samplingRate, int channels) throws IOException {
                                // With the flag off, the wrapped default visitor is returned for
                                // the same source, rate and channels.
                                if (speedTestEnabled) {
                                    return new SpeedTestAudioOverride(10);
                                }
                                else {
                                    return super.getAudioVisitor(audioSource, samplingRate, channels);
                                }
                            }
                        }).build();
            }
        });
    }

    public boolean isSpeedTestEnabled() {
        return speedTestEnabled;
    }

    public Integer getSavedTime() {
        // -1 is the default when nothing is stored, and any negative value reads as null, so a
        // stored 0 still comes back as 0.
        int time = getPreferences().getInt("time", -1);
        return time < 0 ? null : time;
    }

    public void clearTime() {
        saveTime(null);
    }


    /**
     * Null removes the key instead of storing a value. apply writes the change in the background.
     */
    private void saveTime(Integer time) {
        SharedPreferences.Editor editor = getPreferences().edit();

        if (time == null) {
            editor.remove("time");
        }
        else {
            editor.putInt("time", time);
        }

        editor.apply();
    }

    /**
     * Serves the speedtest.raw asset repeated iterations times as audio data. mark and drain do
     * nothing.
     */
    private class SpeedTestAudioOverride implements AudioContext.AudioOverride {
        private final int iterations;
        private InputStream stream;
        private long startTime;

        SpeedTestAudioOverride(int iterations) {
            this.iterations = iterations;
        }

        @Override
        public void close() throws IOException {
            // stream stays null until the first visit, so closing before any visit does nothing.
            if (stream != null) {
                stream.close();
            }
        }

        @Override
        public void mark() { }

        @Override
        public void drain() { }

        @Override
        public int visit(byte[] data, int length, int remaining) throws IOException {
            // The asset is loaded on the first visit, and the clock starts only after the load, so
            // reading and copying the asset is not counted in the saved time.
            if (stream == null) {
                InputStream raw = context.getContext().getAssets().open("speedtest.raw");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = raw.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                }
                finally {
                    raw.close();
                }

                byte[] rawData = output.toByteArray();

                // The loop starts at 1 because the buffer already holds one copy. With 10
                // iterations and a 1000-byte asset, the stream holds 10000 bytes.
                for(int i = 1; i < iterations; i++) {
                    output.write(rawData);
                }

                stream = new ByteArrayInputStream(output.toByteArray());
                startTime = System.currentTimeMillis();
            }

            // Fills data from offset length up to the end of the array.
            int read = stream.read(data, length, data.length - length);
            if (read == -1) {
                // At the end of the stream, the time since the first visit is saved and -1 is
                // returned.
                saveTime((int) (System.currentTimeMillis() - startTime));
                return -1;
            }
            else {
                // Returns the bytes just read plus those still left in memory. For a 10000-byte
                // stream with 1024 bytes read on the first visit, that is 1024 + 8976 = 10000.
                return read + stream.available();
            }
        }
    }
}
