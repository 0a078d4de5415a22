/*
 * Sends invitation emails on request. An InviteRequestMessage is refused with a failure when
 * offline; otherwise sendInvites runs on the network executor. The result, either success or a
 * failure text, is passed back to the delegate inside context.handle. The plugin lists "rest" as
 * its requirement.
 */
package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.message.InviteRequestMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.RestProvider;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;

@MessageRegistration({InviteRequestMessage.class})
public final class InviteRequestPlugin implements Plugin, LifecycleListener, MessageListener {
    private PluginContext context;
    private RestProvider restClient;
    private Diagnostics diagnostics;

    @Override
    public String[] getRequirements() {
        // "rest" is the availability AuthPlugin sets once a REST token exists.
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
        final InviteRequestMessage inviteMsg = InviteRequestMessage.TYPE.as(message);

        if (inviteMsg != null) {
            // Offline requests fail at once without touching the network.
            if (!diagnostics.isConnected()) {
                if (delegate != null) {
                    inviteMsg.cast(delegate).failure("Not connected to internet");
                }

                return false;
            }

            restClient.getNetworkExecutor().execute(createInviteTask(inviteMsg.getEmails(), inviteMsg.cast(delegate)));
        }

        // Returns true for a queued invite and for every other message type; false only when
        // offline.
        return true;
    }

    private Runnable createInviteTask(final List<String> emails, final InviteRequestMessage.Delegate delegate) {
        return () -> {
            // Null means success. The worker writes it and the handle callback reads it.
            final AtomicReference<String> failureMsg = new AtomicReference<>();

            try {
                // A false result and an IOException both become failure text; the IOException form
                // appends e.getMessage().
                if (!restClient.sendInvites(emails)) {
                    failureMsg.set("Failed to request invite");
                }
            } catch (final IOException e) {
                failureMsg.set(String.format("Failed to request invite: %s", e.getMessage()));
            }

            // The result is passed to the delegate inside context.handle rather than on the
            // network thread.
            context.handle(() -> {
                if (failureMsg.get() == null) {
                    if (delegate != null) {
                        delegate.inviteRequested();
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
