package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.RejectReason;
import com.taldatix.panelsync.message.AppActivityChangedMessage;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.message.StopMessage;
import com.taldatix.panelsync.state.ActiveState;

import java.util.Arrays;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;

/**
 * Keeps capture away from the apps of exclusion_app.list (calls, messages, camera...): a start
 * that the user did not ask for is rejected while one is in the foreground, and a running
 * capture stops, to start again later, when one comes to the foreground.
 */
@MessageRegistration({StartMessage.class, AppActivityChangedMessage.class})
public final class AppFilterPlugin implements Plugin, MessageListener {

    private PluginContext context;

    @Override
    public String[] getRequirements() {
        return new String[]{"fingerprint-app", Permission.APP_ACTIVITY.token()};
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        StartMessage start = StartMessage.TYPE.as(message);
        if (start != null && !start.isInteractive() && isExcludedAppActive()) {
            start.getRejectReason().add(RejectReason.OTHER);
        } else if (AppActivityChangedMessage.TYPE.is(message)) {
            ActiveState active = ActiveState.TYPE.as(context.getState());
            if (active != null && !active.isInteractive() && isExcludedAppActive()) {
                context.send(new StopMessage(false, true));
            }
        }
        return true;
    }

    private boolean isExcludedAppActive() {
        return Arrays.asList(Configuration.of(context.getConfiguration()).getExclusionAppList())
                .contains(ForegroundAppPlugin.query(context));
    }
}
