/*
 * Carries a list of user attributes to be written and the Delegate callbacks for the result. The
 * list itself, not its UserAttribute elements, is copied on construction and again on every get.
 * Neither the caller's list nor a returned list can therefore change the one the message holds.
 */
package com.taldatix.panelsync.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.taldatix.panelsync.UserAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class UserAttributeWriteMessage
        implements AppKitMessage<UserAttributeWriteMessage.Delegate> {

    private final List<UserAttribute> userAttributes;

    /**
     * Arrays.asList yields a fixed-size list, but the delegated constructor copies it into an
     * ArrayList. The stored list is then an ordinary one-element list.
     */
    public UserAttributeWriteMessage(UserAttribute userAttribute) {
        this(Arrays.asList(userAttribute));
    }

    public UserAttributeWriteMessage(List<UserAttribute> userAttributes) {
        // A null list throws NullPointerException from the ArrayList copy constructor.
        this.userAttributes = new ArrayList<>(userAttributes);
    }

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    public List<UserAttribute> getUserAttributes() {
        return new ArrayList<UserAttribute>(userAttributes);
    }

    @Override
    public String toString() {
        // Attributes are left out, so the output is "UserAttributeWrite()" regardless of list
        // size.
        return String.format("%s()", name());
    }

    public static Type TYPE = new Type();

    @Override
    public @NonNull String name() { return "UserAttributeWrite"; }

    @Override public @Nullable Delegate cast(@NonNull AppKitMessageDelegate callback) {
        return callback instanceof UserAttributeWriteMessage.Delegate ? (UserAttributeWriteMessage.Delegate) callback : null;
    }

    public final static class Type implements
            Condition,
            Cast<UserAttributeWriteMessage> {

        @Override public boolean is(@NonNull AppKitMessage<?> message) {
            Class c = message.getClass(); return UserAttributeWriteMessage.class == c;
        }

        @Override public @Nullable UserAttributeWriteMessage as(
                @NonNull AppKitMessage<?> message) {
            return is(message) ? (UserAttributeWriteMessage) message : null;
        }
    }

    public interface Delegate extends AppKitMessageDelegate {

        void wrote(List<UserAttribute> userAttributes);
        void failure(List<UserAttribute> userAttributes, String message);
    }
}
