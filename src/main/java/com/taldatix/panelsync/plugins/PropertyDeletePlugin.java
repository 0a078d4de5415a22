/*
 * Handles property delete requests by deleting session and/or user properties on the property
 * provider's invite executor, then reporting the outcome back on the plugin queue. onMessage fails
 * the request at once when diagnostics show no connection; otherwise it hands a task to that
 * executor. The task deletes either every property or only the given keys in each selected source.
 * On success it sends PropertyChangedMessage and calls the delegate's deleted method; otherwise it
 * calls the delegate's failure method with the last error text.
 */
package com.taldatix.panelsync.plugins;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.message.PropertyChangedMessage;
import com.taldatix.panelsync.message.PropertyDeleteMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.PropertyProvider;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;

@MessageRegistration(value = PropertyDeleteMessage.class)
public final class PropertyDeletePlugin implements Plugin, LifecycleListener, MessageListener {
    @Nullable
    private PluginContext context;
    @Nullable
    private PropertyProvider propertyStore;
    @Nullable
    private Diagnostics diagnostics;

    /**
     * An empty key set means delete everything in each selected source. Both sources run even if
     * the first fails, and a later failure overwrites the earlier text, so the delegate sees only
     * the last error.
     */
    private Runnable createDeleteTask(@NonNull final Set<String> propertyKeys, @NonNull final EnumSet<PropertyDeleteMessage.PropertyDeleteSource> source, @Nullable final PropertyDeleteMessage.Delegate delegate) {
        return () -> {
            // Do the actual deletion on the executor thread.
            @NonNull final AtomicReference<String> failure = new AtomicReference<>();

            try {
                assert(propertyStore != null);

                if (propertyKeys.isEmpty()) {
                    // Delete all properties.
                    if (source.contains(PropertyDeleteMessage.PropertyDeleteSource.SESSION) && !propertyStore.deleteAllSessionProperties()) {
                        failure.set("Failed to delete properties");
                    }

                    if (source.contains(PropertyDeleteMessage.PropertyDeleteSource.USER) && !propertyStore.deleteAllUserProperties()) {
                        failure.set("Failed to delete properties");
                    }
                } else {
                    // Delete a predefined set of property keys.
                    if (source.contains(PropertyDeleteMessage.PropertyDeleteSource.SESSION) && !propertyStore.deleteSessionProperties(propertyKeys)) {
                        failure.set("Failed to delete properties");
                    }

                    if (source.contains(PropertyDeleteMessage.PropertyDeleteSource.USER) && !propertyStore.deleteUserProperties(propertyKeys)) {
                        failure.set("Failed to delete properties");
                    }
                }
            } catch (final IOException e) {
                // An IOException from either store skips any remaining deletions, and its message
                // becomes the failure text.
                failure.set(String.format("Failed to delete properties: %s", e.getMessage()));
            }

            // Report the result on the plugin queue.
            assert(context != null);

            context.handle(() -> {
                // PropertyChangedMessage goes out only on success; a failure only reaches a
                // delegate, and only if one was given.
                if (failure.get() == null) {
                    context.send(new PropertyChangedMessage());
                    if (delegate != null) {
                        delegate.deleted(propertyKeys);
                    }
                } else {
                    if (delegate != null) {
                        delegate.failure(propertyKeys, failure.get());
                    }
                }
            });
        };
    }

    @NonNull
    @Override
    public String[] getRequirements() {
        return new String[] { "rest" };
    }

    @Override
    public void onCreate() {
        assert(context != null);

        propertyStore = context.getProvider(PropertyProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(@NonNull AppKitMessage<T> message, @Nullable T delegate) {
        final PropertyDeleteMessage propertyDeleteMessage = PropertyDeleteMessage.TYPE.as(message);

        if (propertyDeleteMessage != null) {
            // We handle this property deletion request.
            final Set<String> propertyKeys = propertyDeleteMessage.getPropertyKeys();

            // Report an error in case we are offline.
            assert(diagnostics != null);

            // When offline, no task is queued and the delegate gets the failure straight away. The
            // method returns false for any delete request and true for any other message.
            if (!diagnostics.isConnected()) {
                if (delegate != null) {
                    propertyDeleteMessage.cast(delegate).failure(propertyKeys, "Not connected to internet");
                }

                return false;
            }

            assert(propertyStore != null);

            // Run the deletion on the provider's executor.
            propertyStore.getInviteExecutor().execute(createDeleteTask(propertyKeys, propertyDeleteMessage.getSource(), propertyDeleteMessage.cast(delegate)));

            return false;
        }

        return true;
    }

    @Override
    public void setContext(@NonNull PluginContext context) {
        this.context = context;
    }
}
