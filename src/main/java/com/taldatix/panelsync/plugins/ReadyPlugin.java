package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.message.ReadyMessage;
import com.taldatix.panelsync.state.AuthenticatedState;
import com.taldatix.panelsync.state.InactiveState;
import com.taldatix.panelsync.state.LockedState;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.StateChangeListener;

/**
 * Ends signing in: a ReadyMessage moves Authenticated to Inactive, where monitoring can start, and
 * makes "ready" available. "ready" stays available outside Locked and Authenticated, and is
 * withdrawn on locking.
 */
@MessageRegistration(lifecycle = RegistrationLifecycle.CREATE, value = ReadyMessage.class)
public final class ReadyPlugin implements Plugin, ServiceListener, MessageListener, StateChangeListener {

    private PluginContext context;

    @Override
    public String[] getRequirements() {
        return new String[0];
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public void onService() {
        AppKitState state = context.getState();

        if (!LockedState.TYPE.is(state) && !AuthenticatedState.TYPE.is(state)) {
            context.setAvailable("ready");
        }
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        if (ReadyMessage.TYPE.is(message)) {
            // Outside Authenticated (still Locked, or ready already) the message changes nothing.
            context.handleIf(AuthenticatedState.TYPE, () -> {
                context.changeState(AuthenticatedState.TYPE, new InactiveState());
                context.setAvailable("ready");
            });

            return false;
        }

        return true;
    }

    @Override
    public void onStateChange(AppKitState from, AppKitState to) {
        if (LockedState.TYPE.is(to)) {
            context.setUnavailable("ready");
        }
    }
}
