/*
 * Ends a suspension when it should end. Configuration changes, service start, timeouts and
 * wake-ups all call refreshSuspension, which checks the current SuspendedState and sends
 * ResumeMessage when it is due. State changes arm an exact timeout at until() when a timed
 * suspension starts and cancel it when one ends. An until() of 0 resumes at once unless the
 * configuration supports indefinite suspension, in which case it stays.
 */
package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.message.ResumeMessage;
import com.taldatix.panelsync.state.SuspendedState;

import java.util.Map;

import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.ConfigurationListener;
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
public final class SuspensionPlugin implements Plugin, ServiceListener, ConfigurationListener, StateChangeListener, TimeoutListener, WakeListener {
    private PluginContext context;

    @Override
    public String[] getRequirements() {
        return new String[0];
    }

    @Override
    public void setContext(final PluginContext context) {
        this.context = context;
    }

    @Override
    public void onConfiguration(final Map<String, String> config) {
        refreshSuspension();
    }

    @Override
    public void onService() {
        refreshSuspension();
    }

    @Override
    public void onStateChange(final AppKitState from, final AppKitState to) {
        // TYPE.as gives null when the target state is not a suspension.
        final SuspendedState toSuspended = SuspendedState.TYPE.as(to);

        // Going to suspended
        if (toSuspended != null && toSuspended.until() > 0) {
            // Only a positive until() arms a timer; 0 arms nothing here.
            context.setExactTimeout(toSuspended.until(), true);
        } else {
            final SuspendedState fromSuspended = SuspendedState.TYPE.as(from);

            // Was suspended
            if (fromSuspended != null && fromSuspended.until() > 0) {
                // Leaving a timed suspension cancels its timer so onTimeout does not fire
                // afterwards.
                context.cancelTimeout();
            }
        }
    }

    @Override
    public void onTimeout() {
        refreshSuspension();
    }

    @Override
    public void onWake() {
        refreshSuspension();
    }

    private void refreshSuspension() {
        // Read once per refresh, so the predicate below sees the configuration as it stood when
        // the refresh began.
        final Configuration configuration = Configuration.of(context.getConfiguration());

        // The predicate decides whether createResumeTask's ResumeMessage is sent. The report task
        // re-arms the exact timeout from whatever state context.getState() returns when it runs.
        context.handleIf(state -> {
            final SuspendedState suspended = SuspendedState.TYPE.as(state);

            // until() of 0 without indefinite support resumes immediately.
            if (!configuration.isSuspendIndefinitelySupported() && suspended != null
                    && suspended.until() == 0) {

                return true;
            }

            // Not suspended, or suspended indefinitely with support for it: no resume.
            if (suspended == null || configuration.isSuspendIndefinitelySupported() && suspended.until() == 0) {
                return false;
            }

            // For example, with until() = 5000, now = 4999 gives false and now = 5000 gives true.
            return System.currentTimeMillis() >= suspended.until();
        }, createResumeTask(), (ReportTask) () -> {
            final SuspendedState suspendedState = SuspendedState.TYPE.as(context.getState());

            if (suspendedState != null) {
                final long suspendedUntil = suspendedState.until();

                if (suspendedUntil > 0) {
                    context.setExactTimeout(suspendedUntil, true);
                }
            }
        });
    }

    private Runnable createResumeTask() {
        return () -> {
            context.send(new ResumeMessage());
        };
    }
}
