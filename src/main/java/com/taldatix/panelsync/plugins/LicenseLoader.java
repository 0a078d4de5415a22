/*
 * Loads the license configuration through a MobileSyncRuntime and retries with a backoff when a
 * load fails. onCreate registers this object as the runtime's callback on the delegate queue's
 * handler. onService and onTimeout start a load, and the runtime answers through
 * onLoadConfigurationFinished or onLoadConfigurationFailed. The loading flag keeps loads from
 * overlapping, and retryCount picks the license stream and the backoff for each attempt and goes
 * back to zero on success. A successful load applies the configuration, marks features available
 * and reports device details.
 */
package com.taldatix.panelsync.plugins;

import android.util.Log;

import com.taldatix.mobilesync.MobileSyncException;
import com.taldatix.mobilesync.MobileSyncRuntime;
import com.taldatix.panelsync.message.ReportMessage;
import com.taldatix.panelsync.provider.MobileSyncProvider;
import com.taldatix.panelsync.provider.PreferencesProvider;
import com.taldatix.panelsync.util.RuntimeUtils;
import com.taldatix.panelsync.work.BackgroundWorker;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

@TimeoutRegistration
public final class LicenseLoader implements MobileSyncRuntime.RuntimeCallback, Plugin,
        LifecycleListener, ServiceListener, TimeoutListener {

    private PluginContext context;
    private MobileSyncProvider licenseProvider;
    private PreferencesProvider runtimeProvider;
    private AtomicInteger retryCount;
    private BackgroundWorker syncWork;
    /**
     * Set in loadLicense and cleared in both runtime callbacks, so only one load runs at a time.
     */
    private boolean loading;

    /**
     * Returns at once while a load is in flight. Otherwise it cancels any pending retry timeout so
     * it cannot fire during this load.
     */
    private void loadLicense () {
        if (loading) {
            return;
        }

        context.cancelTimeout();
        loading = true;

        // The background worker begins only on the first attempt of a sequence, when retryCount is
        // 0.
        if (retryCount.get() == 0) {
            syncWork.begin();
        }

        Log.d("PanelSync", "Loading license.");

        MobileSyncRuntime runtime = licenseProvider.createRuntime();
        // retryCount is passed to openLicenseStream, so each attempt may open a different stream.
        runtime.loadConfiguration(licenseProvider.openLicenseStream(retryCount.get()));
    }

    @Override
    public String[] getRequirements() {
        return new String[0];
    }

    @Override
    public void onCreate() {
        licenseProvider = context.getProvider(MobileSyncProvider.class);
        runtimeProvider = context.getProvider(PreferencesProvider.class);
        retryCount = new AtomicInteger();
        syncWork = runtimeProvider.createWorkHandler();

        MobileSyncRuntime runtime = licenseProvider.createRuntime();
        runtime.registerRuntimeCallback(this, context.getDelegateQueue().getHandler());
    }

    @Override
    public void onLoadConfigurationFailed(MobileSyncRuntime runtime, MobileSyncException exception) {
        loading = false;

        // getAndIncrement looks up the backoff with the count from before the increment: the first
        // failure asks for index 0 and leaves retryCount at 1. Null means stop retrying, 0 means
        // retry now, and any other value means retry after that many milliseconds.
        Long backoff = licenseProvider.getBackoffMillis(retryCount.getAndIncrement());

        if (backoff != null) {
            if (backoff == 0) {
                Log.d("PanelSync", String.format("Loading license failed: %s Retrying immediately.",
                                              exception.getMessage()));
                // loading is already false here, so loadLicense goes ahead. retryCount is now
                // above 0, so begin is not called again.
                loadLicense();
            } else {
                Log.d("PanelSync", String.format(Locale.getDefault(), "Loading license failed: %s Retrying after %d millis.",
                                              exception.getMessage(), backoff));
                // The retry fires through onTimeout once now plus the backoff has passed.
                context.setExactTimeout(System.currentTimeMillis() + backoff, true);

                // While the retry waits, a previously stored runtime configuration is still
                // announced.
                if (runtimeProvider.hasRuntimeConfiguration()) {
                    context.setAvailable("runtime-configuration");
                }

                syncWork.end();
            }
        } else {
            Log.d("PanelSync", String.format("Loading license failed: %s", exception.getMessage()));
            // This is the final failure. retryCount is not reset here and keeps its count.
            context.setError(new AppKitException(exception));

            if (runtimeProvider.hasRuntimeConfiguration()) {
                context.setAvailable("runtime-configuration");
            }

            syncWork.end();
        }
    }

    @Override
    public void onLoadConfigurationFinished(MobileSyncRuntime runtime, Map<String, String> configuration) {
        loading = false;
        // The reset lets the next load begin the background worker again.
        retryCount.set(0);

        Log.d("PanelSync", "Loading license finished.");
        context.setAvailable("mobile-sync");

        // The configuration is applied before "runtime-configuration" is announced, so the context
        // holds it by then.
        applyConfiguration(configuration);
        context.setAvailable("runtime-configuration");

        String deviceId = RuntimeUtils.getMachineId(licenseProvider.createRuntime());
        // The device id is logged only when it is non-empty, but it goes into the report either
        // way.
        if (deviceId.length() > 0) {
            Log.d("PanelSync", String.format("DeviceId: %s", deviceId));
        }

        Map<String, String> device = new LinkedHashMap<>();
        device.put("platform", "android");
        device.put("deviceId", deviceId);
        // A key missing from the configuration leaves a null value in the report map.
        device.put("machineModel", configuration.get("runtime.machine.model"));
        device.put("machineType", configuration.get("runtime.machine.type"));
        device.put("osName", configuration.get("runtime.os.name"));
        device.put("osVersion", configuration.get("runtime.os.version"));

        context.send(new ReportMessage("device", device));
        syncWork.end();
    }

    @Override
    public void onService() {
        if (runtimeProvider.hasRuntimeConfiguration()) {
            context.setAvailable("runtime-configuration");
        }

        loadLicense();
    }

    @Override
    public void onTimeout() {
        loadLicense();
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    /**
     * Only keys starting with "AppKit." are kept, with those 7 characters removed:
     * "AppKit.debug"="false" becomes "debug"="false". String.valueOf turns a null value into
     * "null".
     */
    private void applyConfiguration (Map<String, String> configuration) {
        Map<String, String> customProperties = new HashMap<>();

        for (Map.Entry<String, String> entry : configuration.entrySet()) {
            String key = String.valueOf(entry.getKey());
            String value = String.valueOf(entry.getValue());

            if (key.startsWith("AppKit.")) {
                customProperties.put(key.substring(7), value);
            }
        }

        // parseBoolean gives false for a missing key. An explicit AppKit.debug entry takes
        // precedence over license.debug.
        if (Boolean.parseBoolean(configuration.get("license.debug"))) {
            if (!customProperties.containsKey("debug")) {
                customProperties.put("debug", "true");
            }
        }

        runtimeProvider.setCustomProperties(customProperties);
        context.setConfiguration(runtimeProvider.getConfiguration());
    }
}
