/*
 * Handles property-write requests: it fails at once when offline, otherwise runs the write on the
 * REST provider's executor and then reports back through context.handle. There it sends
 * PropertyChangedMessage on success and notifies the delegate, if any, of success or failure.
 * onCreate reads providers from context, so setContext must be called first.
 */
package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.message.PropertyChangedMessage;
import com.taldatix.panelsync.message.PropertyWriteMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.RestProvider;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;

@MessageRegistration(PropertyWriteMessage.class)
public final class PropertyWritePlugin implements Plugin, LifecycleListener, MessageListener {

    private RestProvider propertyProvider;
    private PluginContext context;
    private Diagnostics diagnostics;

    @Override
    public String[] getRequirements() {
        return new String[]{"rest"};
    }

    @Override
    public void onCreate() {

        propertyProvider = context.getProvider(RestProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();

    }

    /**
     * Returns false for every write message, online or not, and true for any other message.
     */
    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, final T delegate) {

        final PropertyWriteMessage write = PropertyWriteMessage.TYPE.as(message);
        if (write != null) {
            final Map<String, String> values = write.getProperties();
            // Offline failures are reported synchronously and nothing is queued.
            if (!diagnostics.isConnected()) {
                if (delegate != null) {
                    write.cast(delegate).failure(values, "Not connected to internet");
                }
                return false;
            }
            propertyProvider.getInviteExecutor().execute(this.writeRunnable(values, write.getSource(), write.cast(delegate)));
            return false;
        }
        return true;
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    /**
     * Runs on the executor. The error is kept in an AtomicReference because the lambda can only
     * capture effectively final variables. An empty map, or a source other than SESSION or USER,
     * writes nothing and counts as success, so PropertyChangedMessage is still sent.
     */
    private Runnable writeRunnable(final Map<String, String> properties, final PropertyWriteMessage.PropertyWriteSource source,
                                   final PropertyWriteMessage.Delegate delegate) {
        return () -> {
            final AtomicReference<String> error = new AtomicReference<>();
            try {
                if (!properties.isEmpty()) {
                    if (source.equals(PropertyWriteMessage.PropertyWriteSource.SESSION)) {
                        if (!propertyProvider.setSessionProperties(properties)) {
                            error.set("Failed to write properties");
                        }
                    } else if (source.equals(PropertyWriteMessage.PropertyWriteSource.USER)) {
                        if (!propertyProvider.setUserProperties(properties)) {
                            error.set("Failed to write properties");
                        }
                    }
                }
            } catch (IOException ex) {
                // An IOException adds its message to the error text passed to the delegate.
                error.set(String.format("Failed to write properties: %s", ex.getMessage()));
            }
            // The result is delivered through context.handle, not on the executor thread.
            context.handle(() -> {
                if (error.get() == null) {
                    // PropertyChangedMessage is sent whether or not a delegate is present.
                    context.send(new PropertyChangedMessage());
                    if (delegate != null) {
                        delegate.wrote(properties);
                    }
                } else {
                    if (delegate != null) {
                        delegate.failure(properties, error.get());
                    }
                }
            });
        };
    }

}
