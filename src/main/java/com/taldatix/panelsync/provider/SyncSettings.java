package com.taldatix.panelsync.provider;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * The app's stored account, session and score values, one name for each value. The site URL and
 * the email are set through {@link AccountProvider}, the user-attribute values through
 * {@link UserAttributeProvider}.
 */
public interface SyncSettings extends AccountProvider, UserAttributeProvider {

    // Site
    String getSiteUrl();

    // Account
    String getEmail();

    /**
     * The new email while its change waits for validation.
     */
    String getPendingEmail();
    void setPendingEmail(String email);

    /**
     * The long-lived token that signs in again for a new session.
     */
    String getUserToken();
    void setUserToken(String token);

    /**
     * The session token, sent with every authenticated request.
     */
    String getAccessToken();
    void setAccessToken(String token);

    String getPublicToken();
    void setPublicToken(String token);

    String getUuid();
    void setUuid(String uuid);

    Date getActivationTime();
    void setActivationTime(Date date);

    /**
     * The pin of an account from before tokens, traded for a token once.
     */
    @Deprecated
    String getLegacyToken();

    @Deprecated
    void setLegacyToken(String token);

    /**
     * A Boolean allows a third, unset state besides true and false.
     */
    Boolean getUserInfoComplete();
    void setUserInfoComplete(Boolean complete);

    /**
     * Whether the user-attribute feature is on; null while undecided.
     */
    void setTrackingEnabled(Boolean trackingEnabled);

    /**
     * Boxed, so an unknown completion reads as null.
     */
    Float getUserAttributeCompletion();

    // Score
    /**
     * Points earned and not yet written to the server.
     */
    float getPendingScore();
    void setPendingScore(float score);

    /**
     * The part of the pending points already sent in a write not yet confirmed.
     */
    float getWrittenScore();
    void setWrittenScore(float score);

    /**
     * The start of the period the pending points belong to.
     */
    Date getScoreTimestamp();
    void setScoreTimestamp(Date date);

    int getScore();
    void setScore(int score);

    float getRank();
    void setRank(float rank);

    // Messages of the day already dismissed
    Set<String> getMotdKeys();
    void addMotdKey(String key);
    void removeMotdKey(String key);

    /**
     * The end of the last suspension, 0 for indefinitely; null once no longer suspended.
     */
    void setSuspendedUntil(Long until);

    // Configuration
    /**
     * The licence's runtime settings, kept as part of the configuration.
     */
    void setCustomProperties(Map<String, String> properties);

    /**
     * The server's site and group settings, kept as part of the configuration. Null drops them.
     */
    void setHeaders(Map<String, String> headers);
}
