package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.message.FeatureRequestMessage;
import com.taldatix.panelsync.message.PermissionRequestMessage;
import com.taldatix.panelsync.message.RewardsMessage;
import com.taldatix.panelsync.message.StartMessage;

import java.util.Arrays;
import java.util.EnumSet;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.MessageRegistrations;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.RegistrationLifecycle;

/**
 * Media apps (internal_app.list) play what the microphone would hear only faintly: while one of
 * them is in the foreground a start captures the device's playback instead, with or without
 * intervals as internal_app.interval says. The feature earns its multiplier while usage access is
 * granted, and a request for it asks for that permission.
 */
@MessageRegistrations({
        @MessageRegistration(lifecycle = RegistrationLifecycle.CREATE,
                value = {RewardsMessage.class, FeatureRequestMessage.class}),
        @MessageRegistration(StartMessage.class)
})
public final class InternalAppPlugin implements Plugin, MessageListener {

    private PluginContext context;

    @Override
    public String[] getRequirements() {
        return new String[]{Feature.INTERNAL_APP.token()};
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        RewardsMessage rewards = RewardsMessage.TYPE.as(message);
        FeatureRequestMessage request = FeatureRequestMessage.TYPE.as(message);
        StartMessage start = StartMessage.TYPE.as(message);
        Configuration configuration = Configuration.of(context.getConfiguration());
        if (!context.isAvailable(Feature.INTERNAL_APP.token())) {
            return true;
        }
        if (rewards != null) {
            rewards.apply(new RewardsMultiplier(Feature.INTERNAL_APP,
                    configuration.getMultiplierRate(Feature.INTERNAL_APP),
                    context.isAvailable(Permission.APP_ACTIVITY.token()),
                    EnumSet.of(Feature.MONITOR), configuration.isInternalAppFeatureMerged()));
        } else if (request != null && request.getFeatures().contains(Feature.INTERNAL_APP)) {
            context.send(new PermissionRequestMessage(Permission.APP_ACTIVITY, request.isInteractive()));
        } else if (start != null && Arrays.asList(configuration.getInternalAppList())
                .contains(ForegroundAppPlugin.query(context))) {
            start.setInternal(true);
            start.setIntervalSupported(configuration.isInternalAppIntervalEnabled());
        }
        return true;
    }
}
