/*
 * Adds every delegate that arrives with a MonitorListenerMessage to a broadcaster that posts calls
 * on the context's delegate queue. For an interactive StartMessage, when the record permission is
 * available, it uses that broadcaster to fail all registered listeners. setContext must run before
 * onCreate, because onCreate reads the delegate queue from the context. Every message is passed on
 * to later plugins.
 */
package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.message.MonitorListenerMessage;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.util.DelegateBroadcaster;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;

/**
 * Collects monitor listeners. An interactive StartMessage that reaches this plugin while the
 * record permission is available is reported to all listeners as the failure "Not initialized".
 * It is listed after both monitors, so only a start that neither took reaches it.
 */
@MessageRegistration({MonitorListenerMessage.class, StartMessage.class})
public class MonitorListenerPlugin implements Plugin, LifecycleListener, MessageListener {

    // Created in onCreate and null before it runs; each registered listener stays in it for the
    // plugin's lifetime.
    private DelegateBroadcaster<MonitorListenerMessage.Delegate> monitorDelegates;
    private PluginContext context;

    @Override
    public void onCreate() {
        monitorDelegates = new DelegateBroadcaster<>
                (MonitorListenerMessage.Delegate.class, context.getDelegateQueue());
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message,
                                                               T delegate)
            throws Exception {
        // Both casts are attempted; a listener registration is checked first, so the start branch
        // applies only when the message is not a MonitorListenerMessage.
        MonitorListenerMessage monitorListenerMessage = MonitorListenerMessage.TYPE.as(message);
        StartMessage startMessage = StartMessage.TYPE.as(message);

        if (monitorListenerMessage != null) {
            MonitorListenerMessage.Delegate castDelegate =
                    monitorListenerMessage.cast(delegate);

            monitorDelegates.addListener(castDelegate);
        } else if (startMessage != null && startMessage.isInteractive() &&
                context.isAvailable(Permission.RECORD.token())) {
            // The failure goes through the proxy, so every delegate added so far receives it.
            monitorDelegates.getProxy().failure("Not initialized");
        }

        // Returns true in both branches, so neither kind of message is consumed here.
        return true;
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public String[] getRequirements() {
        // No requirements.
        return new String[0];
    }
}
