/*
 * Asks for a token to be sent again for the given email, and defines the Delegate callbacks for
 * the outcome. Its Type helper and cast methods follow the same pattern as the other messages:
 * exact class matching for the message and instanceof narrowing for the callback.
 */
package com.taldatix.panelsync.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class TokenResendRequestMessage implements
        AppKitMessage<TokenResendRequestMessage.Delegate> {
    private final String email;

    public TokenResendRequestMessage(@NonNull String email) {
        this.email = email;
    }

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    public String getEmail() { return email; }

    @Override
    public String toString() {
        // Output is "TokenResendRequest()", and the email is left out.
        return String.format("%s()", name());
    }

    public static TokenResendRequestMessage.Type TYPE = new TokenResendRequestMessage.Type();

    @Override
    public @NonNull String name() { return "TokenResendRequest"; }

    @Override public @Nullable Delegate cast(@NonNull AppKitMessageDelegate callback) {
        return callback instanceof TokenResendRequestMessage.Delegate ? (TokenResendRequestMessage.Delegate) callback : null;
    }

    public static final class Type implements
            Condition,
            Cast<TokenResendRequestMessage> {

        /**
         * Once the message matches, the callback is cast without its own check, so it must
         * implement Delegate.
         */
        public @Nullable Delegate cast(
                @NonNull AppKitMessage<?> message, @NonNull AppKitMessageDelegate callback) {
            return is(message) ? (Delegate) callback : null;
        }

        @Override public boolean is(@NonNull AppKitMessage<?> message) {
            Class c = message.getClass(); return TokenResendRequestMessage.class == c;
        }

        @Override public @Nullable TokenResendRequestMessage as(@NonNull AppKitMessage<?> message) {
            return is(message) ? (TokenResendRequestMessage) message : null;
        }
    }

    /**
     * Has the same tokenRequested and failure callbacks as TokenRequestMessage.Delegate but no
     * token callback.
     */
    public interface Delegate extends AppKitMessageDelegate {

        void tokenRequested(boolean codeSent);
        void failure(boolean server, String message);
    }
}
