/*
 * Implements ContextProvider by sending each call to the object held for its group: runtime,
 * handler, settings, store, file, audio, remoting or permission. Each forwarding method first
 * checks that its group's field is non-null and otherwise throws IllegalStateException naming the
 * missing context, so a gap left in the builder shows up at the first call rather than at build
 * time. The fields are final and set once in the constructor, so the routing never changes after
 * creation. equals and hashCode cover all eight delegates, nulls included.
 */
package com.taldatix.mobilesync.provider;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Provides the runtime framework capabilities.
 *
 */
final class ContextWrapper implements ContextProvider {

    /**
     * Serves the Android-facing calls: the application context, component callbacks, broadcast
     * receivers and system services.
     */
    private final RuntimeContext runtimeContext;

    private final HandlerContext handlerContext;

    private final SettingsContext settingsContext;

    private final StoreContext storeContext;

    private final FileContext fileContext;

    private final AudioContext audioContext;

    private final RemotingContext remotingContext;

    /**
     * Any of these fields may be null, and each method checks only the field it uses, so a wrapper
     * missing some groups still works for the others.
     */
    private final PermissionContext permissionContext;

    /**
     * Creates a compound ContextProvider instance.
     *
     * @param runtimeContext The Android context.
     */
    ContextWrapper(RuntimeContext runtimeContext,
            HandlerContext handlerContext,
            SettingsContext settingsContext,
            StoreContext storeContext,
            FileContext fileContext,
            AudioContext audioContext,
            RemotingContext remotingContext,
            PermissionContext permissionContext) {
        // Nulls are stored without complaint; the check waits for the individual methods, so a
        // partly filled provider can still be built and used.
        super();
        this.runtimeContext = runtimeContext;
        this.handlerContext = handlerContext;
        this.settingsContext = settingsContext;
        this.storeContext = storeContext;
        this.fileContext = fileContext;
        this.audioContext = audioContext;
        this.remotingContext = remotingContext;
        this.permissionContext = permissionContext;
    }

    @Override
    public Context getApplicationContext() {
        // Throws instead of letting a NullPointerException escape, and the message names the
        // group, which tells the caller which builder slot was left null.
        if (runtimeContext == null) {
            throw new IllegalStateException("RuntimeContext not set.");
        }
        return runtimeContext.getApplicationContext();
    }

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        if (runtimeContext == null) {
            throw new IllegalStateException("RuntimeContext not set.");
        }
        runtimeContext.registerComponentCallbacks(callback);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        if (runtimeContext == null) {
            throw new IllegalStateException("RuntimeContext not set.");
        }
        runtimeContext.unregisterComponentCallbacks(callback);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (runtimeContext == null) {
            throw new IllegalStateException("RuntimeContext not set.");
        }
        // Returns whatever Intent the runtime delegate returns, with no handling added here.
        return runtimeContext.registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (runtimeContext == null) {
            throw new IllegalStateException("RuntimeContext not set.");
        }
        runtimeContext.unregisterReceiver(receiver);
    }

    @Override
    public <T> T getSystemService(Class<T> serviceClass) {
        if (runtimeContext == null) {
            throw new IllegalStateException("RuntimeContext not set.");
        }
        return runtimeContext.getSystemService(serviceClass);
    }

    @Override
    public File createTempFile(String prefix, String extension) throws IOException {
        // File creation depends only on fileContext, so it still works when the runtime group is
        // null.
        if (fileContext == null) {
            throw new IllegalStateException("FileContext not set.");
        }
        return fileContext.createTempFile(prefix, extension);
    }

    @Override
    public HandlerThread createHandlerThread(String name) {
        if (handlerContext == null) {
            throw new IllegalStateException("HandlerContext not set.");
        }
        return handlerContext.createHandlerThread(name);
    }

    @Override
    public Handler createHandler() {
        if (handlerContext == null) {
            throw new IllegalStateException("HandlerContext not set.");
        }
        return handlerContext.createHandler();
    }

    @Override
    public Handler createHandler(HandlerThread handlerThread) {
        if (handlerContext == null) {
            throw new IllegalStateException("HandlerContext not set.");
        }
        return handlerContext.createHandler(handlerThread);
    }

    @Override
    public String getSetting(String key) {
        if (settingsContext == null) {
            throw new IllegalStateException("SettingsContext not set.");
        }
        return settingsContext.getSetting(key);
    }

    @Override
    public String getSecureSetting(String key) {
        if (settingsContext == null) {
            throw new IllegalStateException("SettingsContext not set.");
        }
        return settingsContext.getSecureSetting(key);
    }

    /**
     * Store reads and writes depend only on storeContext and pass any IOException from it straight
     * through.
     */
    @Override
    public String readStore(String key) throws IOException {
        if (storeContext == null) {
            throw new IllegalStateException("StoreContext not set.");
        }
        return storeContext.readStore(key);
    }

    @Override
    public void writeStore(String key, String value) throws IOException {
        if (storeContext == null) {
            throw new IllegalStateException("StoreContext not set.");
        }
        storeContext.writeStore(key, value);
    }

    @Override
    public boolean drainAudioBuffer() {
        // All four audio methods share this check, so a provider without audio fails on every
        // audio call and nowhere else.
        if (audioContext == null) {
            throw new IllegalStateException("AudioContext not set.");
        }
        return audioContext.drainAudioBuffer();
    }

    @Override
    public int getAudioSource() {
        if (audioContext == null) {
            throw new IllegalStateException("AudioContext not set.");
        }
        return audioContext.getAudioSource();
    }

    @Override
    public int getSampleRateInHz(int audioSource, int preferredSampleRate, int channels, int encoding) {
        if (audioContext == null) {
            throw new IllegalStateException("AudioContext not set.");
        }
        return audioContext.getSampleRateInHz(audioSource, preferredSampleRate, channels, encoding);
    }

    /**
     * The missing-context error is raised before any delegate is touched, while an IOException
     * from the delegate passes through unchanged.
     */
    @Override
    public AudioVisitor getAudioVisitor(int sampleRate, int channelMask, int format) throws IOException {
        if (audioContext == null) {
            throw new IllegalStateException("AudioContext not set.");
        }
        return audioContext.getAudioVisitor(sampleRate, channelMask, format);
    }

    @Override
    public int getRemotingTimeout() {
        if (remotingContext == null) {
            throw new IllegalStateException("RemotingContext not set.");
        }
        return remotingContext.getRemotingTimeout();
    }

    /**
     * The URL and any IOException pass straight through; the value of getRemotingTimeout is not
     * applied at this level.
     */
    @Override
    public byte[] doGet(URL url) throws IOException {
        if (remotingContext == null) {
            throw new IllegalStateException("RemotingContext not set.");
        }
        return remotingContext.doGet(url);
    }

    @Override
    public byte[] doPost(URL url, byte[] payload, String contentType) throws IOException {
        if (remotingContext == null) {
            throw new IllegalStateException("RemotingContext not set.");
        }
        return remotingContext.doPost(url, payload, contentType);
    }

    /**
     * With no permission context this throws IllegalStateException instead of returning false, so
     * callers cannot read a missing group as a denied permission.
     */
    @Override
    public boolean hasPermission(String value) {
        if (permissionContext == null) {
            throw new IllegalStateException("PermissionContext not set.");
        }
        return permissionContext.hasPermission(value);
    }

    /**
     * Two wrappers are equal when all eight slots match; for example two built from the same
     * default provider with no setter calls compare equal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // For this final class, requiring the exact same class means the other object must also be
        // a ContextWrapper.
        if (object == null || getClass() != object.getClass()) return false;

        @SuppressWarnings("ClassReferencesSubclass")
        ContextWrapper that = (ContextWrapper) object;

        // Each slot uses a null-safe test: a null field matches only a null field, and otherwise
        // the field's own equals decides.
        if (runtimeContext != null ? !runtimeContext.equals(that.runtimeContext) : that.runtimeContext != null)
            return false;
        if (handlerContext != null ? !handlerContext.equals(that.handlerContext) : that.handlerContext != null)
            return false;
        if (settingsContext != null ? !settingsContext.equals(that.settingsContext) : that.settingsContext != null)
            return false;
        if (storeContext != null ? !storeContext.equals(that.storeContext) : that.storeContext != null)
            return false;
        if (fileContext != null ? !fileContext.equals(that.fileContext) : that.fileContext != null)
            return false;
        if (audioContext != null ? !audioContext.equals(that.audioContext) : that.audioContext != null)
            return false;
        if (remotingContext != null ? !remotingContext.equals(that.remotingContext) : that.remotingContext != null)
            return false;
        // The last slot returns its test directly instead of falling through to a final true.
        return permissionContext != null ? permissionContext.equals(that.permissionContext) : that.permissionContext == null;
    }

    @Override
    public int hashCode() {
        // Folds the slots in the same order as equals with multiplier 31, counting a null slot as
        // 0. For example, with only runtimeContext set to hash h, the result is h times 31 seven
        // times over, wrapping on int overflow; with every slot null it is 0.
        int result = runtimeContext != null ? runtimeContext.hashCode() : 0;
        result = 31 * result + (handlerContext != null ? handlerContext.hashCode() : 0);
        result = 31 * result + (settingsContext != null ? settingsContext.hashCode() : 0);
        result = 31 * result + (storeContext != null ? storeContext.hashCode() : 0);
        result = 31 * result + (fileContext != null ? fileContext.hashCode() : 0);
        result = 31 * result + (audioContext != null ? audioContext.hashCode() : 0);
        result = 31 * result + (remotingContext != null ? remotingContext.hashCode() : 0);
        result = 31 * result + (permissionContext != null ? permissionContext.hashCode() : 0);
        return result;
    }

}
