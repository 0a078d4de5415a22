package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.FeatureAction;
import com.taldatix.panelsync.message.ActionListenerMessage;
import com.taldatix.panelsync.message.FeatureRequestMessage;
import com.taldatix.panelsync.util.DelegateBroadcaster;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.ActivationListener;
import org.quanodor.appkit.plugin.ActivationRegistration;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.MessageRegistrations;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.plugin.ServiceListener;

/**
 * One feature the user is prompted for: while the feature's token is available, the UI's action
 * listeners are asked for it in the background on service and activation when it is missing, and
 * on each FeatureRequestMessage naming it. Listeners register from creation on, as the UI does at
 * start.
 */
@ActivationRegistration
@MessageRegistrations({
    @MessageRegistration(lifecycle = RegistrationLifecycle.CREATE, value = ActionListenerMessage.class),
    @MessageRegistration(FeatureRequestMessage.class)
})
public abstract class FeaturePlugin implements Plugin, LifecycleListener, ServiceListener,
        ActivationListener, MessageListener {

    protected PluginContext context;
    private DelegateBroadcaster<ActionListenerMessage.Delegate> actionListeners;

    protected abstract Feature getFeature();

    protected abstract boolean isFeatureAvailable();

    /**
     * Whether prompting without the user asking is switched off.
     */
    protected boolean isBackgroundBlocked() {
        return false;
    }

    protected boolean shouldRequest(boolean interactive) {
        return interactive || (!isFeatureAvailable() && !isBackgroundBlocked());
    }

    private void request(boolean interactive) {
        if (shouldRequest(interactive)) {
            actionListeners.getProxy().requestAction(FeatureAction.of(getFeature()), interactive);
        }
    }

    @Override
    public String[] getRequirements() {
        return new String[]{ getFeature().token() };
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        actionListeners = new DelegateBroadcaster<>(ActionListenerMessage.Delegate.class,
                context.getDelegateQueue());
    }

    @Override
    public void onService() {
        request(false);
    }

    @Override
    public void onActivate() {
        request(false);
    }

    @Override
    public void onPassivate() {
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate)
            throws Exception {
        ActionListenerMessage listenerMessage = ActionListenerMessage.TYPE.as(message);
        FeatureRequestMessage request = FeatureRequestMessage.TYPE.as(message);
        if (listenerMessage != null) {
            actionListeners.addListener(listenerMessage.cast(delegate));
        } else if (request != null && request.getFeatures().contains(getFeature())) {
            request(request.isInteractive());
        }
        // Every feature plugin collects the same listeners and sees the same requests.
        return true;
    }
}
