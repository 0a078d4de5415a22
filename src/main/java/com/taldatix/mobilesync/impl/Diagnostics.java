/*
 * Reports the device's battery, headset and connectivity state and notifies registered listeners
 * when any of them changes. The values live in volatile fields that onBatteryChange,
 * onHeadsetChange and updateConnectivity write. When a type is monitored, a broadcast receiver
 * keeps its fields current and calls onChange; otherwise each getter takes a fresh snapshot on
 * demand. registerListener starts monitors for the types in a listener's filter,
 * unregisterListener stops a monitor once no remaining registration asks for it, and onChange
 * posts each notification to the Handler captured at registration. The listener list is guarded by
 * the instance monitor.
 */
package com.taldatix.mobilesync.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;

import com.taldatix.mobilesync.provider.RuntimeContext;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Provides diagnostic information on the devices state.
 */
public final class Diagnostics {
    /**
     * Guarded by this; a listener appears at most once, compared by identity.
     */
    private final List<DiagnosticsListenerRegistration> diagnosticsListenerRegistrations;
    /**
     * Each receiver updates the cached state and then notifies listeners.
     */
    private final BroadcastReceiver batteryMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryChange(intent, true);
        }
    };
    private final BroadcastReceiver headsetMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onHeadsetChange(intent, true);
        }
    };
    private final BroadcastReceiver connectivityMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChange(intent, true);
        }
    };
    private final RuntimeContext context;
    private volatile boolean batteryPlugged;
    /**
     * Stays at -1 until a battery intent with a valid level and scale is seen.
     */
    private volatile float batteryLevel = -1.0f;
    private volatile boolean headsetPlugged;
    private volatile boolean connected;
    private volatile boolean mobileConnectionActive;
    private volatile boolean wifiConnectionActive;
    /**
     * These flags decide whether a getter can rely on the cached value or must take a fresh
     * snapshot.
     */
    private volatile boolean batteryMonitored;
    private volatile boolean headsetMonitored;
    private volatile boolean connectivityMonitored;

    /**
     * Private; instances come from getInstance.
     */
    private Diagnostics(RuntimeContext context) {
        this.context = context;
        diagnosticsListenerRegistrations = new ArrayList<>();
    }

    /**
     * Reads the current battery state if no battery monitor is registered.
     */
    private void checkBattery() {
        if (!batteryMonitored) {
            // Registering a null receiver returns the current sticky battery intent without
            // subscribing; the values are updated without notifying listeners.
            Intent registerReceiver = context.registerReceiver(
                    null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (registerReceiver != null) {
                onBatteryChange(registerReceiver, false);
            }
        }
    }
    
    /**
     * Reads the current headset state if no headset monitor is registered.
     */
    private void checkHeadset() { 
        if (!headsetMonitored) {
            // Same sticky-intent snapshot for the headset state, again without notifying.
            Intent registerReceiver = context.registerReceiver(
                    null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            if (registerReceiver != null) {
                onHeadsetChange(registerReceiver, false);
            }
        }        
    }
    
    private void checkConnectivity() {
        if (!connectivityMonitored) {
            updateConnectivity();
        }
    }

    private void updateConnectivity() {
        // Derives all three flags from the active network; no active network sets all of them to
        // false, and a network that is neither mobile nor Wi-Fi sets only connected.
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        connected = networkInfo != null ? networkInfo.isConnected() : false;
        mobileConnectionActive = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ? networkInfo.isConnected() : false;
        wifiConnectionActive = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? networkInfo.isConnected() : false;
    }

    /**
     * Registers a diagnostics listener.
     *
     * @param listener The listener to register.
     */
    public void registerListener(DiagnosticsListener listener) {
        // Subscribes to every diagnostics type.
        registerListener(listener, EnumSet.allOf(DiagnosticsType.class));
    }

    /**
     * Registers a diagnostics listener.
     *
     * @param listener The listener to register.
     * @param filter The listener notification filter.
     */
    public synchronized void registerListener(DiagnosticsListener listener, EnumSet<DiagnosticsType> filter) {
        // A second registration of the same listener is ignored, even if it comes with a different
        // filter.
        for (DiagnosticsListenerRegistration existingRegistration : diagnosticsListenerRegistrations) {
            if (existingRegistration.listener == listener) {
                return;
            }
        }
        // new Handler() binds to the calling thread's Looper, so callbacks run on the registering
        // thread, and that thread must have a Looper.
        DiagnosticsListenerRegistration registration = new DiagnosticsListenerRegistration(listener, filter, new Handler());
        diagnosticsListenerRegistrations.add(registration);

        Intent registerReceiver;
        // Each monitor is registered at most once; the sticky intent it returns seeds the state
        // without notifying anyone.
        for (DiagnosticsType type : filter) {
            switch (type) {
                case BATTERY:
                    if (!batteryMonitored) {
                        registerReceiver = context.registerReceiver(
                                batteryMonitor, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                        if (registerReceiver != null) {
                            onBatteryChange(registerReceiver, false);
                        }
                        batteryMonitored = true;
                    }
                    break;
                case CONNECTIVITY:
                // HEADSET and CONNECTIVITY share a case, and the type checks below pick the
                // branch. An already monitored HEADSET falls through to the CONNECTIVITY check,
                // which does not match it.
                case HEADSET:
                    if (type == DiagnosticsType.HEADSET && !headsetMonitored) {
                        registerReceiver = context.registerReceiver(
                                headsetMonitor, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                        if (registerReceiver != null) {
                            onHeadsetChange(registerReceiver, false);
                        }
                        headsetMonitored = true;
                        break;
                    }
                    if (type == DiagnosticsType.CONNECTIVITY && !connectivityMonitored) {
                        context.registerReceiver(
                                connectivityMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                        // The connectivity broadcast's return value is not used; the state is read
                        // directly from ConnectivityManager instead.
                        updateConnectivity();
                        connectivityMonitored = true;
                    }
                    break;
            }
        }
    }

    /**
     * Unregisters a diagnostics listener.
     *
     * @param listener The listener to unregister.
     */
    public synchronized void unregisterListener(DiagnosticsListener listener) {
        // The removal check runs even when the listener was not registered.
        DiagnosticsListenerRegistration registrationToRemove = null;
        for (DiagnosticsListenerRegistration existingRegistration : diagnosticsListenerRegistrations) {
            if (existingRegistration.listener == listener) {
                registrationToRemove = existingRegistration;
                break;
            }
        }
        if (registrationToRemove != null) {
            diagnosticsListenerRegistrations.remove(registrationToRemove);
        }
        if (!batteryMonitored && !headsetMonitored && !connectivityMonitored) {
            return;
        }
        // Each flag starts true for a monitored type and is cleared if any remaining filter still
        // contains that type; a flag still true at the end means that monitor is unregistered. For
        // example, if only a {BATTERY} listener remains, the headset and connectivity monitors
        // stop.
        boolean batteryNeeded = batteryMonitored;
        boolean headsetNeeded = headsetMonitored;
        boolean connectivityNeeded = connectivityMonitored;
        for (DiagnosticsListenerRegistration remainingRegistration : diagnosticsListenerRegistrations) {
            if (remainingRegistration.filter.contains(DiagnosticsType.BATTERY)) {
                batteryNeeded = false;
            }
            if (remainingRegistration.filter.contains(DiagnosticsType.HEADSET)) {
                headsetNeeded = false;
            }
            if (remainingRegistration.filter.contains(DiagnosticsType.CONNECTIVITY)) {
                connectivityNeeded = false;
            }
        }
        if (batteryNeeded) {
            context.unregisterReceiver(batteryMonitor);
            batteryMonitored = false;
        }
        if (headsetNeeded) {
            context.unregisterReceiver(headsetMonitor);
            headsetMonitored = false;
        }
        if (connectivityNeeded) {
            context.unregisterReceiver(connectivityMonitor);
            connectivityMonitored = false;
        }
    }

    /**
     * Unregisters all diagnostics listeners.
     */
    public synchronized void unregisterAllListeners() {
        // Each unregisterReceiver call is wrapped so that one failure does not keep the other
        // monitors registered.
        diagnosticsListenerRegistrations.clear();
        if (batteryMonitored) {
            try {
                context.unregisterReceiver(batteryMonitor);
            } catch (IllegalStateException ignored) {
            }
            batteryMonitored = false;
        }

        if (headsetMonitored) {
            try {
                context.unregisterReceiver(headsetMonitor);
            } catch (IllegalStateException ignored) {
            }
            headsetMonitored = false;
        }

        if (connectivityMonitored) {
            try {
                context.unregisterReceiver(connectivityMonitor);
            } catch (IllegalStateException ignored) {
            }
            connectivityMonitored = false;
        }
    }


    @Override
    protected void finalize() throws Throwable {
        // Removes all listeners and receivers when the instance is collected.
        super.finalize();
        //Remove all listener.
        unregisterAllListeners();
    }
    
    private void onBatteryChange(Intent intent, boolean notify) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // For example, level 45 and scale 100 give 0.45; a missing or invalid extra gives -1. Any
        // non-zero EXTRA_PLUGGED value counts as plugged.
        if (level >= 0 && scale > 0) {
            batteryLevel = (float)level / (float)scale;
        } else {
            batteryLevel = -1.0f;
        }
        batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        if (notify) {
            onChange(DiagnosticsType.BATTERY);
        }
    }
    
    private void onHeadsetChange(Intent intent, boolean notify) {
        // A "state" extra of 1 counts as plugged; a missing extra defaults to 0 and counts as
        // unplugged.
        headsetPlugged = intent.getIntExtra("state", 0) == 1;
        if (notify) {
            onChange(DiagnosticsType.HEADSET);
        }
    }

    private void onConnectivityChange(Intent intent, boolean notify) {
        // The intent is ignored because the state is read again from ConnectivityManager.
        updateConnectivity();
        if (notify) {
            onChange(DiagnosticsType.CONNECTIVITY);
        }
    }

    /**
     * Synchronized so the list cannot change during iteration. Each listener whose filter includes
     * the type is posted to its own Handler and runs later, outside this lock.
     */
    private synchronized void onChange(final DiagnosticsType type) {
        for (final DiagnosticsListenerRegistration registration : diagnosticsListenerRegistrations) {
            if (registration.filter.contains(type)) {
                registration.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        registration.listener.onDiagnostics(Diagnostics.this, type);
                    }
                });
            }
        }
    }

    /**
     * Pairs a listener with its filter and with the Handler its callbacks are posted to.
     */
    private class DiagnosticsListenerRegistration {
        private final DiagnosticsListener listener;
        private final EnumSet<DiagnosticsType> filter;
        private final Handler handler;

        public DiagnosticsListenerRegistration(DiagnosticsListener listener, EnumSet<DiagnosticsType> filter, Handler handler) {
            this.listener = listener;
            this.filter = filter;
            this.handler = handler;
        }
    }
    
    /**
     * Gets a instance the diagnostics class.
     *
     * @param context The runtime context to use with the new diagnostics instance.
     * @return A diagnostics instance.
     */
    public static Diagnostics getInstance(RuntimeContext context) {
        // Each call builds a separate instance with its own listeners and receivers.
        return new Diagnostics(context);
    }

    /**
     * Gets a boolean value which indicates whether the device is currently charging.
     *
     * @return
     * This method returns <c>true</c> if the device is currently charging; otherwise <c>false</c>.
     */
    public boolean isBatteryPlugged() {
        // When battery is not monitored, checkBattery refreshes the value first; the same pattern
        // applies to the other getters.
        checkBattery();
        return batteryPlugged;
    }

    /**
     * Gets the battery level.
     *
     * @return
     * This method returns the battery level or -1 if the info is not available.
     */
    public float getBatteryLevel() {
        checkBattery();
        return batteryLevel;
    }

    /**
     * Gets the battery capacity.
     *
     * @return
     * This method returns the battery capacity or 0 if the info is not available.
     */
    @SuppressWarnings({"all"})
    public float getBatteryCapacity() {
        // Reads the capacity by reflection from a platform-internal class. Any Throwable, such as
        // a missing class or method, leaves 0, and so does the absence of an application context.
        float capacity = 0f;
        try {
            Context context = this.context.getApplicationContext();
            if (context == null) {
                return capacity;
            }
            Class<?> powerProfileClass = Class.forName("com.android.internal.os.PowerProfile");
            Object powerProfile = powerProfileClass.getConstructor(Context.class).newInstance(context);
            // Reads the "battery.capacity" entry through getAveragePower and converts the Double
            // result to a float.
            capacity = ((Double) powerProfileClass.getMethod("getAveragePower", String.class).invoke(powerProfile, "battery.capacity")).floatValue();
        } catch (Throwable exc) {
        }
        return capacity;
    }

    /**
     * Gets a boolean value which indicates whether the headset is currently connected.
     *
     * @return
     * This method returns <c>true</c> if the headset is currently connected; otherwise <c>false</c>.
     */
    public boolean isHeadsetPlugged() {
        checkHeadset();
        return headsetPlugged;
    }

    /**
     * Refreshes connectivity on every call unless the connectivity monitor is running;
     * isMobileActive and isWifiActive work the same way.
     */
    public boolean isConnected() {
        checkConnectivity();
        return connected;
    }

    public boolean isMobileActive() {
        checkConnectivity();
        return mobileConnectionActive;
    }

    public boolean isWifiActive() {
        checkConnectivity();
        return wifiConnectionActive;
    }

}
