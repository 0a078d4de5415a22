package com.taldatix.panelsync;

/**
 * Each permission has a key, a token and a request token.
 */
public enum Permission {
    LOCATION("location", "location-permission", "location-permission-request"),
    RECORD("record", "record-permission", "record-permission-request"),
    APP_ACTIVITY("app_activity", "app-activity-permission", "app-activity-permission-request"),
    DOZE("doze", "doze-permission", "doze-permission-request");

    private final String key;
    private final String token;
    private final String requestToken;

    Permission(String key, String token, String requestToken) {
        this.key = key;
        this.token = token;
        this.requestToken = requestToken;
    }

    /**
     * Matches by key. An unknown or null key returns null.
     */
    public static Permission of(String key) {
        for (Permission permission : Permission.values()) {
            if (permission.key().equals(key)) {
                return permission;
            }
        }

        return null;
    }

    public String key() {
        return key;
    }

    public String requestToken() {
        return requestToken;
    }
    public String token() {
        return token;
    }
}
