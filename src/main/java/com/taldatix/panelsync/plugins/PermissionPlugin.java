package com.taldatix.panelsync.plugins;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.PermissionAction;
import com.taldatix.panelsync.message.ActionListenerMessage;
import com.taldatix.panelsync.message.PermissionChangedMessage;
import com.taldatix.panelsync.message.PermissionRequestMessage;
import com.taldatix.panelsync.util.DelegateBroadcaster;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.ActivationListener;
import org.quanodor.appkit.plugin.ActivationRegistration;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.provider.RuntimeProvider;

/**
 * One permission: its token is available while it is granted, each change is announced with a
 * PermissionChangedMessage, and a request for it that is not granted goes to the UI's action
 * listeners. The state is checked again on service, activation and each request, since the user
 * grants or revokes it outside the app.
 */
@ActivationRegistration
@MessageRegistration(lifecycle = RegistrationLifecycle.CREATE,
                     value = { ActionListenerMessage.class, PermissionRequestMessage.class })
public abstract class PermissionPlugin implements Plugin, LifecycleListener, ServiceListener,
        ActivationListener, MessageListener {

    protected PluginContext context;
    protected RuntimeProvider runtimeProvider;
    private DelegateBroadcaster<ActionListenerMessage.Delegate> actionListeners;
    private Boolean granted;
    // When the last background request went out; the UI is asked again only after the backoff.
    private long requestTime;

    protected abstract Permission getPermission();

    /**
     * The runtime permission behind this one; special permissions override isPermissionGranted.
     */
    protected String manifestPermission() {
        return null;
    }

    protected boolean isPermissionGranted() {
        return ContextCompat.checkSelfPermission(runtimeProvider.getContext(), manifestPermission())
                == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean shouldRequest(boolean userRequested) {
        return userRequested || isRequestDue();
    }

    /**
     * A background request is due while the request token is on and the backoff has passed.
     */
    private boolean isRequestDue() {
        long backoff = Configuration.of(context.getConfiguration()).getPermissionBackoffTime();
        return context.isAvailable(getPermission().requestToken())
                && System.currentTimeMillis() - requestTime >= backoff;
    }

    private void request(boolean interactive) {
        if (shouldRequest(interactive)) {
            if (!interactive) {
                requestTime = System.currentTimeMillis();
            }
            actionListeners.getProxy().requestAction(PermissionAction.of(getPermission()), interactive);
        }
    }

    protected void onPermissionGranted() {
        context.setAvailable(getPermission().token());
    }

    protected void onPermissionDenied() {
        context.setUnavailable(getPermission().token());
    }

    private boolean update() {
        boolean now = isPermissionGranted();
        if (granted == null || granted != now) {
            granted = now;
            if (now) {
                onPermissionGranted();
            } else {
                onPermissionDenied();
            }
            context.send(new PermissionChangedMessage(getPermission()));
        }
        return now;
    }

    @Override
    public String[] getRequirements() {
        return new String[0];
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        runtimeProvider = context.getProvider(RuntimeProvider.class);
        actionListeners = new DelegateBroadcaster<>(ActionListenerMessage.Delegate.class,
                context.getDelegateQueue());
    }

    @Override
    public void onService() {
        onActivate();
    }

    /**
     * Asks in the background as a request message would, but only when due, whatever a
     * subclass's shouldRequest says.
     */
    @Override
    public void onActivate() {
        if (!update() && isRequestDue()) {
            request(false);
        }
    }

    @Override
    public void onPassivate() {
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate)
            throws Exception {
        ActionListenerMessage listenerMessage = ActionListenerMessage.TYPE.as(message);
        PermissionRequestMessage request = PermissionRequestMessage.TYPE.as(message);
        if (listenerMessage != null) {
            actionListeners.addListener(listenerMessage.cast(delegate));
        } else if (request != null && request.getPermissions().contains(getPermission())
                && !update()) {
            request(request.isInteractive());
        }
        // Other permission plugins collect the same listeners and see the same requests.
        return true;
    }
}
