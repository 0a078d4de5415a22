/*
 * Keeps the most recently fetched invite status and answers invite-status messages with it. A
 * synchronous status message is answered at once from the cached status or with a failure. An
 * asynchronous one sets a refresh timeout four hours out and, when connected, runs a fetch on the
 * network executor whose results are handed back through context.handle. Service start and every
 * timeout send a new status message, so the refresh loop always passes back through onMessage, and
 * an invite request sets a timeout thirty seconds out. inviteStatus is assigned only inside that
 * handled callback.
 */
package com.taldatix.panelsync.plugins;

import android.text.format.DateUtils;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.Invite;
import com.taldatix.panelsync.InviteStatus;
import com.taldatix.panelsync.message.InviteRequestMessage;
import com.taldatix.panelsync.message.InviteStatusMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.rest.InviteDTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

/**
 * Manages invite information locally and provides a means to read and refresh the invite
 * information.
 */
@MessageRegistration(lifecycle = RegistrationLifecycle.CREATE, value = {InviteStatusMessage.class, InviteRequestMessage.class})
@TimeoutRegistration
public class InvitePlugin implements Plugin, LifecycleListener, ServiceListener, TimeoutListener, MessageListener {

    /**
     * The interval at which to refresh the invite status.
     */
    private static final long INVITE_STATUS_INTERVAL_MS = DateUtils.HOUR_IN_MILLIS * 4;

    /**
     * The delay after an invite request after which to refresh the invite status.
     */
    private static final long INVITE_REQUEST_INTERVAL_MS = DateUtils.MINUTE_IN_MILLIS / 2;

    /**
     * Reference to the plugin context.
     */
    private PluginContext context;

    /**
     * Connection to the remote backend.
     */
    private RestProvider remoteProvider;

    /**
     * Connection to diagnostics.
     */
    private Diagnostics diagnostics;

    /**
     * The last calculated invite status.
     */
    private InviteStatus inviteStatus;

    @Override
    public String[] getRequirements() {
        return new String[]{"rest"};
    }

    @Override
    public void onCreate() {
        remoteProvider = context.getProvider(RestProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message,
            T delegate) throws Exception {
        // as yields null for other message types, which then fall through to the invite request
        // check below.
        InviteStatusMessage status = InviteStatusMessage.TYPE.as(message);
        if (status != null) {
            // The synchronous path never fetches or schedules anything, and with a null delegate
            // nothing is reported at all.
            if (status.synchronousDelegate()) {
                if (delegate != null) {
                    if (inviteStatus != null) {
                        status.cast(delegate).inviteStatus(inviteStatus);
                    } else {
                        status.cast(delegate).failure("Not available synchronously");
                    }
                }
            } else {
                // schedule the next refresh
                context.setTimeout(System.currentTimeMillis() + INVITE_STATUS_INTERVAL_MS);
                // When offline no fetch runs, but the refresh timeout is already set above, so the
                // next timeout tries again.
                if (diagnostics.isConnected()) {
                    InviteStatusMessage.Delegate inviteStatusDelegate = status.cast(delegate);
                    // The fetch is queued even when no delegate was given, so a message sent from
                    // onService or onTimeout still refreshes the cached inviteStatus.
                    remoteProvider.getNetworkExecutor().execute(fetchInviteStatus(inviteStatusDelegate));
                } else {
                    if (delegate != null) {
                        status.cast(delegate).failure("Not connected to internet");
                    }
                }
            }
            return false;
        }

        // Any other message that is not an invite request is simply acknowledged with true.
        if (InviteRequestMessage.TYPE.is(message)) {
            // refresh the invite status shortly after an invite request
            context.setTimeout(System.currentTimeMillis() + INVITE_REQUEST_INTERVAL_MS);
        }
        return true;
    }

    @Override
    public void onService() {
        sendInviteStatus();
    }

    @Override
    public void onTimeout() {
        sendInviteStatus();
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    private void sendInviteStatus() {
        context.send(new InviteStatusMessage());
    }

    /**
     * Creates a new task to fetch and broadcast a fresh invite status.
     *
     * @param delegate Messages are sent to this delegate.
     * @return The new task to execute.
     */
    private Runnable fetchInviteStatus(final InviteStatusMessage.Delegate delegate) {
        return () -> {
            // The holders are captured by the lambdas and filled inside the try block, since plain
            // locals would have to be effectively final; invitesLeft starts at 0.
            AtomicReference<String> failureMessage = new AtomicReference<>();
            AtomicInteger invitesLeft = new AtomicInteger();
            List<InviteDTO> fetchedInvites = new ArrayList<>();
            try {
                // If getInvitesLeft throws, getInvites is never called; if getInvites throws, the
                // invites-left value already read is discarded because failureMessage is set.
                invitesLeft.set(remoteProvider.getInvitesLeft());
                fetchedInvites.addAll(remoteProvider.getInvites());
            } catch (IOException e) {
                failureMessage.set(String.format("Failed to get invite status: %s", e.getMessage()));
            }

            // process the results on the plugin thread
            context.handle(() -> {
                // On failure the earlier inviteStatus is kept unchanged and only the delegate
                // hears about it.
                if (failureMessage.get() == null) {
                    // update information
                    int created = 0;
                    int accepted = 0;
                    List<Invite> invites = new ArrayList<>();
                    for (InviteDTO invite : fetchedInvites) {
                        invites.add(new Invite(invite.getTimestamp(), invite.getAcceptTimestamp(), invite.isOpen()));
                        // Every fetched invite counts as created, and only those with an accept
                        // timestamp count as accepted; for example three invites with one accepted
                        // give created 3 and accepted 1.
                        accepted += invite.getAcceptTimestamp() == null ? 0 : 1;
                        created++;
                    }

                    // A negative invites-left count is stored as null, so -1 becomes null while 2
                    // stays 2.
                    inviteStatus = new InviteStatus(invites, created, accepted,
                                                    invitesLeft.get() < 0 ? null : invitesLeft.get());

                    if (delegate != null) {
                        delegate.inviteStatus(inviteStatus);
                    }
                } else {
                    if (delegate != null) {
                        delegate.failure(failureMessage.get());
                    }
                }
            });
        };
    }

}
