/*
 * Describes a token request in one of three modes, picked by the constructor used. A user request
 * has a secret and an optional email. An acquisition request has a token and optional reference,
 * tracking, data and parameter strings. A sign-up request has an email, a country code and an
 * optional trusted identifier. Fields a constructor does not fill stay null, and the three
 * is...TokenRequest checks read the mode back from those nulls. Type and the cast methods narrow
 * generic messages and callbacks to this class and its Delegate.
 */
package com.taldatix.panelsync.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class TokenRequestMessage
        implements AppKitMessage<TokenRequestMessage.Delegate> {

    private final String secret;
    private final String email;
    private final String token;
    private final String reference;
    private final String trackingId;
    private final String data;
    private final String parameters;
    private final String countryCode;
    private final String trustedIdentifier;

    public TokenRequestMessage(@NonNull String secret) {
        this.secret = secret;
        this.email = null;
        this.token = null;
        this.reference = null;
        this.trackingId = null;
        this.data = null;
        this.parameters = null;
        this.countryCode = null;
        this.trustedIdentifier = null;
    }

    public TokenRequestMessage(@NonNull String secret, @Nullable String email) {
        this.secret = secret;
        this.email = email;
        this.token = null;
        this.reference = null;
        this.trackingId = null;
        this.data = null;
        this.parameters = null;
        this.countryCode = null;
        this.trustedIdentifier = null;
    }

    /**
     * secret, countryCode and trustedIdentifier are forced to null, so only
     * isAcquisitionTokenRequest holds when token is non-null.
     */
    public TokenRequestMessage(@NonNull String token, @Nullable String email, @Nullable String reference, @Nullable String trackingId, @Nullable String data, @Nullable String parameters) {
        secret = null;
        this.email = email;
        this.token = token;
        this.reference = reference;
        this.trackingId = trackingId;
        this.data = data;
        this.parameters = parameters;
        countryCode = null;
        trustedIdentifier = null;
    }

    /**
     * The signUp flag only separates this signature from the (secret, email) constructor, which
     * also takes two strings. Passing false throws IllegalArgumentException before any field is
     * set.
     */
    public TokenRequestMessage(@NonNull String email, @NonNull String countryCode, boolean signUp) {
        if (!signUp) throw new IllegalArgumentException("signUp is false");
        secret = null;
        this.email = email;
        token = null;
        reference = null;
        trackingId = null;
        data = null;
        parameters = null;
        this.countryCode = countryCode;
        trustedIdentifier = null;
    }

    /**
     * Either countryCode or trustedIdentifier being non-null is enough for isSignUpTokenRequest.
     */
    public TokenRequestMessage(@NonNull String email, @NonNull String countryCode, @NonNull String trustedIdentifier, boolean signUp) {
        if (!signUp) throw new IllegalArgumentException("signUp is false");
        secret = null;
        this.email = email;
        token = null;
        reference = null;
        trackingId = null;
        data = null;
        parameters = null;
        this.countryCode = countryCode;
        this.trustedIdentifier = trustedIdentifier;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getData() {
        return data;
    }

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    public String getEmail() {
        return email;
    }

    public String getParameters() {
        return parameters;
    }

    public @Nullable String getSecret() {
        return secret;
    }

    public String getReference() {
        return reference;
    }

    public String getToken() {
        return token;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public String getTrustedIdentifier() {
        return trustedIdentifier;
    }

    /**
     * The modes are independent null tests, not a stored value. Given the non-null arguments each
     * constructor expects, exactly one check is true. For example, new TokenRequestMessage(email,
     * country, true) leaves token and secret null, so only isSignUpTokenRequest holds.
     */
    public boolean isAcquisitionTokenRequest() {
        return token != null;
    }

    public boolean isSignUpTokenRequest() {
        return countryCode != null || trustedIdentifier != null;
    }

    public boolean isUserTokenRequest() {
        return secret != null;
    }

    @Override
    public String toString() {
        // Prints just the name, "TokenRequest()", with no field values.
        return String.format("%s()", name());
    }

    public static Type TYPE = new Type();

    @Override public @NonNull String name() { return "TokenRequest"; }
    /**
     * Returns null rather than throwing when the callback does not implement this class's
     * Delegate.
     */
    @Override public @Nullable Delegate cast(@NonNull AppKitMessageDelegate callback) {
        return callback instanceof TokenRequestMessage.Delegate ? (TokenRequestMessage.Delegate) callback : null;
    }

    public final static class Type implements
            Condition,
            Cast<TokenRequestMessage> {

        /**
         * Only the message is checked and the callback is cast as given, so when the message
         * matches the callback must implement Delegate.
         */
        public @Nullable Delegate cast(
                @NonNull AppKitMessage<?> message, @NonNull AppKitMessageDelegate callback) {
            return is(message) ? (Delegate) callback : null;
        }

        /**
         * Compares exact runtime classes, so only instances of this final class match.
         */
        @Override public boolean is(@NonNull AppKitMessage<?> message) {
            Class c = message.getClass(); return TokenRequestMessage.class == c;
        }

        @Override public @Nullable TokenRequestMessage as(@NonNull AppKitMessage<?> message) {
            return is(message) ? (TokenRequestMessage) message : null;
        }
    }

    /**
     * tokenRequested carries codeSent, whether the server sent a code; failure carries server,
     * whether a server refused the request rather than none being reached.
     */
    public interface Delegate extends AppKitMessageDelegate {

        void token(String token);
        void tokenRequested(boolean codeSent);
        void failure(boolean server, String message);
    }
}
