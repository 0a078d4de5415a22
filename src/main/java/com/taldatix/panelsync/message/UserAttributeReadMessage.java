/*
 * Requests the user's attributes. The message carries no data, and the result comes back through
 * Delegate as a list of UserAttribute or as a failure message.
 */
package com.taldatix.panelsync.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taldatix.panelsync.UserAttribute;

import java.util.List;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class UserAttributeReadMessage
        implements AppKitMessage<UserAttributeReadMessage.Delegate> {

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    @Override
    public String toString() {
        // With no fields, the output is always "UserAttributeRead()".
        return String.format("%s()", name());
    }

    public static Type TYPE = new Type();

    @Override public @NonNull String name() { return "UserAttributeRead"; }
    @Override public @Nullable Delegate cast(@NonNull AppKitMessageDelegate callback) {
        return callback instanceof UserAttributeReadMessage.Delegate ? (UserAttributeReadMessage.Delegate) callback : null;
    }

    /**
     * Matches by exact class, and as narrows a generic message, returning null for any other
     * message type.
     */
    public final static class Type implements Condition, Cast<UserAttributeReadMessage> {

        @Override public boolean is(@NonNull AppKitMessage<?> message) {
            Class c = message.getClass(); return UserAttributeReadMessage.class == c;
        }

        @Override public @Nullable UserAttributeReadMessage as(
                @NonNull AppKitMessage<?> message) {
            return is(message) ? (UserAttributeReadMessage) message : null;
        }
    }

    /**
     * failure carries only a message string, unlike the write delegate, which also returns the
     * attributes involved.
     */
    public interface Delegate extends AppKitMessageDelegate {

        void read(List<UserAttribute> userAttributes);
        void failure(String message);
    }
}
