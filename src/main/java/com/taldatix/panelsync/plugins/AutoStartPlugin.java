package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.state.AuthenticatedState;
import com.taldatix.panelsync.state.InactiveState;

import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

/**
 * Starts production monitoring by itself unless the user starts it by hand (manual_start): first
 * start_delay after the service starts or onboarding ends, again restart_delay after monitoring
 * stopped for a restart, and every retry_delay while the last start was rejected.
 */
@TimeoutRegistration
public final class AutoStartPlugin implements Plugin, ServiceListener, StateChangeListener, TimeoutListener {

    private PluginContext context;

    @Override
    public String[] getRequirements() {
        return new String[]{"user-configuration", "production", Feature.MONITOR.token()};
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public void onService() {
        if (InactiveState.TYPE.is(context.getState())) {
            startIn(configuration().getStartDelay());
        }
    }

    @Override
    public void onStateChange(AppKitState from, AppKitState to) {
        InactiveState inactive = InactiveState.TYPE.as(to);
        if (inactive == null) {
            context.cancelTimeout();
        } else if (inactive.isAutoStart()) {
            startIn(configuration().getRestartDelay());
        } else if (AuthenticatedState.TYPE.is(from)) {
            startIn(configuration().getStartDelay());
        } else if (!inactive.getRejectReason().isEmpty()) {
            startIn(configuration().getRetryDelay());
        } else {
            // Stopped on purpose: no start until something else asks for one.
            context.cancelTimeout();
        }
    }

    @Override
    public void onTimeout() {
        // A start rejected for the same reasons leaves the state as it is, so the retry is armed
        // before each start; reaching any other state cancels it.
        context.handleIf(InactiveState.TYPE, () -> {
            startIn(configuration().getRetryDelay());
            context.send(new StartMessage());
        });
    }

    private void startIn(long delay) {
        if (!configuration().isManualStartSupported()) {
            context.setTimeout(System.currentTimeMillis() + delay);
        }
    }

    private Configuration configuration() {
        return Configuration.of(context.getConfiguration());
    }
}
