package com.taldatix.panelsync;

import java.util.Date;

/**
 * A set of user account statuses.
 */
public final class Status {

    private final boolean activeStateConfirmed;
    private final Date activationTime;
    private final String email;
    private final String pendingEmail;
    private final String pin;
    private final String publicToken;
    private final float userAttributeCompletionRate;
    private final boolean userInfoComplete;

    /**
     * Constructs an instance.
     *
     * @param pin The pin.
     * @param publicToken The public token.
     * @param email The email.
     * @param pendingEmail Pending confirmation email, if any.
     * @param activationTime The activation time.
     * @param userInfoComplete true if all info is complete, false otherwise.
     * @param userAttributeCompletionRate The completion rate of user specifiable attributes.
     * @param activeStateConfirmed true if this account's active state has been confirmed, false
     *                             otherwise.
     */
    public Status(final String pin,
                  final String publicToken,
                  final String email,
                  final String pendingEmail,
                  final Date activationTime,
                  final boolean userInfoComplete,
                  final float userAttributeCompletionRate,
                  final boolean activeStateConfirmed) {
        // All values are stored as given, without checks. Any string may be null, and the
        // completion rate has no range enforced here.
        this.pin = pin;
        this.publicToken = publicToken;
        this.email = email;
        this.pendingEmail = pendingEmail;
        // The Date is kept as passed, so a caller changing it afterwards changes what
        // getActivationTime returns.
        this.activationTime = activationTime;
        this.userInfoComplete = userInfoComplete;
        this.userAttributeCompletionRate = userAttributeCompletionRate;
        this.activeStateConfirmed = activeStateConfirmed;
    }

    /**
     * Returns the activation time.
     *
     * @return The activation time.
     */
    public Date getActivationTime() {
        return activationTime;
    }

    /**
     * Returns the email.
     *
     * @return The email, or null.
     */
    public String getEmail() {
        // This is null only when the instance was built with null, and the same holds for the
        // pending email.
        return email;
    }


    /**
     * Returns the pending confirmation email, if any.
     *
     * @return The pending confirmation email, or null.
     */
    public String getPendingEmail() {
        return pendingEmail;
    }

    /**
     * Returns the pin.
     *
     * @return The pin.
     */
    public String getPin() {
        return pin;
    }

    /**
     * Returns the public token.
     *
     * @return The public token.
     */
    public String getPublicToken() {
        return publicToken;
    }

    /**
     * Returns the completion rate of user specifiable attributes.
     *
     * @return The completion rate of user specifiable attributes.
     */
    public float getUserAttributeCompletionRate() {
        return userAttributeCompletionRate;
    }

    /**
     * Returns whether this account's active state has been confirmed.
     *
     * @return true if this account's active state has been confirmed, false otherwise.
     */
    public boolean isActiveStateConfirmed() {
        return activeStateConfirmed;
    }

    /**
     * Returns whether all info is complete.
     *
     * @return true if all info is complete, false otherwise.
     */
    public boolean isUserInfoComplete() {
        return userInfoComplete;
    }
}
