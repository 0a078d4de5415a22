package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.message.RewardsMessage;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.MessageRegistration;

/**
 * The installed app against the configured "app_version": an outdated app loses the app version
 * multiplier and the user is asked to update.
 */
@MessageRegistration(RewardsMessage.class)
public final class AppVersionPlugin extends FeaturePlugin {

    /**
     * Compares dotted versions number by number; a missing number counts as 0.
     */
    static int compare(String version, String other) {
        String[] a = version.split("\\D+");
        String[] b = other.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    protected Feature getFeature() {
        return Feature.APP_VERSION;
    }

    @Override
    protected boolean isFeatureAvailable() {
        String required = Configuration.of(context.getConfiguration()).getAppVersion();
        String installed = context.getEnvironment().get("version");
        return required == null || (installed != null && compare(installed, required) >= 0);
    }

    @Override
    protected boolean isBackgroundBlocked() {
        return !Configuration.of(context.getConfiguration()).isAppVersionFeaturePromptEnabled();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate)
            throws Exception {
        super.onMessage(message, delegate);
        RewardsMessage rewards = RewardsMessage.TYPE.as(message);
        if (rewards != null) {
            float rate = Configuration.of(context.getConfiguration()).getMultiplierRate(getFeature());
            rewards.apply(new RewardsMultiplier(getFeature(), rate, isFeatureAvailable()));
        }
        return true;
    }
}
