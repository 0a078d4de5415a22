package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Profile;
import com.taldatix.panelsync.message.ProfileChangedMessage;
import com.taldatix.panelsync.message.ProfileDowngradeMessage;
import com.taldatix.panelsync.message.ProfileResetMessage;
import com.taldatix.panelsync.message.ProfileUpgradeMessage;
import com.taldatix.panelsync.message.StartMessage;
import com.taldatix.panelsync.provider.DiagnosticsProvider;
import com.taldatix.panelsync.provider.ProfileProvider;
import com.taldatix.panelsync.provider.SpeedTestProvider;
import com.taldatix.panelsync.provider.StorageDirectoryProvider;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;

/**
 * Selects the capture profile: the always-on profile in demo mode, else the one calibrated from
 * the speed test and the battery capacity. The profile in use is the provider's override profile,
 * which the other plugins read; each change sets the storage mode, makes "profile" available and
 * is announced with a ProfileChangedMessage. Upgrade, downgrade and reset requests move it, and
 * every StartMessage carries it.
 */
@MessageRegistration({ProfileUpgradeMessage.class, ProfileDowngradeMessage.class,
        ProfileResetMessage.class, StartMessage.class})
public final class ProfileSelector implements Plugin, LifecycleListener, ServiceListener, MessageListener {

    private PluginContext context;
    private ProfileProvider profiles;

    @Override
    public String[] getRequirements() {
        // Calibration needs the speed test result.
        return new String[]{"user-configuration", "speed-test"};
    }

    @Override
    public void setContext(PluginContext context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        profiles = context.getProvider(ProfileProvider.class);
    }

    @Override
    public void onService() {
        select(selected());
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate) {
        ProfileUpgradeMessage upgrade = ProfileUpgradeMessage.TYPE.as(message);
        ProfileDowngradeMessage downgrade = ProfileDowngradeMessage.TYPE.as(message);
        StartMessage start = StartMessage.TYPE.as(message);
        Profile current = profiles.getOverrideProfile();
        if (start != null) {
            start.setProfile(current);
            return true;
        }
        if (upgrade != null) {
            select(upgrade.isAlwaysOn() ? profiles.getAlwaysOnProfile() : profiles.getPreviousProfile(current));
        } else if (downgrade != null) {
            select(downgrade.isOffline() ? profiles.getOfflineProfile() : profiles.getNextProfile(current));
        } else {
            select(selected());
        }
        return false;
    }

    private Profile selected() {
        if (Configuration.of(context.getConfiguration()).isDemoEnabled()) {
            return profiles.getProfile(true);
        }
        return profiles.calibrate(context.getProvider(SpeedTestProvider.class).getSavedTime(),
                context.getProvider(DiagnosticsProvider.class).getDiagnostics().getBatteryCapacity());
    }

    /**
     * A null profile (no step further) or the current one changes nothing.
     */
    private void select(Profile profile) {
        if (profile == null || profile == profiles.getOverrideProfile()) {
            return;
        }
        profiles.setOverrideProfile(profile);
        context.getProvider(StorageDirectoryProvider.class).setMode(
                profile.getMode(Configuration.of(context.getConfiguration())));
        context.setAvailable("profile");
        context.send(new ProfileChangedMessage());
    }
}
