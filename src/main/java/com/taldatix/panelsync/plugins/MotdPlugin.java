/*
 * Shows the configured messages of the day one at a time until each is acknowledged, and keeps the
 * acknowledged keys in SyncSettings. A transient MOTDListenerMessage gets the next message at
 * once, while a non-transient one adds its delegate to a broadcaster used on configuration changes
 * and timeouts. onActivate sets activated and a five-second transient timeout; during it
 * onConfiguration shows nothing, and onTimeout clears the flag and shows the message. onService
 * drops stored keys that are no longer configured.
 */
package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.message.MOTDListenerMessage;
import com.taldatix.panelsync.provider.SyncSettings;
import com.taldatix.panelsync.util.DelegateBroadcaster;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.ActivationListener;
import org.quanodor.appkit.plugin.ActivationRegistration;
import org.quanodor.appkit.plugin.ConfigurationListener;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

@ActivationRegistration
@MessageRegistration(lifecycle = RegistrationLifecycle.CREATE, value = MOTDListenerMessage.class)
@TimeoutRegistration
public final class MotdPlugin implements Plugin, LifecycleListener,
        ServiceListener, MessageListener, ActivationListener, TimeoutListener, ConfigurationListener {
    /**
     * Delay after activation before onTimeout shows a pending message.
     */
    private static final long TRANSIENT_TIMEOUT_MS = 5000L;

    private PluginContext context;
    private SyncSettings motdStore;
    /**
     * Holds the delegates from non-transient listener messages; calls go through its proxy, which
     * is built on the context's delegate queue.
     */
    private DelegateBroadcaster<MOTDListenerMessage.Delegate> motdDelegates;

    /**
     * True from onActivate until the next onTimeout.
     */
    private boolean activated;

    /**
     * Show MOTD.
     */
    private void showMotd(MOTDListenerMessage.Delegate delegate) {
        // Example: configured keys [a, b, c] with {a} stored pick b; once b's runnable runs the
        // store holds {a, b} and the next call picks c. If every key is stored, nothing is shown.
        Configuration configuration = Configuration.of(context.getConfiguration());
        List<String> sections = configuration.getMOTDKeys();
        Set<String> locales = motdStore.getMotdKeys();
        String key = null;

        // find first key that is not stored yet
        for (String identifier : sections) {
            if (!locales.contains(identifier)) {
                key = identifier;
                break;
            }
        }

        // if we have a motd
        if (key != null && !key.isEmpty()) {
            String title = configuration.getMOTDTitle(key);
            String body = configuration.getMOTDBody(key);
            boolean alert = configuration.isMOTDAlert(key);

            // if title and body are set and the key is not stored yet
            if (!title.isEmpty() && !body.isEmpty() && !locales.contains(key)) {
                String identifier = key;
                // Handed to the listener; running it calls addMotdKey with this identifier
                // through context.handle.
                Runnable runnable = () -> context.handle(() -> motdStore.addMotdKey(identifier));

                if (delegate != null) {
                    // A transient request is answered only to the requesting delegate, not to the
                    // registered listeners.
                    context.handle(() -> delegate.messageOfTheDay(title, body, alert, identifier, runnable));
                } else {
                    // Without a requester, the message goes to the registered listeners through
                    // the broadcaster proxy.
                    motdDelegates.getProxy().messageOfTheDay(title, body, alert, key, runnable);
                }
            }
        }
    }

    @Override
    public String[] getRequirements() {
        return new String[]{"motd", "user-configuration"};
    }

    @Override
    public void onActivate() {
        activated = true;

        // set (transient) timeout
        context.setTransientTimeout(System.currentTimeMillis() + TRANSIENT_TIMEOUT_MS);
    }

    @Override
    public void onConfiguration(Map<String, String> configuration) {
        // While activated, configuration updates show nothing; onTimeout shows the message
        // instead.
        if (!activated) {
            showMotd(null);
        }
    }

    @Override
    public void onCreate() {
        motdStore = context.getProvider(SyncSettings.class);

        motdDelegates = new DelegateBroadcaster<>(
                MOTDListenerMessage.Delegate.class,
                context.getDelegateQueue());
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T callback) {
        MOTDListenerMessage listenerMessage = MOTDListenerMessage.TYPE.as(message);

        if (listenerMessage != null) {
            MOTDListenerMessage.Delegate delegate = listenerMessage.cast(callback);

            // A listener message without a delegate is ignored.
            if (delegate != null) {
                // show transiently or add as listener?
                if (listenerMessage.isTransient()) {
                    showMotd(delegate);
                } else {
                    motdDelegates.addListener(delegate);
                }
            }
        }

        // Returns true for every message, handled listener messages included.
        return true;
    }

    @Override
    public void onService() {
        Configuration configuration = Configuration.of(context.getConfiguration());
        List<String> identifiers = configuration.getMOTDKeys();

        // drop stored keys that are no longer configured
        for (String locale : motdStore.getMotdKeys()) {
            if (!identifiers.contains(locale)) {
                // Removes each stored key missing from the configured keys.
                motdStore.removeMotdKey(locale);
            }
        }
    }

    @Override
    public void onTimeout() {
        activated = false;

        showMotd(null);
    }

    @Override
    public void onPassivate() {
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }
}
