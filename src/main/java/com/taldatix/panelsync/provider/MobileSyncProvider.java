package com.taldatix.panelsync.provider;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.taldatix.mobilesync.MobileSyncContext;
import com.taldatix.mobilesync.MobileSyncExtension;
import com.taldatix.mobilesync.MobileSyncRuntime;
import com.taldatix.mobilesync.MobileSyncSession;
import com.taldatix.mobilesync.provider.AudioContext;
import com.taldatix.mobilesync.provider.ContextProvider;
import com.taldatix.mobilesync.provider.RemotingContext;
import com.taldatix.panelsync.R;

import dalvik.system.DexClassLoader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.quanodor.appkit.provider.Provider;
import org.quanodor.appkit.provider.ProviderContext;

/**
 * The MobileSync API provider.
 *
 */
@SuppressWarnings("unused")
public final class MobileSyncProvider implements Provider {

    private static final int INITIAL_ATTEMPT = 0;

    private static final boolean DEBUG_ENABLED = false;

    /**
     * Static, so it is shared by every instance. setContextProviderFactory must be called before
     * createRuntime, or wrap fails with NullPointerException.
     */
    private static ContextProviderFactory contextProviderFactory;

    private ProviderContext providerContext;

    private List<Integer> licenseResourceIds = new ArrayList<>();

    /**
     * Starts true; only the setter and a failed createCaptureSession change it.
     */
    private boolean audioCaptureAvailable = true;

    public static void setContextProviderFactory(ContextProviderFactory factory) {
        // Null is rejected here so the failure surfaces at setup rather than later in
        // createContextProvider.
        contextProviderFactory = Objects.requireNonNull(factory);
    }

    private ContextProvider createContextProvider() {
        final MobileSyncContext context = new MobileSyncContext(this.providerContext.getContext());
        final ContextProvider provider = new ContextProvider.Builder(context)
            .setRemotingContext(new RemotingContext.Wrapper(context) {
                @Override
                public int getRemotingTimeout() {
                    // Remoting timeout in milliseconds: 8 seconds, so 8000.
                    return 8 * 1_000;
                }


            })
            .setAudioContext(new AudioContext.Wrapper(context) {
                @Override
                public AudioVisitor getAudioVisitor(int sampleRate, int channelCount,
                                                    int bitRate) throws IOException {
                    // Debuggable builds get a visitor that only counts and logs bytes; other
                    // builds get no visitor.
                    if (isDebuggable()) {
                        return new ByteCountingAudioVisitor();
                    }
                    return null;
                }

                @Override
                public boolean drainAudioBuffer() {
                    return true;
                }

                @Override
                public int getAudioSource() {
                    return MediaRecorder.AudioSource.MIC;
                }
            })
            .build();
        return contextProviderFactory.wrap(provider);
    }

    /**
     * The delay grows by one minute per full pass over the license list. With two licenses,
     * attempts 0–1 give 0 ms, 2–3 give 60000 ms, 4–5 give 120000 ms. The result is null when no
     * license is registered.
     */
    public Long getBackoffMillis(int attempt) {
        if (this.licenseResourceIds.isEmpty()) {
            return null;
        }
        return attempt / this.licenseResourceIds.size() * 60 * 1_000L;
    }

    public void setAudioCaptureAvailable(boolean audioCaptureAvailable) {
        this.audioCaptureAvailable = audioCaptureAvailable;
    }

    @Override
    public void init(ProviderContext providerContext) {
        this.providerContext = providerContext;
        // Test contexts use only the test license. Otherwise a country license found by name is
        // tried first and the generic license last.
        if (providerContext.isTest()) {
            this.licenseResourceIds.add(R.raw.license_test);
        } else {
            // Prefer a country-specific license, if one exists.
            final String countryCode = Locale.getDefault().getCountry().toLowerCase();
            try {
                // Looks up an R.raw field by name. Locale country "DE" becomes "license_de". If
                // there is no such field, the generic license is used alone.
                final Field field = R.raw.class.getDeclaredField(String.format("license_%s", countryCode));
                this.licenseResourceIds.add(field.getInt(null));
            } catch (NoSuchFieldException | IllegalAccessException ignore) {
                // Do nothing.
            }
            // Always appended, so after init the list is never empty. Calling init again appends
            // duplicates.
            this.licenseResourceIds.add(R.raw.license);
        }
    }

    public MobileSyncRuntime createRuntime() {
        return MobileSyncExtension.getRuntime(createContextProvider());
    }

    public boolean isDebuggable() {
        try {
            final PackageInfo packageInfo = this.providerContext.getContext().getPackageManager().getPackageInfo(
                this.providerContext.getContext().getPackageName(), 0);
            // Reads FLAG_DEBUGGABLE from the installed package's application flags.
            return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException ignore) {
            // Means that the package is not installed, so must not be debuggable.
        }
        return false;
    }

    public boolean isAudioCaptureAvailable() {
        return this.audioCaptureAvailable;
    }

    public InputStream openLicenseStream(int attempt) {
        if (this.licenseResourceIds.isEmpty()) {
            return null;
        }
        // The attempt number cycles through the licenses. With [country, generic], attempt 0 opens
        // country, 1 opens generic and 2 opens country again. Attempt must be non-negative, or get
        // throws.
        return this.providerContext.getContext().getResources().openRawResource(
            this.licenseResourceIds.get(attempt % this.licenseResourceIds.size()));
    }

    public MobileSyncSession createCaptureSession(MobileSyncRuntime runtime,
                                                  StorageDirectoryProvider directoryProvider,
                                                  MobileSyncSession.SessionCallback sessionCallback,
                                                  Handler handler) {
        try {
            final Thread thread = Thread.currentThread();
            // The caller's context class loader is saved here and restored in finally. The dex
            // loader is therefore only installed while the session is created, on every exit path.
            final ClassLoader contextClassLoader = thread.getContextClassLoader();
            try {
                final File dexFile = new File(directoryProvider.ensureDirectory("dex"),
                    "beatgrid-mobilesync-ext-1.4.dex");
                // Without the dex file, capture is marked unavailable and null is returned, so
                // callers must handle a null session.
                if (!dexFile.exists()) {
                    this.audioCaptureAvailable = false;
                    Log.d("PanelSync", "Internal audio capture implementation not available.");
                    return null;
                }
                final File optimizedDexFile = directoryProvider.ensureDirectory("optimized-dex");
                // Parent is this class's loader, so classes in the dex can resolve app and
                // mobilesync types. The optimized directory receives the loader's output.
                final ClassLoader loader = new DexClassLoader(dexFile.getAbsolutePath(),
                    optimizedDexFile.getAbsolutePath(), null, MobileSyncProvider.class.getClassLoader());
                thread.setContextClassLoader(loader);
                // Set before createSession, while the dex loader is the thread's context class
                // loader.
                runtime.setProperty("mobilesync.capture_class",
                    "com.taldatix.mobilesync.ext.InternalMobileSyncAudioCapture");
                Log.d("PanelSync", "Installed internal audio capture implementation.");
                return runtime.createSession(sessionCallback, handler);
            } catch (IOException e) {
                // IOException here comes from creating the dex directories. It is treated the same
                // as a missing dex file.
                this.audioCaptureAvailable = false;
                Log.d("PanelSync", "Failed to install audio capture implementation.");
                return null;
            } finally {
                thread.setContextClassLoader(contextClassLoader);
            }
        } catch (SecurityException e) {
            // A SecurityException, for example from changing the context class loader, also marks
            // capture unavailable.
            this.audioCaptureAvailable = false;
            return null;
        }
    }

    public interface ContextProviderFactory {

        ContextProvider wrap(ContextProvider provider);
    }

    private class BufferingAudioVisitor implements AudioContext.AudioVisitor {

        private final ByteArrayOutputStream buffer;

        private final int capacity;

        private ByteArrayInputStream pendingInput;

        private int bytesDelivered;

        private boolean draining;

        BufferingAudioVisitor(int capacity) {
            if (capacity == 0) {
                throw new IllegalArgumentException("size = 0");
            }
            this.capacity = capacity;
            this.buffer = new ByteArrayOutputStream(capacity);
        }

        @Override
        public void mark() {
            // Do nothing.
        }

        @Override
        public void drain() {
            this.draining = true;
        }

        @Override
        public int visit(byte[] bytes, int offset, int length) {
            this.buffer.write(bytes, offset, length);
            if (this.pendingInput != null) {
                final int bytesRead = this.pendingInput.read(bytes, offset, bytes.length - offset);
                if (bytesRead == -1) {
                    this.pendingInput = null;
                } else {
                    this.bytesDelivered += bytesRead;
                    final int bytesAvailable = bytesRead + this.pendingInput.available();
                    if (bytesAvailable > 0) {
                        return bytesAvailable;
                    }
                }
            }
            if (this.buffer.size() >= this.capacity || this.draining && this.buffer.size() > 0) {
                this.pendingInput = new ByteArrayInputStream(this.buffer.toByteArray());
                this.buffer.reset();
                final int bytesRead = this.pendingInput.read(bytes, offset, bytes.length - offset);
                final int bytesAvailable = bytesRead + this.pendingInput.available();
                this.bytesDelivered += bytesRead;
                return bytesAvailable;
            }
            return 0;
        }

        @Override
        public void close() {
            Log.d("PanelSync", "Audio visitor wrote: " + this.bytesDelivered + " bytes.");
        }
    }

    private class PcmFileAudioVisitor implements AudioContext.AudioVisitor {

        private final File outputFile;

        private final OutputStream outputStream;

        PcmFileAudioVisitor() throws IOException {
            this.outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                String.format("%s.pcm", System.currentTimeMillis()));
            this.outputStream = new BufferedOutputStream(new FileOutputStream(this.outputFile));
        }

        @Override
        public void mark() {
            // Do nothing.
        }

        @Override
        public void drain() {
            // Do nothing.
        }

        @Override
        public int visit(byte[] bytes, int offset, int length) throws IOException {
            this.outputStream.write(bytes, offset, length);
            return length;
        }

        @Override
        public void close() throws IOException {
            this.outputStream.close();
            Log.d("PanelSync", String.format("Audio visitor wrote to %s.", this.outputFile));
        }
    }

    /**
     * Reports every chunk as fully consumed by returning its length, and logs the running total on
     * close.
     */
    private class ByteCountingAudioVisitor implements AudioContext.AudioVisitor {

        private int byteCount;

        @Override
        public void mark() {
            // Do nothing.
        }

        @Override
        public void drain() {
            // Do nothing.
        }

        @Override
        public int visit(byte[] bytes, int offset, int length) {
            this.byteCount += length;
            return length;
        }

        @Override
        public void close() {
            Log.d("PanelSync", "Audio visitor wrote: " + this.byteCount + " bytes.");
        }
    }
}
