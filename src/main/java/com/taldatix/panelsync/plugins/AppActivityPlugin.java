package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.message.FeatureRequestMessage;
import com.taldatix.panelsync.message.PermissionRequestMessage;
import com.taldatix.panelsync.message.RewardsMessage;
import com.taldatix.panelsync.message.StartMessage;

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
 * App activity info: each session tells the app that was in the foreground when it started
 * ("app"). The feature earns its multiplier while usage access is granted, and a request for it
 * asks for that permission.
 */
@MessageRegistrations({
        @MessageRegistration(lifecycle = RegistrationLifecycle.CREATE,
                value = {RewardsMessage.class, FeatureRequestMessage.class}),
        @MessageRegistration(StartMessage.class)
})
public final class AppActivityPlugin implements Plugin, MessageListener {

    private PluginContext context;

    @Override
    public String[] getRequirements() {
        return new String[]{Feature.APP_ACTIVITY_INFO.token()};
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
        if (!context.isAvailable(Feature.APP_ACTIVITY_INFO.token())) {
            return true;
        }
        if (rewards != null) {
            Configuration configuration = Configuration.of(context.getConfiguration());
            rewards.apply(new RewardsMultiplier(Feature.APP_ACTIVITY_INFO,
                    configuration.getMultiplierRate(Feature.APP_ACTIVITY_INFO),
                    context.isAvailable(Permission.APP_ACTIVITY.token()),
                    EnumSet.of(Feature.MONITOR), configuration.isAppActivityInfoFeatureMerged()));
        } else if (request != null && request.getFeatures().contains(Feature.APP_ACTIVITY_INFO)) {
            context.send(new PermissionRequestMessage(Permission.APP_ACTIVITY, request.isInteractive()));
        } else if (start != null) {
            String app = ForegroundAppPlugin.query(context);
            if (app != null) {
                start.getInfo().put("app", app);
            }
        }
        return true;
    }
}
