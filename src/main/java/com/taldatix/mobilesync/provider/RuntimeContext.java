package com.taldatix.mobilesync.provider;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Provides access to the Android runtime: the application context, its component callbacks,
 * broadcast receivers and system services.
 *
 */
@Provider
public interface RuntimeContext {

    Context getApplicationContext();

    void registerComponentCallbacks(ComponentCallbacks callback);

    void unregisterComponentCallbacks(ComponentCallbacks callback);

    Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter);

    void unregisterReceiver(BroadcastReceiver receiver);

    <T> T getSystemService(Class<T> serviceClass);
}
