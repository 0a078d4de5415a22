/*
 * Writes each framework callback to the Android log under the tag "PanelSync" and uploads finished
 * log files at intervals. onService, onTimeout and onConfiguration each arm a timeout of the
 * configured log timeout when it is positive. onService and onTimeout then call
 * verifyUploadConditions, which sends an UploadMessage for each file in the app's log directory
 * except today's. The plugin passes itself as the upload delegate, and its uploaded and failure
 * callbacks both delete the file. setContext must run before onCreate, and onCreate before the
 * timeout and upload code that use the providers it caches.
 */
package com.taldatix.panelsync.plugins;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;

import android.util.Log;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.message.UploadMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.MobileSyncProvider;
import com.taldatix.panelsync.state.LockedState;
import com.taldatix.panelsync.util.RuntimeUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.ActivationListener;
import org.quanodor.appkit.plugin.ActivationRegistration;
import org.quanodor.appkit.plugin.ConfigurationListener;
import org.quanodor.appkit.plugin.ErrorListener;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MemoryListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;
import org.quanodor.appkit.plugin.WakeListener;
import org.quanodor.appkit.plugin.WakeRegistration;
import org.quanodor.appkit.provider.RuntimeProvider;

/**
 * LoggingPlugin.
 *
 */
@ActivationRegistration
@MessageRegistration(wildcard = true)
@TimeoutRegistration
@WakeRegistration
public class LoggingPlugin implements
        Plugin,
        LifecycleListener,
        ServiceListener,
        ErrorListener,
        StateChangeListener,
        ConfigurationListener,
        MessageListener,
        ActivationListener,
        WakeListener,
        TimeoutListener,
        MemoryListener,
        UploadMessage.Delegate {
    private PluginContext context;
    private RuntimeProvider runtimeProvider;
    /**
     * Supplies the Wi-Fi and connectivity checks that decide whether uploads may start.
     */
    private com.taldatix.panelsync.Diagnostics diagnostics;
    /**
     * onTimeout uses this provider's createRuntime() to get the machine id it logs.
     */
    private MobileSyncProvider profileProvider;

    @Override
    public String[] getRequirements() {
        return new String[]{
                "runtime-configuration"
        };
    }

    @Override
    public void onActivate() {
        Log.d("PanelSync", "onActivate().");
    }

    @Override
    public void onCreate() {
        // Caches the three providers that verifyUploadConditions and onTimeout use without null
        // checks.
        this.runtimeProvider = this.context.getProvider(RuntimeProvider.class);
        this.profileProvider = this.context.getProvider(MobileSyncProvider.class);
        this.diagnostics = this.context.getProvider(DiagnosticsProvider.class).getDiagnostics();

        Configuration.of(this.context.getConfiguration());
        Log.d("PanelSync", "onCreate().");
    }

    @Override
    public boolean onError(AppKitException e) {
        // Errors are logged at error priority and always answered with true.
        Log.e("PanelSync", String.format("onError(%s).", e));
        return true;
    }

    @Override
    public void onService() {
        Configuration.of(this.context.getConfiguration());
        this.verifyUploadConditions();
        // A positive log timeout is added to the current time in milliseconds: 60000 arms the
        // timer one minute ahead, while zero or a negative value schedules nothing here.
        int timeout = Configuration.of(this.context.getConfiguration()).getLogTimeout();
        if (timeout > 0) {
            this.context.setTimeout(System.currentTimeMillis() + timeout);
        }
    }

    @Override
    public void onMemory(int level) {
        String warning;
        // Debug is the default; only the background and UI-hidden levels are raised to warning,
        // and any level not listed is logged as "Unknown".
        int priority = Log.DEBUG;
        switch (level) {
            case TRIM_MEMORY_RUNNING_CRITICAL:
                warning = "Running critical";
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                warning = "Running low";
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
                warning = "Running moderate";
                break;
            case TRIM_MEMORY_BACKGROUND:
                warning = "Background";
                priority = Log.WARN;
                break;
            case TRIM_MEMORY_MODERATE:
                warning = "Moderate";
                break;
            case TRIM_MEMORY_COMPLETE:
                warning = "Complete";
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                warning = "UI hidden";
                priority = Log.WARN;
                break;
            default:
                warning = "Unknown";
                break;
        }
        Log.println(priority, "PanelSync", String.format("onMemory(%s).", warning));
    }

    @Override
    public void onPassivate() {
        Log.d("PanelSync", "onPassivate().");
    }

    @Override
    public void onStateChange(AppKitState fromState, AppKitState toState) {
        Log.d("PanelSync", String.format("onStateChange(%s, %s).", fromState, toState));
    }

    @Override
    public void onTimeout() {
        // Re-arms the timer first so the cycle continues, then tries the uploads, then logs the
        // device id.
        Configuration configuration = Configuration.of(this.context.getConfiguration());
        int timeout = configuration.getLogTimeout();
        if (timeout > 0) {
            this.context.setTimeout(System.currentTimeMillis() + timeout);
        }
        this.verifyUploadConditions();
        String deviceId = RuntimeUtils.getMachineId(this.profileProvider.createRuntime());
        // An empty id is not logged.
        if (deviceId.length() > 0) {
            Log.d("PanelSync", String.format("DeviceId: %s", deviceId));
        }
    }

    @Override
    public void onWake() {
        Log.d("PanelSync", "onWake().");
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        Log.d("PanelSync", String.format("onMessage(%s).", message));
        return true;
    }

    @Override
    public void onConfiguration(Map<String, String> changes) {
        // Only the changed keys are read, so a positive timeout in this change set restarts the
        // timer from now.
        Configuration.of(changes).isLogDebugEnabled();
        int timeout = Configuration.of(changes).getLogTimeout();
        if (timeout > 0) {
            this.context.setTimeout(System.currentTimeMillis() + timeout);
        }
    }

    @Override
    public void failure(File file, String error) {
        // A failed upload also deletes the file, so a later pass does not offer it again.
        file.delete();
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public void uploaded(File file) {
        // A successful upload deletes the file, so later passes do not send it twice.
        file.delete();
    }

    private void verifyUploadConditions() {
        Configuration configuration = Configuration.of(this.context.getConfiguration());
        // Uploads are skipped when Wi-Fi is required but not active, when there is no connection
        // at all, or while the app is in LockedState; each check returns before any file is
        // touched.
        if (configuration.isLogWifiRequired() && !this.diagnostics.isWifiActive()) {
            return;
        }
        if (!this.diagnostics.isConnected()) {
            return;
        }
        if (LockedState.TYPE.is(this.context.getState())) {
            return;
        }
        // FileLogger's files of the days before today are closed; the delegate deletes each one.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log";
        // listFiles returns null when the log directory is missing or cannot be read, and the loop
        // treats that as no files.
        File[] logs = new File(this.runtimeProvider.getContext().getFilesDir(), "log").listFiles();
        for (File log : logs == null ? new File[0] : logs) {
            // Today's file is named from the current date in yyyyMMdd form with Locale.US, so its
            // digits match the file name; every other file becomes its own UploadMessage.
            if (!log.getName().equals(today)) {
                this.context.send(new UploadMessage("log", log), this);
            }
        }
    }
}
