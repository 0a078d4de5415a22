package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.UserAttribute;
import com.taldatix.panelsync.UserAttributeValue;
import com.taldatix.panelsync.message.UserAttributeWriteMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.rest.UserAttributeWriteDTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;

/**
 * Writes the user's attribute selections to the server. UserAttributePlugin, earlier in the list,
 * has seen the message by then.
 */
@MessageRegistration(lifecycle = RegistrationLifecycle.CREATE, value = UserAttributeWriteMessage.class)
public final class UserAttributeWritePlugin implements Plugin, LifecycleListener, MessageListener {

    private PluginContext context;
    private RestProvider restProvider;
    private Diagnostics diagnostics;

    @Override
    public String[] getRequirements() {
        return new String[]{"rest"};
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        restProvider = context.getProvider(RestProvider.class);
        diagnostics = context.getProvider(DiagnosticsProvider.class).getDiagnostics();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        final UserAttributeWriteMessage write = UserAttributeWriteMessage.TYPE.as(message);
        final List<UserAttribute> attributes = write.getUserAttributes();
        final UserAttributeWriteMessage.Delegate reply = write.cast(delegate);
        if (!context.isAvailable(getRequirements())) {
            reply.failure(attributes, "Not authenticated");
        } else if (!diagnostics.isConnected()) {
            reply.failure(attributes, "Not connected to internet");
        } else {
            final List<UserAttributeWriteDTO> dtos = new ArrayList<>();
            for (UserAttribute attribute : attributes) {
                List<UserAttributeWriteDTO.Value> values = new ArrayList<>();
                for (UserAttributeValue value : attribute.getValues()) {
                    values.add(new UserAttributeWriteDTO.Value(value.getId(), value.getSelected()));
                }
                dtos.add(new UserAttributeWriteDTO(attribute.getKey().getId(), values));
            }
            restProvider.getAttributeExecutor().execute(() -> {
                String error;
                try {
                    error = restProvider.setUserAttributes(dtos) ? null : "Failed to write user attributes";
                } catch (IOException e) {
                    error = String.format("Failed to write user attributes: %s", e.getMessage());
                }
                final String failure = error;
                context.handle(() -> {
                    if (failure == null) {
                        reply.wrote(attributes);
                    } else {
                        reply.failure(attributes, failure);
                    }
                });
            });
        }
        return false;
    }
}
