package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.message.PropertyReadMessage;
import com.taldatix.panelsync.message.PropertyReadMessage.PropertyReadSource;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.ProviderException;
import com.taldatix.panelsync.provider.RestProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;

/**
 * Reads site, group, user and session properties from the server and answers every
 * PropertyReadMessage, with a failure while "rest" is not available: AuthPlugin finishes a login
 * only once ConfigurationPlugin hears back from this read.
 */
@MessageRegistration(lifecycle = RegistrationLifecycle.CREATE, value = PropertyReadMessage.class)
public final class PropertyReadPlugin implements Plugin, LifecycleListener, MessageListener {

    private PluginContext context;
    private RestProvider propertyProvider;
    private Diagnostics diagnostics;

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
        propertyProvider = context.getProvider(RestProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        PropertyReadMessage read = PropertyReadMessage.TYPE.as(message);

        if (read != null) {
            PropertyReadMessage.Delegate readDelegate = read.cast(delegate);

            if (!context.isAvailable("rest")) {
                if (readDelegate != null) {
                    readDelegate.failure("Not authenticated");
                }
            } else if (!diagnostics.isConnected()) {
                if (readDelegate != null) {
                    readDelegate.failure("Not connected to internet");
                }
            } else {
                propertyProvider.getPropertyExecutor().execute(readRunnable(read.getKey(), read.getSource(), readDelegate));
            }

            return false;
        }

        return true;
    }

    // Sources are merged in the order site, group, user, session: the later, more specific one
    // wins on a shared key. With a key, only that property is read from each source.
    private Runnable readRunnable(String key, EnumSet<PropertyReadSource> sources, PropertyReadMessage.Delegate delegate) {
        return () -> {
            Map<String, String> properties = new LinkedHashMap<>();
            AtomicReference<String> error = new AtomicReference<>();

            try {
                if (sources.contains(PropertyReadSource.SITE)) {
                    putProperties(properties, key, propertyProvider.getSiteProperties());
                }

                if (sources.contains(PropertyReadSource.GROUP)) {
                    putProperties(properties, key, propertyProvider.getGroupProperties());
                }

                if (sources.contains(PropertyReadSource.USER)) {
                    putProperties(properties, key, key == null ? propertyProvider.getUserProperties()
                            : single(key, propertyProvider.getUserProperty(key)));
                }

                if (sources.contains(PropertyReadSource.SESSION)) {
                    putProperties(properties, key, key == null ? propertyProvider.getSessionProperties()
                            : single(key, propertyProvider.getSessionProperty(key)));
                }
            } catch (IOException | ProviderException ex) {
                error.set(String.format("Failed to read properties: %s", ex.getMessage()));
            }

            context.handle(() -> {
                if (delegate != null) {
                    if (error.get() == null) {
                        delegate.read(properties);
                    } else {
                        delegate.failure(error.get());
                    }
                }
            });
        };
    }

    // A single property read gives null when the server has none.
    private static Map<String, String> single(String key, String value) {
        return value == null ? Collections.emptyMap() : Collections.singletonMap(key, value);
    }

    private static void putProperties(Map<String, String> properties, String key, Map<String, String> source) {
        if (key == null) {
            properties.putAll(source);
        } else if (source.containsKey(key)) {
            properties.put(key, source.get(key));
        }
    }
}
