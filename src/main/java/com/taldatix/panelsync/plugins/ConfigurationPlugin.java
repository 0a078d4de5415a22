/*
 * Builds the app's configuration from site and group properties and turns it into feature
 * availability flags on the plugin context. When the service starts, any stored user configuration
 * is applied at once. If "authenticated" is available, a PropertyReadMessage is also sent; its
 * reply becomes headers on the PreferencesProvider, the derived map is written back to the
 * context, and applyFeatures marks features. Each fetch arms an exact timeout from the current
 * configuration, and onTimeout fetches again unless the app is locked. Entering the locked state
 * clears the headers and republishes the provider's configuration.
 */
package com.taldatix.panelsync.plugins;

import com.taldatix.panelsync.Configuration;
import com.taldatix.panelsync.Feature;
import com.taldatix.panelsync.Permission;
import com.taldatix.panelsync.message.ConfigurationMessage;
import com.taldatix.panelsync.message.PropertyReadMessage;
import com.taldatix.panelsync.provider.PreferencesProvider;
import com.taldatix.panelsync.state.LockedState;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitState;
import org.quanodor.appkit.plugin.LifecycleListener;
import org.quanodor.appkit.plugin.MessageListener;
import org.quanodor.appkit.plugin.MessageRegistration;
import org.quanodor.appkit.plugin.Plugin;
import org.quanodor.appkit.plugin.PluginContext;
import org.quanodor.appkit.plugin.ServiceListener;
import org.quanodor.appkit.plugin.StateChangeListener;
import org.quanodor.appkit.plugin.TimeoutListener;
import org.quanodor.appkit.plugin.TimeoutRegistration;

/**
 * Plugin that reads the site and group properties, stores the resulting configuration
 * and marks the configured features as available.
 */
@MessageRegistration(ConfigurationMessage.class)
@TimeoutRegistration
public final class ConfigurationPlugin implements Plugin, LifecycleListener, ServiceListener, MessageListener,
        StateChangeListener, TimeoutListener {

    /**
     * Must be set through setContext before onCreate, which reads it to look up the provider.
     */
    private PluginContext context;
    /**
     * Supplies both the stored user configuration and the configuration derived from the last
     * headers set on it.
     */
    private PreferencesProvider configProvider;

    @Override
    public String[] getRequirements() {
        return new String[0];
    }

    @Override
    public void onCreate() {
        this.configProvider = this.context.getProvider(PreferencesProvider.class);
    }

    /**
     * Only a ConfigurationMessage triggers a fetch, and its delegate is told the outcome; false is
     * returned after handling one and true for any other message.
     */
    @Override
    public <T extends AppKitMessageDelegate> boolean onMessage(final AppKitMessage<T> message, final T delegate) {
        final ConfigurationMessage configMessage = ConfigurationMessage.TYPE.as(message);
        if (configMessage != null) {
            fetchConfiguration(configMessage.cast(delegate));
            return false;
        }
        return true;
    }

    @Override
    public void onService() {
        // A stored configuration lets features become available before any property read
        // completes.
        if (this.configProvider.hasUserConfiguration()) {
            applyFeatures(Configuration.of(this.context.getConfiguration()));
        }
        // Without authentication no properties are read here, so this path arms no timeout either.
        if (this.context.isAvailable("authenticated")) {
            fetchConfiguration(null);
        }
    }

    @Override
    public void onStateChange(final AppKitState fromState, final AppKitState toState) {
        // Only the transition into the locked state matters; other state changes leave the
        // configuration alone.
        if (LockedState.TYPE.is(toState)) {
            applyStoredConfiguration();
        }
    }

    @Override
    public void setContext(final PluginContext context) {
        this.context = context;
    }

    @Override
    public void onTimeout() {
        // A timeout that fires while locked makes no fetch, and since only a fetch re-arms the
        // timeout, periodic refresh stops until something else triggers a fetch.
        if (!LockedState.TYPE.is(this.context.getState())) {
            fetchConfiguration(null);
        }
    }

    /**
     * listener is null for fetches started by the service or the timeout; those results only
     * update the context.
     */
    private void fetchConfiguration(final ConfigurationMessage.Delegate listener) {
        final Configuration oldConfig = Configuration.of(this.context.getConfiguration());
        // The timeout is read from the configuration in effect before this fetch, so a changed
        // timeout applies from the next fetch on.
        final int configurationTimeout = oldConfig.getConfigurationTimeout();
        // Example: a timeout of 300000 makes onTimeout fire five minutes from now; zero or a
        // negative value schedules nothing.
        if (configurationTimeout > 0) {
            this.context.setExactTimeout(System.currentTimeMillis() + configurationTimeout, true);
        }
        this.context.send(new PropertyReadMessage(EnumSet.of(PropertyReadMessage.PropertyReadSource.SITE, PropertyReadMessage.PropertyReadSource.GROUP)), new PropertyReadMessage.Delegate() {

            @Override
            public void failure(final String reason) {
                // On failure the stored configuration still drives feature availability, and the
                // context configuration is left unchanged.
                if (ConfigurationPlugin.this.configProvider.hasUserConfiguration()) {
                    applyFeatures(Configuration.of(ConfigurationPlugin.this.configProvider.getConfiguration()));
                }
                if (listener != null) {
                    listener.failure(reason);
                }
            }

            @Override
            public void read(Map<String, String> properties) {
                if (ConfigurationPlugin.this.context.isDebug()) {
                    // The received map is copied, not changed; the LinkedHashMap keeps its order
                    // and adds "debug" at the end, or replaces its value if the key is already
                    // present.
                    Map<String, String> mutableProperties = new LinkedHashMap<>(properties);
                    mutableProperties.put("debug", "true");
                    properties = mutableProperties;
                }
                // Headers must be set before getConfiguration is read, because the configuration
                // is taken from the provider after they change.
                ConfigurationPlugin.this.configProvider.setHeaders(properties);
                final Map<String, String> config = ConfigurationPlugin.this.configProvider.getConfiguration();
                // The context is updated before applyFeatures and the listener run, so both see
                // the new configuration.
                ConfigurationPlugin.this.context.setConfiguration(config);
                final Configuration configuration = Configuration.of(config);
                applyFeatures(configuration);

                if (listener != null) {
                    listener.configured(configuration);
                }
            }
        });
    }

    private void applyStoredConfiguration() {
        // Headers are cleared before getConfiguration is read, so the pushed configuration is what
        // the provider yields with no headers set.
        this.configProvider.setHeaders(null);
        this.context.setConfiguration(this.configProvider.getConfiguration());
    }

    /**
     * Only adds availability flags and never withdraws one, so a feature switched off in a newer
     * configuration is not made unavailable here. Several features are paired with a permission
     * request token so the matching permission is asked for.
     */
    private void applyFeatures(final Configuration configuration) {

        // Set on every call, whether the configuration came from storage or from a fresh read.
        this.context.setAvailable("user-configuration");

        if (configuration.isDebugEnabled()) {
            this.context.setAvailable("debug");
        }
        if (configuration.isForegroundModeEnabled()) {
            this.context.setAvailable("foreground");
        }
        if (configuration.isDynamicUploadEnabled()) {
            this.context.setAvailable("dynamic-upload");
        }
        if (configuration.isStaticUploadEnabled()) {
            this.context.setAvailable("static-upload");
        }
        // Demo and production exclude each other, and whichever was marked first blocks the other.
        // Example: a first read with demo off sets "production" and "time"; a later read with demo
        // on then sets nothing here.
        if (configuration.isDemoEnabled()) {
            if (!this.context.isAvailable("production")) {
                this.context.setAvailable("demo", "time-synced");
            }
        } else if (!this.context.isAvailable("demo")) {
            this.context.setAvailable("production", "time");
        }
        if (configuration.isWakeUpEnabled()) {
            this.context.setAvailable("wakeup");
        }
        if (configuration.isMonitorFeatureEnabled()) {
            this.context.setAvailable(Feature.MONITOR.token(), Permission.RECORD.requestToken());
        }
        if (configuration.isLocationInfoFeatureEnabled()) {
            this.context.setAvailable(Feature.LOCATION_INFO.token(), Permission.LOCATION.requestToken());
        }
        if (configuration.isGeofenceFeatureEnabled()) {
            this.context.setAvailable(Feature.GEOFENCE.token(), Permission.LOCATION.requestToken());
        }
        if (configuration.isAppVersionFeatureEnabled()) {
            this.context.setAvailable(Feature.APP_VERSION.token());
        }
        if (configuration.isMotionInfoEnabled()) {
            this.context.setAvailable("motion-info");
        }
        if (configuration.isUserInfoEnabled()) {
            this.context.setAvailable(Feature.USER_INFO.token());
        }
        if (configuration.isUserAttributeFeatureEnabled()) {
            this.context.setAvailable(Feature.USER_ATTRIBUTE.token());
        }
        if (configuration.isInviteFeatureEnabled()) {
            this.context.setAvailable(Feature.INVITE.token());
        }
        if (configuration.isFingerprintAppEnabled()) {
            this.context.setAvailable("fingerprint-app", Permission.APP_ACTIVITY.requestToken());
        }
        if (configuration.isAppActivityInfoFeatureEnabled()) {
            this.context.setAvailable(Feature.APP_ACTIVITY_INFO.token(), Permission.APP_ACTIVITY.requestToken());
        }
        if (configuration.isInternalAppFeatureEnabled()) {
            this.context.setAvailable(Feature.INTERNAL_APP.token(), Permission.APP_ACTIVITY.requestToken());
        }
        if (configuration.isAppTrackEnabled()) {
            this.context.setAvailable("app-track", Permission.APP_ACTIVITY.requestToken());
        }
        // Each call sets exactly one of the doze permission request token and "doze-wake".
        if (configuration.isDozeWhitelistingEnabled()) {
            this.context.setAvailable(Permission.DOZE.requestToken());
        } else {
            this.context.setAvailable("doze-wake");
        }
        // Either headset option alone is enough to make "internal-headset" available.
        if (configuration.isInternalHeadsetEnabled() || configuration.isInternalHeadsetAndPlaybackEnabled()) {
            this.context.setAvailable("internal-headset");
        }
        if (configuration.isRewardsEnabled()) {
            this.context.setAvailable("rewards");
        }
        if (configuration.isMOTDEnabled()) {
            this.context.setAvailable("motd");
        }
        // Only a positive number of cleanup days enables "cleanup"; zero or a negative value
        // leaves it off.
        if (configuration.getCleanupDays() > 0) {
            this.context.setAvailable("cleanup");
        }
    }
}
