/*
 * Adapts an Android Context into a ContextProvider by building a delegate through
 * MobileSync.newProviderInstance. Each method it overrides forwards to that delegate unchanged,
 * including return values and any IOException. It keeps no state beyond the delegate. Equality and
 * hashing come from the delegate, and MobileSync.getRuntime compares exactly that when the runtime
 * is in test mode.
 */
package com.taldatix.mobilesync;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.taldatix.mobilesync.provider.AudioContext;
import com.taldatix.mobilesync.provider.ContextProvider;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * The {@link MobileSyncContext} class is an utility class for creating a MobileSync compatible context based
 * on an Android {@link Context}.
 */

public class MobileSyncContext implements ContextProvider {

    //******************************************************************************************************************
    // instance fields
    //******************************************************************************************************************

    private final ContextProvider context;

    //******************************************************************************************************************
    // constructors
    //******************************************************************************************************************

    public MobileSyncContext(Context context) {
        super();
        // A failure while building the delegate reaches the caller as a MobileSyncException,
        // because newProviderInstance wraps other throwables. The field is final and set only
        // here, so a wrapper forwards to the same delegate for its whole life.
        this.context = MobileSync.newProviderInstance(context);
    }

    //******************************************************************************************************************
    // instance methods
    //******************************************************************************************************************

    @Override
    public Context getApplicationContext() {
        return context.getApplicationContext();
    }

    @Override
    public void registerComponentCallbacks(ComponentCallbacks callback) {
        context.registerComponentCallbacks(callback);
    }

    @Override
    public void unregisterComponentCallbacks(ComponentCallbacks callback) {
        context.unregisterComponentCallbacks(callback);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    /**
     * Generic, so the caller gets the service typed as the requested class without a cast at this
     * layer.
     */
    @Override
    public <T> T getSystemService(Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }

    @Override
    public String getSetting(String key) {
        return context.getSetting(key);
    }

    @Override
    public String getSecureSetting(String key) {
        return context.getSecureSetting(key);
    }

    /**
     * The store, temp file, handler, audio and HTTP methods below go straight to the delegate, and
     * this class adds no checks, caching or threading of its own.
     */
    @Override
    public String readStore(String fileName) throws IOException {
        return context.readStore(fileName);
    }

    @Override
    public void writeStore(String fileName, String text) throws IOException {
        context.writeStore(fileName, text);
    }

    @Override
    public File createTempFile(String prefix, String suffix) throws IOException {
        return context.createTempFile(prefix, suffix);
    }

    @Override
    public HandlerThread createHandlerThread(String tag) {
        return context.createHandlerThread(tag);
    }

    @Override
    public Handler createHandler() {
        return context.createHandler();
    }

    @Override
    public Handler createHandler(HandlerThread handlerThread) {
        return context.createHandler(handlerThread);
    }

    @Override
    public boolean drainAudioBuffer() {
        return context.drainAudioBuffer();
    }

    @Override
    public int getAudioSource() {
        return context.getAudioSource();
    }

    @Override
    public int getSampleRateInHz(int audioSource, int preferredSampleRate, int channels, int encoding) {
        return context.getSampleRateInHz(audioSource, preferredSampleRate, channels, encoding);
    }

    @Override
    public AudioContext.AudioVisitor getAudioVisitor(int sampleRate, int audioChannels, int audioEncoding) throws IOException {
        return context.getAudioVisitor(sampleRate, audioChannels, audioEncoding);
    }

    @Override
    public int getRemotingTimeout() {
        return context.getRemotingTimeout();
    }

    @Override
    public byte[] doGet(URL url) throws IOException {
        return context.doGet(url);
    }

    @Override
    public byte[] doPost(URL url, byte[] content, String contentType) throws IOException {
        return context.doPost(url, content, contentType);
    }

    @Override
    public boolean hasPermission(String permission) {
        return context.hasPermission(permission);
    }

    //******************************************************************************************************************
    // object methods
    //******************************************************************************************************************

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // MobileSyncContext, even when both wrap the same delegate.
        if (object == null || getClass() != object.getClass()) return false;
        MobileSyncContext that = (MobileSyncContext) object;
        // Two wrappers are equal exactly when their delegates are equal, so whether two wrappers
        // of the same Android Context match depends on the delegate's equals.
        return context.equals(that.context);
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals by hashing the same delegate, so equal wrappers produce
        // equal hash codes.
        return context.hashCode();
    }
}
