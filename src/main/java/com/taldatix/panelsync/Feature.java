package com.taldatix.panelsync;

/**
 * Each feature has a key, which becomes its action key, and a separate hyphenated token.
 */
public enum Feature {
    MONITOR("monitor", "monitor-feature"),
    APP_ACTIVITY_INFO("app_activity_info", "app-activity-info-feature"),
    INTERNAL_APP("internal_app", "internal-app-feature"),
    GEOFENCE("geofence", "geofence-feature"),
    LOCATION_INFO("location_info", "location-info-feature"),
    PROTECTED_APP("protected_app", "protected-app-feature"),
    APP_VERSION("app_version", "app-version-feature"),
    USER_INFO("user_info", "user-info-feature"),
    USER_ATTRIBUTE("user_attribute", "user-attribute-feature"),
    INVITE("invite", "invite-feature");

    private final String key;
    private final String token;

    Feature(String key, String token) {
        this.key = key;
        this.token = token;
    }

    /**
     * This is the value FeatureAction.key returns.
     */
    public String key() {
        return key;
    }

    public String token() {
        return token;
    }
}
