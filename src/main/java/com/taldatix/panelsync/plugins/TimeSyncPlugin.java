/*
 * Keeps the app's clock in line with server time. scheduleSync runs on service start, on the daily
 * timeout and on connectivity changes. It always re-arms a 24-hour timeout, then fetches the time
 * on the message executor when connected, or registers for connectivity diagnostics and waits. The
 * result is applied through Time.sync on the context's thread, and "time-synced" is marked
 * available whether or not the fetch succeeded.
 */
package com.taldatix.panelsync.plugins;

import android.util.Log;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.DiagnosticsListener;
import com.taldatix.panelsync.DiagnosticsType;
import com.taldatix.panelsync.Time;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.rest.TimeDTO;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

@TimeoutRegistration
public class TimeSyncPlugin implements Plugin, LifecycleListener, TimeoutListener, ServiceListener, DiagnosticsListener {

    /**
     * 86,400,000 ms, or 24 hours.
     */
    private static final long DAY_MILLIS = 1000 * 60 * 60 * 24;

    private PluginContext context;
    private RestProvider networkProvider;
    private Diagnostics diagnostics;

    /**
     * The start time is taken before the call. An IOException is logged and leaves the holder
     * null, so the clock is not changed.
     */
    private Runnable createTimeSyncTask () {
        return new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                final AtomicReference<TimeDTO> resultHolder = new AtomicReference<>();

                try {
                    resultHolder.set(networkProvider.getTime());
                } catch (IOException e) {
                    Log.d("PanelSync", String.format("Reading time failed: %s", e.getMessage()));
                }

                context.handle(new Runnable() {
                    @Override
                    public void run() {
                        TimeDTO response = resultHolder.get();

                        if (response != null) {
                            long endTime = System.currentTimeMillis();
                            // Half the round trip is added to the server time. For example, a 400
                            // ms request gives 200 ms.
                            long deltaTime = (endTime - startTime) / 2;

                            // A server time of 1,000,000 ms with a 400 ms round trip gives
                            // Time.sync(1,000,200).
                            Time.sync(response.getNow().getTime() + deltaTime);
                        }

                        // This sits outside the null check, so a failed fetch still marks time as
                        // synced.
                        context.setAvailable("time-synced");
                    }
                });
            }
        };
    }

    private void scheduleSync () {
        // Each call re-arms the timeout, so a connectivity event also pushes the daily sync
        // forward.
        context.setTimeout(System.currentTimeMillis() + DAY_MILLIS);

        if (diagnostics.isConnected()) {
            // Once connected, the listener is removed, so later connectivity changes no longer
            // start fetches.
            diagnostics.unregisterListener(this);
            networkProvider.getMessageExecutor().execute(createTimeSyncTask());
        } else {
            // The next connectivity event calls scheduleSync again. It fetches if now connected,
            // or stays registered.
            diagnostics.registerListener(this, EnumSet.of(DiagnosticsType.CONNECTIVITY));
        }
    }

    @Override
    public String[] getRequirements() {
        return new String[] { "rest", "time" };
    }

    @Override
    public void onCreate() {
        networkProvider = context.getProvider(RestProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public void onDiagnostics(Diagnostics diagnostics, DiagnosticsType type) {
        scheduleSync();
    }

    @Override
    public void onService() {
        scheduleSync();
    }

    @Override
    public void onTimeout() {
        scheduleSync();
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }
}
