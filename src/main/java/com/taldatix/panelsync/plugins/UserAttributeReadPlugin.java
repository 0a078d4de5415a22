package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Diagnostics;
import com.taldatix.panelsync.UserAttribute;
import com.taldatix.panelsync.UserAttributeKey;
import com.taldatix.panelsync.UserAttributeValue;
import com.taldatix.panelsync.message.UserAttributeReadMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.RestProvider;
import com.taldatix.panelsync.rest.UserAttributeReadDTO;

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
 * Reads the user's attributes from the server. Registered from creation on, so that a read sent
 * before sign-in is answered too, with a failure.
 */
@MessageRegistration(lifecycle = RegistrationLifecycle.CREATE, value = UserAttributeReadMessage.class)
public final class UserAttributeReadPlugin implements Plugin, LifecycleListener, MessageListener {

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
        final UserAttributeReadMessage.Delegate reply = UserAttributeReadMessage.TYPE.as(message).cast(delegate);
        if (!context.isAvailable(getRequirements())) {
            reply.failure("Not authenticated");
        } else if (!diagnostics.isConnected()) {
            reply.failure("Not connected to internet");
        } else {
            restProvider.getAttributeExecutor().execute(() -> {
                try {
                    final List<UserAttribute> attributes = new ArrayList<>();
                    for (UserAttributeReadDTO dto : restProvider.getUserAttributes()) {
                        List<UserAttributeValue> values = new ArrayList<>();
                        for (UserAttributeReadDTO.Value value : dto.getValues()) {
                            values.add(new UserAttributeValue(value.getId(), value.getTitle(), value.getSelected()));
                        }
                        UserAttributeReadDTO.Key key = dto.getKey();
                        attributes.add(new UserAttribute(
                                new UserAttributeKey(key.getId(), key.getTitle(), key.isMultiple()), values));
                    }
                    context.handle(() -> reply.read(attributes));
                } catch (IOException e) {
                    context.handle(() -> reply.failure(String.format("Failed to read user attributes: %s", e.getMessage())));
                }
            });
        }
        return false;
    }
}
