/*
 * Answers status requests with a snapshot of the user's stored tokens, email, activation time and
 * completion values, plus whether the active state has been entered. A request gets a failure
 * reply unless "authenticated" is available. onMessage returns false for every StatusMessage and
 * true for other messages.
 */
package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Status;
import com.taldatix.panelsync.message.StatusMessage;
import com.taldatix.panelsync.provider.SyncSettings;
import com.taldatix.panelsync.state.ActiveState;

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

@MessageRegistration(lifecycle = RegistrationLifecycle.CREATE, value = StatusMessage.class)
public class StatusPlugin implements Plugin, LifecycleListener, StateChangeListener, MessageListener {

    private PluginContext context;
    /**
     * Source of every value in the status except the active flag.
     */
    private SyncSettings statusProvider;
    /**
     * Becomes true the first time the active state is entered and is never reset in this class, so
     * it records whether activity has happened since creation.
     */
    private boolean active;

    @Override
    public String[] getRequirements() {
        return new String[] {
                "authenticated"
        };
    }

    @Override
    public void onCreate() {
        this.statusProvider = this.context.getProvider(SyncSettings.class);
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(final AppKitMessage<T> message,
                                                               final T delegate) throws Exception {
        final StatusMessage statusMessage = StatusMessage.TYPE.as(message);
        if (statusMessage != null) {
            final StatusMessage.Delegate statusDelegate = statusMessage.cast(delegate);
            // When the cast yields no delegate, no reply is sent, yet false is still returned.
            if (statusDelegate != null) {
                // Uses the same list as getRequirements, so only "authenticated" is checked.
                if (this.context.isAvailable(getRequirements())) {
                    final String deviceId = this.statusProvider.getPublicToken();
                    // The public token is preferred, and the user token is used only when no public
                    // token is stored.
                    final String userAgent = deviceId == null ? this.statusProvider.getUserToken() : deviceId;
                    // A null profile completion counts as false, and a missing attribute completion as 0.
                    final Status status = new Status(this.statusProvider.getLegacyToken(), userAgent,
                                                     this.statusProvider.getEmail(),
                                                     this.statusProvider.getPendingEmail(),
                                                     this.statusProvider.getActivationTime(),
                                                     this.statusProvider.getUserInfoComplete() != null && this.statusProvider.getUserInfoComplete(),
                                                     this.statusProvider.getUserAttributeCompletion() == null ? 0f : this.statusProvider.getUserAttributeCompletion().floatValue(),
                                                     this.active);
                    // Each request that has a delegate gets exactly one reply: either status or
                    // failure.
                    statusDelegate.status(status);
                } else {
                    statusDelegate.failure("Not authenticated");
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public void onStateChange(final AppKitState fromState, final AppKitState toState) {
        // Only entering the active state changes the flag; leaving it does not.
        if (ActiveState.TYPE.is(toState)) {
            this.active = true;
        }
    }

    @Override
    public void setContext(final PluginContext context) {
        this.context = context;
    }
}
