/*
 * Fetches an invite secret on request. An InviteSecretRequestMessage is refused with a failure
 * when offline; otherwise createInviteSecret runs on the network executor. The secret or a failure
 * text is passed back to the delegate inside context.handle. The plugin lists "rest" as its
 * requirement.
 */
package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.message.InviteSecretRequestMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.RestProvider;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;

@MessageRegistration({InviteSecretRequestMessage.class})
public final class InviteSecretPlugin implements Plugin, LifecycleListener, MessageListener {
    private PluginContext context;
    private RestProvider restClient;
    private Diagnostics diagnostics;

    @Override
    public String[] getRequirements() {
        return new String[]{"rest"};
    }

    @Override
    public void setContext(final PluginContext context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        restClient = context.getProvider(RestProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(final AppKitMessage<T> message, final T delegate) {
        InviteSecretRequestMessage inviteMsg = InviteSecretRequestMessage.TYPE.as(message);

        if (inviteMsg != null) {
            // Offline requests fail at once without a network call.
            if (!diagnostics.isConnected()) {
                if (delegate != null) {
                    inviteMsg.cast(delegate).failure("Not connected to internet");
                }

                return false;
            }

            restClient.getNetworkExecutor().execute(createInviteSecretTask(inviteMsg.cast(delegate)));
        }
        // Returns true for a queued request and for other message types; false only when offline.
        return true;
    }

    private Runnable createInviteSecretTask(final InviteSecretRequestMessage.Delegate delegate) {
        return () -> {
            // failureMsg stays null on success; inviteSecret carries the value into the handle
            // callback.
            final AtomicReference<String> failureMsg = new AtomicReference<>();
            final AtomicReference<String> inviteSecret = new AtomicReference<>();

            try {
                inviteSecret.set(restClient.createInviteSecret());

                // Null and "" both count as failure, so inviteSecret() only ever receives a
                // non-empty value.
                if (inviteSecret.get() == null || inviteSecret.get().isEmpty()) {
                    failureMsg.set("Failed to request invite secret");
                }
            } catch (final IOException e) {
                // An IOException keeps its message in the text, for example "Failed to request
                // invite secret: " followed by e.getMessage().
                failureMsg.set(String.format("Failed to request invite secret: %s", e.getMessage()));
            }

            // Delivery goes through context.handle, so the delegate is not called from the network
            // thread.
            context.handle(() -> {
                if (failureMsg.get() == null) {
                    if (delegate != null) {
                        delegate.inviteSecret(inviteSecret.get());
                    }
                } else {
                    if (delegate != null) {
                        delegate.failure(failureMsg.get());
                    }
                }
            });
        };
    }
}
