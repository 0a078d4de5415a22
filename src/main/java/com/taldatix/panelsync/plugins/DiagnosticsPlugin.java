/*
 * Collects device readings and app status and sends them as ReportMessage payloads named
 * "diagnostics", "error" or "app", driven by the plugin framework's callbacks. Each callback first
 * checks a Configuration flag read fresh from the context. It then calls sendDiagnostics with the
 * set of DiagnosticsType readings it wants plus an optional profile, state, memory warning and
 * error, and sendDiagnostics builds one ordered map and sends it. onService starts an hourly
 * timeout that onTimeout keeps renewing, and each timeout also clears the remembered error text
 * that onError uses to skip repeats. setContext must run before onCreate, which fetches the
 * providers the other callbacks use.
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
import com.taldatix.panelsync.DiagnosticsType;
import com.taldatix.panelsync.Profile;
import com.taldatix.panelsync.message.DiagnosticsMessage;
import com.taldatix.panelsync.message.ProfileChangedMessage;
import com.taldatix.panelsync.message.ReportMessage;
import com.taldatix.panelsync.provider.ProfileProvider;
import com.taldatix.panelsync.state.LockedState;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.quanodor.appkit.AppKitException;
import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.ActivationListener;
import org.quanodor.appkit.plugin.ActivationRegistration;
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
 * DiagnosticsPlugin.
 *
 */
@ActivationRegistration
@MessageRegistration({DiagnosticsMessage.class, ProfileChangedMessage.class})
@TimeoutRegistration
@WakeRegistration
public final class DiagnosticsPlugin implements
        Plugin,
        LifecycleListener,
        ServiceListener,
        WakeListener,
        ActivationListener,
        MessageListener,
        StateChangeListener,
        TimeoutListener,
        MemoryListener,
        ErrorListener {
    /**
     * Diagnostics interval.
     */
    private static final long DIAGNOSTICS_INTERVAL_MS = 1 * 60 * 60 * 1000;

    /**
     * Plugin context.
     */
    private PluginContext context;

    /**
     * Diagnostics data.
     */
    private com.taldatix.panelsync.Diagnostics diagnostics;

    /**
     * Profile provider.
     */
    private ProfileProvider profileProvider;

    /**
     * Last error message.
     */
    private String lastErrorMessage;

    /**
     * Get plugin requirements.
     *
     * @return Plugin identifiers.
     */
    @Override
    public String[] getRequirements() {
        return new String[]{
        };
    }

    @Override
    public void onActivate() {
        // Sends a small marker report with no device readings; the LinkedHashMap keeps insertion
        // order, so platform comes before the activate flag.
        if (Configuration.of(this.context.getConfiguration()).isDiagnosticsEnabled()) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("platform", "android");
            data.put("activate", Boolean.TRUE);
            this.context.send(new ReportMessage("diagnostics", data));
        }
    }

    @Override
    public void onCreate() {
        // Needs setContext to have run first; both objects are cached here because every reporting
        // callback later uses them without null checks.
        this.profileProvider = this.context.getProvider(ProfileProvider.class);
        this.diagnostics = com.taldatix.panelsync.Diagnostics.getInstance(
                this.context.getProvider(RuntimeProvider.class).getContext());
    }

    @Override
    public boolean onError(AppKitException e) {
        // When error reporting is switched off, the error is still answered with true, as on every
        // other path through this method.
        if (!Configuration.of(this.context.getConfiguration()).isDiagnosticsErrorEnabled()) {
            return true;
        }
        // Errors raised while the app is in LockedState are not reported and do not update
        // lastErrorMessage.
        if (!LockedState.TYPE.is(this.context.getState())) {
            // Only a message that differs from the last reported one is sent, so repeats in a row
            // are dropped: messages A, A, B, A send A, B, A. An error with a null message is
            // always reported, because lastErrorMessage then stays null.
            if (this.lastErrorMessage == null || !this.lastErrorMessage.equals(e.getMessage())) {
                this.lastErrorMessage = e.getMessage();
                Map<String, Object> data = new LinkedHashMap<>();
                // reportError fills the empty map with error*Class and error*Message keys for the
                // exception and each cause in its chain.
                this.reportError(e, data);
                this.context.send(new ReportMessage("error", data));
            }
        }
        return true;
    }

    @Override
    public void onMemory(int level) {
        // Memory reports have their own warning flag, separate from the general diagnostics flag
        // used by the other callbacks.
        if (!Configuration.of(this.context.getConfiguration()).isDiagnosticsWarningEnabled()) {
            return;
        }
        String warning;
        // Maps the trim level to a label; the background and UI-hidden levels end the method
        // without a report, and any level not listed is labelled "Unknown".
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
            case TRIM_MEMORY_UI_HIDDEN:
                return;
            case TRIM_MEMORY_MODERATE:
                warning = "Moderate";
                break;
            case TRIM_MEMORY_COMPLETE:
                warning = "Complete";
                break;
            default:
                warning = "Unknown";
                break;
        }
        // A memory warning sends a full report: every reading, the override profile, the current
        // state and the warning label.
        this.sendDiagnostics(
                EnumSet.allOf(DiagnosticsType.class),
                this.profileProvider.getOverrideProfile(),
                this.context.getState(),
                warning,
                null
        );
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        if (!Configuration.of(this.context.getConfiguration()).isDiagnosticsEnabled()) {
            return true;
        }
        // A profile change needs only the new override profile and the battery reading, so the
        // state is left out by passing null.
        if (ProfileChangedMessage.TYPE.is(message)) {
            this.sendDiagnostics(
                    EnumSet.of(DiagnosticsType.BATTERY),
                    this.profileProvider.getOverrideProfile(),
                    null,
                    null,
                    null
            );
        } else {
            // TYPE.as yields null for a message of another type, which then falls through to the
            // final return true and is passed on.
            DiagnosticsMessage dm = DiagnosticsMessage.TYPE.as(message);
            if (dm != null) {
                // Sends only the reading types that the message asks for, with no profile or state
                // attached.
                this.sendDiagnostics(
                        dm.getTypes(),
                        null,
                        null,
                        null,
                        null
                );
                // Consume the message.
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPassivate() {
        if (Configuration.of(this.context.getConfiguration()).isDiagnosticsEnabled()) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("platform", "android");
            data.put("passivate", Boolean.TRUE);
            this.context.send(new ReportMessage("diagnostics", data));
        }
    }

    @Override
    public void onService() {
        // The app report carrying the environment is sent on every service start, before the
        // diagnostics flag is checked and whatever its value.
        this.context.send(new ReportMessage("app", this.context.getEnvironment()));

        if (!Configuration.of(this.context.getConfiguration()).isDiagnosticsEnabled()) {
            return;
        }

        // Schedules the first periodic report one hour (1 × 60 × 60 × 1000 = 3,600,000 ms) ahead;
        // onTimeout renews it each time it fires.
        this.context.setTimeout(System.currentTimeMillis() + DIAGNOSTICS_INTERVAL_MS, false);
        this.sendDiagnostics(
                EnumSet.allOf(DiagnosticsType.class),
                this.profileProvider.getOverrideProfile(),
                this.context.getState(),
                null,
                null
        );
    }

    @Override
    public void onStateChange(AppKitState fromState, AppKitState toState) {
        if (!Configuration.of(this.context.getConfiguration()).isDiagnosticsEnabled()) {
            return;
        }
        // An empty type set means no device readings are taken; the report carries the profile,
        // the new state and, through context.getError(), any current error as error* keys.
        this.sendDiagnostics(
                EnumSet.noneOf(DiagnosticsType.class),
                this.profileProvider.getOverrideProfile(),
                toState,
                null,
                this.context.getError()
        );
    }

    @Override
    public void onTimeout() {
        if (!Configuration.of(this.context.getConfiguration()).isDiagnosticsEnabled()) {
            return;
        }

        // The next timeout is set before reporting, so the hourly cycle continues even if the
        // report below throws.
        this.context.setTimeout(System.currentTimeMillis() + DIAGNOSTICS_INTERVAL_MS, false);
        // The periodic report has all readings but no profile, state or memory fields.
        this.sendDiagnostics(
                EnumSet.allOf(DiagnosticsType.class),
                null,
                null,
                null,
                null
        );
        // Clearing the remembered message lets the same error text be reported once more after
        // each timeout.
        this.lastErrorMessage = null;
    }

    @Override
    public void onWake() {
        if (!Configuration.of(this.context.getConfiguration()).isDiagnosticsEnabled()) {
            return;
        }
        // A wake sends the same full report as onService but does not reschedule the timeout.
        this.sendDiagnostics(
                EnumSet.allOf(DiagnosticsType.class),
                this.profileProvider.getOverrideProfile(),
                this.context.getState(),
                null,
                null
        );
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    // Writes the class and message of one throwable and then recurses into its cause, so each
    // level gets its own keys. Prefix example: level 0 gives "errorClass", level 1 gives
    // "errorCauseClass", level 2 gives "errorLevel1CauseClass" and level 3 gives
    // "errorLevel2CauseClass".
    private void addErrorDetails(Throwable error, Map<String, Object> data, int level) {
        String prefix;
        if (level == 0) {
            prefix = "";
        } else if (level == 1) {
            prefix = "Cause";
        } else {
            prefix = String.format(Locale.getDefault(), "Level%dCause", level - 1);
        }
        // The class name is left out only when the class is exactly AppKitException; subclasses
        // and causes of any other type are named.
        if (!error.getClass().equals(AppKitException.class)) {
            data.put(String.format("error%sClass", prefix), error.getClass().getName());
        }
        // Null or empty messages add no key, so a level may contribute only its class or nothing
        // at all.
        if (error.getMessage() != null && !error.getMessage().isEmpty()) {
            data.put(String.format("error%sMessage", prefix), error.getMessage());
        }
        Throwable cause = error.getCause();
        // The recursion ends at the first throwable whose getCause() is null.
        if (cause != null) {
            this.addErrorDetails(cause, data, level + 1);
        }
    }

    private void reportError(AppKitException error, Map<String, Object> data) {
        this.addErrorDetails(error, data, 0);
    }

    // Builds one report map in a fixed order: the requested readings, then platform, profile,
    // state, memory and error details; a null argument leaves its key out.
    private void sendDiagnostics(
            EnumSet<DiagnosticsType> types,
            Profile profile,
            AppKitState state,
            String memory,
            AppKitException error
    ) {
        Map<String, Object> diagnostics = new LinkedHashMap<>();
        for (DiagnosticsType type : types) {
            switch (type) {
                case BATTERY:
                    float batteryLevel = this.diagnostics.getBatteryLevel();
                    String batteryState;
                    // The order of checks decides the label: a level of exactly 1 is "full" even
                    // while plugged in, plugged with any other level is "charging", -1 unplugged
                    // is "unknown". For example, 0.5 and plugged gives "charging", and 0.5
                    // unplugged gives "unplugged".
                    if (batteryLevel == 1f) {
                        batteryState = "full";
                    } else if (this.diagnostics.isBatteryPlugged()) {
                        batteryState = "charging";
                    } else if (batteryLevel == -1) {
                        batteryState = "unknown";
                    } else {
                        batteryState = "unplugged";
                    }
                    diagnostics.put("batteryState", batteryState);
                    // The map keeps the raw float, while the log line shows a whole percent: 0.5
                    // becomes (int)(0.5 × 100) = 50%.
                    diagnostics.put("batteryLevel", batteryLevel);
                    Log.d("PanelSync", String.format(Locale.getDefault(),
                            "Battery state: %s Battery level: %d%%.",
                            batteryState,
                            (int) (this.diagnostics.getBatteryLevel() * 100)));
                    break;
                case CONNECTIVITY:
                    diagnostics.put("mobile", this.diagnostics.isMobileActive());
                    diagnostics.put("wifi", this.diagnostics.isWifiActive());
                    Log.d("PanelSync", String.format("Mobile active: %b Wifi active: %b.", this.diagnostics.isMobileActive(), this.diagnostics.isWifiActive()));
                    break;
                case HEADSET:
                    diagnostics.put("headset", this.diagnostics.isHeadsetPlugged());
                    Log.d("PanelSync", String.format("Headset plugged: %b.", this.diagnostics.isHeadsetPlugged()));
                    break;
                case SCREEN:
                    // Screen is stored as the strings "true" or "false", while the other flags are
                    // stored as Boolean values.
                    diagnostics.put("screen", this.diagnostics.isScreenOn() ? "true" : "false");
                    Log.d("PanelSync", String.format("Screen on: %b", this.diagnostics.isScreenOn()));
                    break;
            }
        }

        // Platform is added after the readings, so it follows them in the map's order.
        diagnostics.put("platform", "android");

        if (profile != null) {
            diagnostics.put("profile", profile.name());
        }

        if (state != null) {
            diagnostics.put("state", state.name());
        }

        if (memory != null) {
            diagnostics.put("memory", memory);
        }

        if (error != null) {
            // Error details go into the same map, so the error keys come last.
            this.reportError(error, diagnostics);
        }

        if (!diagnostics.isEmpty()) {
            this.context.send(new ReportMessage("diagnostics", diagnostics));
        }
    }
}
