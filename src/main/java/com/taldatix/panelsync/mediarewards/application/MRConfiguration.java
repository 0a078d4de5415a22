package com.taldatix.panelsync.mediarewards.application;

import com.taldatix.panelsync.Configuration;

import java.util.Map;

/**
 * The runtime configuration as the screens read it: the common settings plus the white label and
 * the app's own switches.
 */
public class MRConfiguration extends Configuration {

    public MRConfiguration(Map<String, String> configuration) {
        super(configuration);
    }

    public static MRConfiguration of(Map<String, String> configuration) {
        return new MRConfiguration(configuration);
    }

    public WhiteLabel getWhiteLabel() {
        return WhiteLabel.of(getConfiguration());
    }

    /**
     * Whether a change of the device language restarts the app in the new language. Off unless
     * the configuration says "true".
     */
    public boolean isLocaleChangedSupported() {
        return Boolean.parseBoolean(getConfiguration().get("locale_changed_supported"));
    }
}
