package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.UserInfo;
import com.taldatix.panelsync.message.PropertyChangedMessage;
import com.taldatix.panelsync.message.PropertyReadMessage;
import com.taldatix.panelsync.message.RewardsMessage;
import com.taldatix.panelsync.provider.SyncSettings;

import java.util.EnumSet;
import java.util.Map;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.plugin.MessageRegistration;

/**
 * Whether the user's profile (the "info." user properties on the server, and the email when
 * required) is complete. The flag is kept in the account store for the status and the invite
 * rules, read again when properties change, and an incomplete profile loses the user info
 * multiplier and is prompted for.
 */
@MessageRegistration({ PropertyChangedMessage.class, RewardsMessage.class })
public final class UserInfoPlugin extends FeaturePlugin {

    private SyncSettings settings;

    private boolean isComplete(UserInfo info) {
        Configuration configuration = Configuration.of(context.getConfiguration());
        return info.gender() != null && info.birthYear() != null
                && (!configuration.isFirstNameEnabled() || info.firstName() != null)
                && (!configuration.isZIPCodeEnabled() || info.zipCode() != null)
                && (!configuration.isUserInfoEmailRequired() || settings.getEmail() != null);
    }

    private void refresh() {
        context.send(new PropertyReadMessage(EnumSet.of(PropertyReadMessage.PropertyReadSource.USER)),
                new PropertyReadMessage.Delegate() {
            @Override
            public void read(Map<String, String> properties) {
                settings.setUserInfoComplete(isComplete(UserInfo.of(properties)));
            }

            // The stored flag stays as it was.
            @Override
            public void failure(String error) {
            }
        });
    }

    @Override
    protected Feature getFeature() {
        return Feature.USER_INFO;
    }

    @Override
    protected boolean isFeatureAvailable() {
        return Boolean.TRUE.equals(settings.getUserInfoComplete());
    }

    @Override
    protected boolean isBackgroundBlocked() {
        return !Configuration.of(context.getConfiguration()).isUserInfoFeaturePromptEnabled();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = context.getProvider(SyncSettings.class);
    }

    @Override
    public void onService() {
        super.onService();
        refresh();
    }

    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(AppKitMessage<T> message, T delegate)
            throws Exception {
        super.onMessage(message, delegate);
        RewardsMessage rewards = RewardsMessage.TYPE.as(message);
        if (PropertyChangedMessage.TYPE.is(message)) {
            refresh();
        } else if (rewards != null) {
            float rate = Configuration.of(context.getConfiguration()).getMultiplierRate(getFeature());
            rewards.apply(new RewardsMultiplier(getFeature(), rate, isFeatureAvailable()));
        }
        return true;
    }
}
