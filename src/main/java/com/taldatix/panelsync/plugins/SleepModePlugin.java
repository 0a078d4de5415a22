package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.RejectReason;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.message.StopMessage;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.state.InactiveState;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

/**
 * The night window: a start that the user did not ask for is rejected for SLEEP between the sleep
 * and the wake hour and tried again at the wake hour; a capture that runs into the sleep hour is
 * stopped there.
 */
@MessageRegistration(StartMessage.class)
@TimeoutRegistration
public final class SleepModePlugin implements Plugin, MessageListener, StateChangeListener, TimeoutListener {

    private PluginContext context;

    @Override
    public String[] getRequirements() {
        return new String[]{"user-configuration", Feature.MONITOR.token()};
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        StartMessage start = StartMessage.TYPE.as(message);
        long now = System.currentTimeMillis();
        if (start != null && !start.isInteractive() && configuration().isSleepTime(now)) {
            start.getRejectReason().add(RejectReason.SLEEP);
            context.setExactTimeout(configuration().getWakeTime(now), true);
        }
        return true;
    }

    @Override
    public void onStateChange(AppKitState from, AppKitState to) {
        ActiveState active = ActiveState.TYPE.as(to);
        if (active != null && !active.isInteractive()) {
            context.setExactTimeout(configuration().getSleepTime(System.currentTimeMillis()), true);
        }
    }

    @Override
    public void onTimeout() {
        long now = System.currentTimeMillis();
        if (!configuration().isSleepTime(now)) {
            context.handleIf(InactiveState.TYPE, () -> context.send(new StartMessage()));
        } else if (ActiveState.TYPE.is(context.getState())) {
            context.send(new StopMessage());
            context.setExactTimeout(configuration().getWakeTime(now), true);
        }
    }

    private Configuration configuration() {
        return Configuration.of(context.getConfiguration());
    }
}
