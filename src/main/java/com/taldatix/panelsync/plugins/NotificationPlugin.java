/*
 * Tells notification listeners when the app has stayed indefinitely suspended for a long idle
 * period. onStateChange tracks entry into and exit from SuspendedState, stores the suspended-until
 * value in SyncSettings, and arms or cancels a three-day timeout. onTimeout re-arms that timeout
 * and broadcasts idleTimeout(true) while the suspension is still indefinite. Leaving suspension,
 * or registering a listener while not suspended, broadcasts idleTimeout(false).
 */
package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.message.NotificationListenerMessage;
import com.taldatix.panelsync.provider.SyncSettings;
import com.taldatix.panelsync.state.SuspendedState;
import com.taldatix.panelsync.util.DelegateBroadcaster;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

@MessageRegistration(lifecycle = RegistrationLifecycle.CREATE, value = NotificationListenerMessage.class)
@TimeoutRegistration
public final class NotificationPlugin implements Plugin, LifecycleListener, StateChangeListener,
        MessageListener, TimeoutListener {
    /**
     * 3 × 24 × 3600 × 1000 = 259,200,000 ms, or three days; the long literals keep the product in
     * long arithmetic.
     */
    private static final long IDLE_TIMEOUT_MS = 3L * 24L * 3600L * 1000L;

    private PluginContext context;
    private SyncSettings notificationStore;
    private DelegateBroadcaster<NotificationListenerMessage.Delegate> notificationDelegates;

    /**
     * Notify delegates of idle timeout.
     */
    private Runnable idleTimeoutTask() {
        // Sent through the broadcaster proxy; only ever run through handleIf in onTimeout.
        return () -> notificationDelegates.getProxy().idleTimeout(true);
    }

    @Override
    public String[] getRequirements() {
        return new String[0];
    }

    @Override
    public void onCreate() {
        notificationStore = context.getProvider(SyncSettings.class);

        notificationDelegates = new DelegateBroadcaster<>(NotificationListenerMessage.Delegate.class,
                context.getDelegateQueue());
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T callback) throws Exception {
        NotificationListenerMessage listenerMessage = NotificationListenerMessage.TYPE.as(message);

        if (listenerMessage != null) {
            NotificationListenerMessage.Delegate delegate = listenerMessage.cast(callback);

            if (delegate != null) {
                // The idleTimeout(false) below goes through the broadcaster proxy rather than
                // directly to the new delegate.
                notificationDelegates.addListener(delegate);

                // if not currently suspended
                if (!SuspendedState.TYPE.is(context.getState())) {
                    notificationDelegates.getProxy().idleTimeout(false);
                }
            }
        }

        return true;
    }

    @Override
    public void onStateChange(AppKitState fromState, AppKitState toState) {
        // A switch from one suspended state to another takes only this first branch, so no timeout
        // is cancelled there.
        SuspendedState suspendedState = SuspendedState.TYPE.as(toState);

        // suspension?
        if (suspendedState != null) {
            // An until() of 0 counts as indefinite and arms a timeout at now + 259,200,000; any
            // other value is stored but arms nothing.
            long timeout = suspendedState.until();

            // suspended indefinitely?
            if (timeout == 0) {
                // set idle timeout
                context.setTimeout(System.currentTimeMillis() + IDLE_TIMEOUT_MS);
            }

            // store last suspended state
            notificationStore.setSuspendedUntil(timeout);
        } else {
            // no longer suspended
            suspendedState = SuspendedState.TYPE.as(fromState);

            // Only a move out of SuspendedState clears anything; a change between two
            // non-suspended states does nothing.
            if (suspendedState != null) {
                // cancel timeout
                context.cancelTimeout();

                // forget stored suspended state
                notificationStore.setSuspendedUntil((Long) null);

                // no longer idle
                notificationDelegates.getProxy().idleTimeout(false);
            }
        }
    }

    /**
     * The timeout is re-armed before the check, so it keeps firing every three days whether or not
     * the app is suspended; only the broadcast depends on the state.
     */
    @Override
    public void onTimeout() {
        // set new timeout for next timeout..
        context.setTimeout(System.currentTimeMillis() + IDLE_TIMEOUT_MS);

        // if suspended indefinitely
        context.handleIf(state -> {
            SuspendedState suspendedState = SuspendedState.TYPE.as(state);

            // The broadcast runs only while the current state is a SuspendedState whose until() is
            // 0.
            return suspendedState != null && suspendedState.until() == 0;

        }, idleTimeoutTask());
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }
}
