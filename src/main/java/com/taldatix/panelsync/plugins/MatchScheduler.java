/*
 * Decides when to send a MatchMessage. Service start, timeouts and wakes all go through
 * runMatchCheck. That method stops the timer in the locked or suspended state. Otherwise it
 * re-arms an hourly timeout and sends a match if the battery and file rules allow one. On a state
 * change, leaving the active state either sends a match directly, for a direct-match override
 * profile, or runs the check. Leaving the authenticated or suspended state sets a one-minute
 * timeout.
 */
package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.message.MatchMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.ProfileProvider;
import com.taldatix.panelsync.provider.StorageDirectoryProvider;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.state.AuthenticatedState;
import com.taldatix.panelsync.state.LockedState;
import com.taldatix.panelsync.state.SuspendedState;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;
import org.quanodor.appkit.plugin.WakeListener;
import org.quanodor.appkit.plugin.WakeRegistration;

@TimeoutRegistration
@WakeRegistration
public final class MatchScheduler implements Plugin, LifecycleListener, ServiceListener,
        StateChangeListener, TimeoutListener, WakeListener {

    /**
     * 60,000 ms, or one minute.
     */
    private static final long SHORT_TIMEOUT_MILLIS = 1000 * 60;
    /**
     * 3,600,000 ms, or one hour.
     */
    private static final long LONG_TIMEOUT_MILLIS = 1000 * 60 * 60;

    private PluginContext context;
    private ProfileProvider profileProvider;
    private StorageDirectoryProvider storageProvider;
    private Diagnostics diagnostics;

    /**
     * A match is allowed when the battery is plugged in. Otherwise the battery must be above the
     * threshold and the file count must be above the file threshold and at most the file limit.
     * With a file threshold of 5 and a limit of 50, 10 files allow a match but 5 do not. A battery
     * at or below its threshold, or an IOException from these lookups, gives false.
     */
    private boolean isMatchAllowed () {
        try {
            if (diagnostics.isBatteryPlugged()) {
                return true;
            }

            Configuration schedule = Configuration.of(context.getConfiguration());

            if (diagnostics.getBatteryLevel() > schedule.getMatchBatteryThreshold()) {
                final File matchDir = storageProvider.getMatchDir();
                // Only regular files count, not subdirectories.
                final int fileCount = matchDir.listFiles(fileOnlyFilter()).length;

                return fileCount > schedule.getMatchBatteryFileThreshold() &&
                        fileCount <= schedule.getMatchBatteryFileLimit();
            }
        } catch (IOException ignored) { }

        return false;
    }

    private FileFilter fileOnlyFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(final File pathname) {
                return pathname.isFile();
            }
        };
    }

    private void runMatchCheck () {
        if (LockedState.TYPE.is(context.getState()) || SuspendedState.TYPE.is(context.getState())) {
            context.cancelTimeout();
            return;
        }

        // The timeout is set before the check, so another check runs an hour later whether or not
        // a match is sent.
        context.setTimeout(System.currentTimeMillis() + LONG_TIMEOUT_MILLIS);
        if (isMatchAllowed()) {
            context.send(new MatchMessage());
        }
    }

    @Override
    public String[] getRequirements() {
        return new String[] {
                "mobile-sync",
                "profile",
                "production",
                Feature.MONITOR.token()
        };
    }

    @Override
    public void onCreate() {
        profileProvider = context.getProvider(ProfileProvider.class);
        storageProvider = context.getProvider(StorageDirectoryProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public void onService() {
        runMatchCheck();
    }

    @Override
    public void onStateChange(AppKitState oldState, AppKitState newState) {
        // A direct-match override profile sends a match without the battery rules and without
        // setting a timeout.
        if (ActiveState.TYPE.is(oldState)) {
            if (profileProvider.getOverrideProfile().directMatch()) {
                context.send(new MatchMessage());
            } else {
                runMatchCheck();
            }
        }

        // Unless the old state was Authenticated or Suspended, the timer is cancelled only on
        // entering Locked or Suspended. Leaving either of those two states sets a one-minute
        // timeout.
        if (!AuthenticatedState.TYPE.is(oldState) && !SuspendedState.TYPE.is(oldState)) {
            if (LockedState.TYPE.is(newState) || SuspendedState.TYPE.is(newState)) {
                context.cancelTimeout();
            }
        } else {
            context.setTimeout(System.currentTimeMillis() + SHORT_TIMEOUT_MILLIS);
        }
    }

    @Override
    public void onTimeout() {
        runMatchCheck();
    }

    @Override
    public void onWake() {
        runMatchCheck();
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }
}
