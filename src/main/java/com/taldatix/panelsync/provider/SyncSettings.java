package com.taldatix.panelsync.provider;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.quanodor.appkit.provider.Provider;

public interface SyncSettings extends Provider {

    // Site
    String getSiteUrl();
    void setSiteUrl(String siteUrl);

    // Credentials
    String getUsername();
    void setUsername(String username);

    void setPassword(String password);

    void setPublicToken(String token);

    @Deprecated
    void setLegacyToken(String token);

    @Deprecated
    String getAccountName();

    // Enable/Disable
    void setEnabled(boolean enabled);
    boolean isActive();

    void setActive(boolean active);

    // Location

    public float getAccuracy();

    /**
     * A boxed Float lets radius be unset, unlike scale.
     */
    Float getRadius();
    void setRadius(Float radius);

    float getScale();
    void setScale(float scale);

    void setMinimumSpeed(float minimumSpeed);

    /**
     * A Boolean allows a third, unset state besides true and false.
     */
    void setTrackingEnabled(Boolean trackingEnabled);
    Boolean getTrackingEnabled();

    // Register
    void setEmail(String email);

    // Date range
    void setStartDate(Date startDate);

    Date getExpiryDate();

    void setExpiryDate(Date expiryDate);

    Date getRegistrationDate();

    // Misc
    Integer getBatteryLevel();

    /**
     * Boxed, so there may be no last message yet.
     */
    Long getLastMessageId();

    void setLastMessageId(Long messageId);

    String getCarrier();

    String getDeviceId();
    void setDeviceId(String deviceId);

    String getLocale();
    void setLocale(String locale);

    String getTimezone();
    void setTimezone(String timezone);

    Date getSyncTimestamp();

    String getUserAgent();

     // Custom properties
    void setCustomProperties(Map<String, String> properties);

    /**
     * Callers mostly test the negation. The annotation only silences that inspection.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    boolean isOptedIn();

    // Groups
    Set<String> getGroups();
    void addGroup(String group);

    void setLastSyncDate(Date date);

    Boolean getNotificationsEnabled();

    void setHeaders(Map<String, String> headers);

    /**
     * Boxed, so null stays distinct from zero seconds.
     */
    void setDwellSeconds(Integer dwellSeconds);
    void setThreshold(float threshold);
    float getThreshold();

    void uploadFile(String destination, String fileName, File file, boolean deleteOnCompletion);

    /**
     * Unlike uploadFile, this reports success as a boolean.
     */
    boolean tryUpload(String destination, String fileName, File file);

    int getRetryCount();

    void setRetryCount(int retryCount);
}
