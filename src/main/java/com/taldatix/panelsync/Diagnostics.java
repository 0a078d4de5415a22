package com.taldatix.panelsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.PowerManager;

import com.taldatix.panelsync.util.SafeRunnable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks battery, headset, connectivity and screen state. Each getter polls fresh state on every
 * call. Listeners get a posted notice only when a watched value actually changes.
 */
public final class Diagnostics {
    private final Context context;
    private final List<DiagnosticsListenerRegistration> diagnosticsListenerRegistrations;

    /**
     * Volatile because broadcast receivers write these fields and getters on any thread read them.
     */
    private volatile boolean mobileConnectionActive;
    private volatile boolean wifiConnectionActive;
    private volatile boolean connected;

    private volatile float batteryLevel;
    private volatile boolean batteryPlugged;
    private volatile boolean headsetPlugged;
    private volatile boolean screenOn;

    /**
     * These flags record which receivers are registered, so each registers at most once and is
     * only unregistered when it is registered.
     */
    private volatile boolean batteryMonitored;
    private volatile boolean headsetMonitored;
    private volatile boolean connectivityMonitored;
    private volatile boolean screenMonitored;

    private final BroadcastReceiver batteryMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Changes that arrive by broadcast notify listeners; polling through the getters
            // notifies them only while this receiver is registered.
            Diagnostics.this.onBatteryChange(intent, true);
        }
    };

    private final BroadcastReceiver headsetMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Diagnostics.this.onHeadsetChange(intent, true);
        }
    };

    private final BroadcastReceiver connectivityMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Diagnostics.this.onConnectivityChange(intent, true);
        }
    };

    private final BroadcastReceiver screenMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Diagnostics.this.onScreenChange(intent, true);
        }
    };

    /**
     * Use getInstance. Each instance has its own listeners and receivers.
     */
    private Diagnostics(Context context) {
        this.context = context;

        diagnosticsListenerRegistrations = new ArrayList<>();

        // -1 means the level is unknown until a battery reading arrives.
        batteryLevel = -1f;
    }

    private void checkBattery() {
        // A null receiver only reads the last sticky battery broadcast without subscribing. The
        // result is null if there has been none yet.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (intent != null) {
            // Polling notifies listeners of a change only while the receiver is registered.
            onBatteryChange(intent, batteryMonitored);
        }
    }

    private void checkConnectivity() {
        // State comes from ConnectivityManager directly, so no intent is needed.
        onConnectivityChange(null, connectivityMonitored);
    }

    private void checkHeadset() {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        if (intent != null) {
            onHeadsetChange(intent, headsetMonitored);
        }
    }

    private void checkScreen() {
        onScreenChange(null, screenMonitored);
    }

    /**
     * Returns a new, independent instance on every call.
     */
    public static Diagnostics getInstance(Context context) {
        return new Diagnostics(context);
    }

    private void onBatteryChange(Intent intent, boolean propagateChange) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryLevel;

        // Missing or invalid extras give -1. For example, level 45 with scale 100 gives 0.45.
        if (level >= 0 && scale > 0) {
            batteryLevel = (float) level / (float) scale;
        } else {
            batteryLevel = -1f;
        }

        boolean batteryPlugged = false;

        // Any nonzero plug source, such as AC or USB, counts as plugged.
        if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) {
            batteryPlugged = true;
        }

        // Only a real change is stored and reported, so repeated identical broadcasts are ignored.
        if (batteryLevel != this.batteryLevel || batteryPlugged != this.batteryPlugged) {
            this.batteryLevel = batteryLevel;
            this.batteryPlugged = batteryPlugged;

            if (propagateChange) {
                onChange(DiagnosticsType.BATTERY);
            }
        }
    }

    /**
     * Callbacks are posted to each registration's handler rather than run here. Each listener
     * therefore runs on the thread that registered it, outside this lock.
     */
    private synchronized void onChange(final DiagnosticsType type) {
        for (final DiagnosticsListenerRegistration registration : diagnosticsListenerRegistrations) {
            if (registration.filter.contains(type)) {
                registration.handler.post(SafeRunnable.wrap(new Runnable() {
                    @Override
                    public void run() {
                        registration.listener.onDiagnostics(Diagnostics.this, type);
                    }
                }));
            }
        }
    }

    private void onConnectivityChange(Intent intent, boolean propagateChange) {
        if (updateConnectivity() && propagateChange) {
            onChange(DiagnosticsType.CONNECTIVITY);
        }
    }

    private void onHeadsetChange(Intent intent, boolean propagateChange) {
        boolean headsetPlugged = false;

        // State 1 means plugged. A missing extra or 0 means unplugged.
        if (intent.getIntExtra("state", 0) == 1) {
            headsetPlugged = true;
        }

        if (headsetPlugged != this.headsetPlugged) {
            this.headsetPlugged = headsetPlugged;

            if (propagateChange) {
                onChange(DiagnosticsType.HEADSET);
            }
        }
    }

    private void onScreenChange(Intent intent, boolean propagateChange) {
        if (updateScreen() && propagateChange) {
            onChange(DiagnosticsType.SCREEN);
        }
    }

    /**
     * Returns true only if at least one of the three flags changed. With no active network, all
     * three are false.
     */
    private boolean updateConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Mobile and wifi both require the active network to be connected.
        boolean connected = networkInfo != null && networkInfo.isConnected();
        boolean mobileConnectionActive = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo.isConnected();
        boolean wifiConnectionActive = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected();

        if (connected != this.connected || mobileConnectionActive != this.mobileConnectionActive || wifiConnectionActive != this.wifiConnectionActive) {
            this.connected = connected;
            this.mobileConnectionActive = mobileConnectionActive;
            this.wifiConnectionActive = wifiConnectionActive;

            return true;
        }

        return false;
    }

    private boolean updateScreen() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Interactive state stands in for screen on or off.
        boolean screenOn = powerManager.isInteractive();

        if (screenOn != this.screenOn) {
            this.screenOn = screenOn;

            return true;
        }

        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        unregisterAllListeners();
    }

    /**
     * Reads a hidden platform class by reflection. Any failure, including a missing class or
     * method, returns 0.
     */
    public float getBatteryCapacity() {
        try {
            Class<?> powerProfileClass = Class.forName("com.android.internal.os.PowerProfile");

            return ((Double) powerProfileClass.getMethod("getAveragePower", String.class).invoke(powerProfileClass.getConstructor(Context.class).newInstance(context), "battery.capacity")).floatValue();
        } catch (Throwable ignore) {
            // Ignore
        }

        return 0;
    }

    /**
     * Returns a value from 0 to 1, or -1 when unknown.
     */
    public float getBatteryLevel() {
        checkBattery();

        return batteryLevel;
    }

    public boolean isBatteryPlugged() {
        checkBattery();

        return batteryPlugged;
    }

    public boolean isConnected() {
        checkConnectivity();

        return connected;
    }

    public boolean isHeadsetPlugged() {
        checkHeadset();

        return headsetPlugged;
    }

    public boolean isMobileActive() {
        checkConnectivity();

        return mobileConnectionActive;
    }

    public boolean isScreenOn() {
        checkScreen();

        return screenOn;
    }

    public boolean isWifiActive() {
        checkConnectivity();

        return wifiConnectionActive;
    }

    public void registerListener(DiagnosticsListener listener) {
        registerListener(listener, EnumSet.allOf(DiagnosticsType.class));
    }

    /**
     * Drops every listener and unregisters every receiver that is marked as registered. Exceptions
     * from unregistering are swallowed.
     */
    public synchronized void unregisterAllListeners() {
        diagnosticsListenerRegistrations.clear();

        try {
            if (batteryMonitored) {
                try {
                    context.unregisterReceiver(batteryMonitor);
                } catch (IllegalStateException ignore) {
                    // Ignore
                }

                batteryMonitored = false;
            }
            if (headsetMonitored) {
                try {
                    context.unregisterReceiver(headsetMonitor);
                } catch (IllegalStateException ignore) {
                    // Ignore
                }

                headsetMonitored = false;
            }
            if (connectivityMonitored) {
                try {
                    context.unregisterReceiver(connectivityMonitor);
                } catch (IllegalStateException ignore) {
                    // Ignore
                }

                connectivityMonitored = false;
            }
            if (screenMonitored) {
                try {
                    context.unregisterReceiver(screenMonitor);
                } catch (IllegalStateException ignore) {
                    // Ignore
                }

                screenMonitored = false;
            }
        } catch (IllegalArgumentException ignore) {
            // Ignore
        }
    }

    public synchronized void unregisterListener(DiagnosticsListener listener) {
        unregisterListener(listener, EnumSet.allOf(DiagnosticsType.class));
    }

    /**
     * Registrations are keyed by listener identity. The new types merge into the listener's
     * existing registration. Must be called on a thread with a Looper, because new Handler() binds
     * to it.
     */
    public synchronized void registerListener(DiagnosticsListener listener, EnumSet<DiagnosticsType> filter) {
        // Copied so later changes to the caller's set have no effect here.
        final EnumSet<DiagnosticsType> newFilter = EnumSet.copyOf(filter);

        for (Iterator<DiagnosticsListenerRegistration> iterator = diagnosticsListenerRegistrations.iterator(); iterator.hasNext(); ) {
            final DiagnosticsListenerRegistration registration = iterator.next();

            if (registration.listener == listener) {
                // This listener already covers every requested type, so nothing changes.
                if (registration.filter.containsAll(filter)) {
                    return;
                }

                newFilter.addAll(registration.filter);

                // The old entry is replaced by one carrying the merged types and a handler for the
                // current thread.
                iterator.remove();

                break;
            }
        }

        // An empty filter registers nothing.
        if (!newFilter.isEmpty()) {
            diagnosticsListenerRegistrations.add(new DiagnosticsListenerRegistration(listener, newFilter, new Handler()));
        }

        // Starts any receiver not yet running for the requested types. Receivers already running
        // are left alone.
        for (DiagnosticsType type : newFilter) {
            switch (type) {
                case BATTERY: {
                    if (!batteryMonitored) {
                        // The sticky intent returned here seeds the current state and notifies
                        // listeners, including the one just added.
                        Intent intent = context.registerReceiver(batteryMonitor, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                        if (intent != null) {
                            onBatteryChange(intent, true);
                        }

                        batteryMonitored = true;
                    }

                    break;
                }
                case HEADSET: {
                    if (!headsetMonitored) {
                        Intent intent = context.registerReceiver(headsetMonitor, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

                        if (intent != null) {
                            onHeadsetChange(intent, true);
                        }

                        headsetMonitored = true;
                    }

                    break;
                }
                case CONNECTIVITY:
                    if (!connectivityMonitored) {
                        context.registerReceiver(connectivityMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

                        // Takes an immediate reading, since no broadcast may come until the next
                        // change.
                        onConnectivityChange(null, true);

                        connectivityMonitored = true;
                    }

                    break;
                case SCREEN: {
                    if (!screenMonitored) {
                        // Both screen-off and screen-on broadcasts go to the same receiver.
                        context.registerReceiver(screenMonitor, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                        context.registerReceiver(screenMonitor, new IntentFilter(Intent.ACTION_SCREEN_ON));

                        onScreenChange(null, true);

                        screenMonitored = true;
                    }

                    break;
                }
            }
        }
    }

    /**
     * Removes only the given types from this listener and keeps any others. Afterwards, each
     * receiver that no remaining registration needs is unregistered.
     */
    public synchronized void unregisterListener(DiagnosticsListener listener, EnumSet<DiagnosticsType> filter) {
        final EnumSet<DiagnosticsType> newFilter = EnumSet.noneOf(DiagnosticsType.class);
        Handler handler = null;

        for (Iterator<DiagnosticsListenerRegistration> iterator = diagnosticsListenerRegistrations.iterator(); iterator.hasNext(); ) {
            final DiagnosticsListenerRegistration registration = iterator.next();

            if (registration.listener == listener) {
                // Starts from the types this listener currently has.
                newFilter.addAll(registration.filter);

                newFilter.removeAll(filter);
                iterator.remove();
                handler = registration.handler;

                break;
            }
        }

        if (!newFilter.isEmpty()) {
            diagnosticsListenerRegistrations.add(new DiagnosticsListenerRegistration(listener, newFilter, handler));
        }

        // Nothing is registered, so there is nothing to release.
        if (!(batteryMonitored || headsetMonitored || connectivityMonitored || screenMonitored)) {
            return;
        }

        // Each local flag starts as a candidate to unregister and is cleared if any registration
        // still uses that type.
        boolean batteryMonitored = this.batteryMonitored;
        boolean headsetMonitored = this.headsetMonitored;
        boolean connectivityMonitored = this.connectivityMonitored;
        boolean screenMonitored = this.screenMonitored;

        // A receiver stays registered while any remaining registration still needs it
        for (DiagnosticsListenerRegistration registration : diagnosticsListenerRegistrations) {
            if (registration.filter.contains(DiagnosticsType.BATTERY)) {
                batteryMonitored = false;
            }
            if (registration.filter.contains(DiagnosticsType.HEADSET)) {
                headsetMonitored = false;
            }
            if (registration.filter.contains(DiagnosticsType.CONNECTIVITY)) {
                connectivityMonitored = false;
            }
            if (registration.filter.contains(DiagnosticsType.SCREEN)) {
                screenMonitored = false;
            }
        }

        if (batteryMonitored) {
            try {
                context.unregisterReceiver(batteryMonitor);
            } catch (IllegalStateException ignore) {
                // Ignore
            }

            this.batteryMonitored = false;
        }
        if (headsetMonitored) {
            try {
                context.unregisterReceiver(headsetMonitor);
            } catch (IllegalStateException ignore) {
                // Ignore
            }

            this.headsetMonitored = false;
        }
        if (connectivityMonitored) {
            try {
                context.unregisterReceiver(connectivityMonitor);
            } catch (IllegalStateException ignore) {
                // Ignore
            }

            this.connectivityMonitored = false;
        }
        if (screenMonitored) {
            try {
                context.unregisterReceiver(screenMonitor);
            } catch (IllegalStateException ignore) {
                // Ignore
            }

            this.screenMonitored = false;
        }
    }

    /**
     * One listener, the types it watches, and the handler its callbacks are posted to.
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
}
