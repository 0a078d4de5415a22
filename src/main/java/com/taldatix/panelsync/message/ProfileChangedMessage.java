/*
 * Defines a ProfileChanged signal that carries no data and answers through the NoOp delegate type.
 * Its nested Type, exposed as the static TYPE, recognizes a message by exact runtime class and
 * downcasts it. On a mismatch it returns null rather than throwing.
 */
package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitMessageDelegate.NoOp;

public final class ProfileChangedMessage implements AppKitMessage<NoOp> {

    public static Type TYPE = new Type();

    @Override
    public String name() {
        return "ProfileChanged";
    }

    @Override
    public Class<NoOp> getDelegateClass() {
        return NoOp.class;
    }

    /**
     * Gives back the delegate when it is a NoOp, and null otherwise, including for a null
     * delegate.
     */
    @Override
    public NoOp cast(final AppKitMessageDelegate delegate) {
        AppKitMessageDelegate.NoOp result;
        if (delegate instanceof AppKitMessageDelegate.NoOp) {
            result = (AppKitMessageDelegate.NoOp) delegate;
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s()", name());
    }

    public static final class Type
            implements AppKitMessage.Condition,
            AppKitMessage.Cast<ProfileChangedMessage> {

        @Override
        public boolean is(AppKitMessage<?> message) {
            Class<?> c = message.getClass();
            return ProfileChangedMessage.class == c;
        }

        @Override
        public ProfileChangedMessage as(AppKitMessage<?> message) {
            ProfileChangedMessage result;
            if (is(message)) {
                result = (ProfileChangedMessage) message;
            } else {
                result = null;
            }
            return result;
        }

    }

}
