package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.message.ResetMessage;
import com.taldatix.panelsync.message.StopMessage;
import com.taldatix.panelsync.state.ActiveState;
import com.taldatix.panelsync.state.LockedState;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.StateChangeListener;

/**
 * Resets by moving to the locked state. An active session is stopped first.
 */
@MessageRegistration(ResetMessage.class)
public final class ResetPlugin implements Plugin, MessageListener, StateChangeListener {
    private PluginContext context;
    private boolean resetPending;

    @Override
    public String[] getRequirements() {
        return new String[0];
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message,
            T delegate) {
        // When active, stops first and resends the reset once no longer active; otherwise
        // locks right away.
        ResetMessage resetMessage = ResetMessage.TYPE.as(message);
        if (resetMessage != null) {
            // The predicate on changeState re-checks the state, so the lock is applied only if the
            // state is not active at that moment.
            this.context.handleIf(state -> ActiveState.TYPE.is(state), () -> {
                this.resetPending = true;
                this.context.send(new StopMessage());
            }, () -> {
                this.context.changeState(state -> !ActiveState.TYPE.is(state), new LockedState());
            });

            return false;
        }

        return true;
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public void onStateChange(AppKitState fromState, AppKitState toState) {
        if (LockedState.TYPE.is(toState)) {
            this.resetPending = false;
        } else if (this.resetPending && !ActiveState.TYPE.is(toState)) {
            this.context.send(new ResetMessage());
        }
    }
}
