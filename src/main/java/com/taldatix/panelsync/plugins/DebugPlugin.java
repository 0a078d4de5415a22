/*
 * Keeps a rolling history of debug messages and forwards each new one to registered listeners
 * while the "debug" feature is available. A DebugListenerMessage registers its delegate,
 * optionally replaying the history to it first. A DebugMessage is appended to the history and then
 * broadcast.
 */
package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.message.DebugListenerMessage;
import com.taldatix.panelsync.message.DebugMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;

@MessageRegistration(lifecycle = RegistrationLifecycle.CREATE,
                     value = { DebugListenerMessage.class, DebugMessage.class })
public class DebugPlugin implements Plugin, LifecycleListener, MessageListener {

    private static final int MAX_HISTORY_SIZE = 100;
    // Backed by a WeakHashMap, so each listener is held weakly and leaves the set once nothing
    // else references it; adding the same listener twice keeps one entry.
    private final Set<DebugListenerMessage.Delegate> debugListeners = Collections.newSetFromMap(
            new WeakHashMap<>());
    private PluginContext context;
    // Created in onCreate, so onMessage relies on onCreate having run first.
    private List<String> history;

    private void notifyDebugListeners(final String message) {
        for (final DebugListenerMessage.Delegate listener : this.debugListeners) {
            listener.debug(message);
        }
    }

    @Override
    public String[] getRequirements() {
        return new String[0];
    }

    @Override
    public void onCreate() {
        this.history = new ArrayList<>();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(final AppKitMessage<T> message,
                                                               final T delegate) throws Exception {
        final DebugListenerMessage listenerMessage = DebugListenerMessage.TYPE.as(message);
        final DebugMessage debugMessage = DebugMessage.TYPE.as(message);
        if (listenerMessage != null) {
            final DebugListenerMessage.Delegate listener = listenerMessage.cast(delegate);
            if (listener != null) {
                // History is replayed before the listener joins the set, so the new listener
                // receives past messages once and new ones through the broadcast.
                if (listenerMessage.getHistory()) {
                    for (final String historyMessage : this.history) {
                        listener.debug(historyMessage);
                    }
                }
                this.debugListeners.add(listener);
            }
        } else if (debugMessage != null) {
            this.history.add(debugMessage.getMessage());
            // Keeps only the newest 100 entries; adding the 101st removes the oldest.
            while (this.history.size() > MAX_HISTORY_SIZE) {
                this.history.remove(0);
            }
            // Messages are recorded even while "debug" is unavailable, so a listener that asks for
            // history later still receives them.
            if (this.context.isAvailable("debug")) {
                notifyDebugListeners(debugMessage.getMessage());
            }
        }
        return true;
    }

    @Override
    public void setContext(final PluginContext context) {
        this.context = context;
    }
}
