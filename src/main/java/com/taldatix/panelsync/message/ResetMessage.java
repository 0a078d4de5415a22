/*
 * Defines a Reset signal with no fields, whose delegate type is NoOp. Its nested Type, exposed as
 * the static TYPE, matches messages by exact class and downcasts them. It returns null rather than
 * throwing on a mismatch.
 */
package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitMessageDelegate.NoOp;

public final class ResetMessage implements AppKitMessage<NoOp> {

    public static Type TYPE = new Type();

    @Override
    public String name() {
        return "Reset";
    }

    @Override
    public Class<NoOp> getDelegateClass() {
        return NoOp.class;
    }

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
            implements
                AppKitMessage.Condition, AppKitMessage.Cast<ResetMessage> {

        @Override
        public boolean is(AppKitMessage<?> message) {
            Class<?> c = message.getClass();
            return ResetMessage.class == c;
        }

        @Override
        public ResetMessage as(AppKitMessage<?> message) {
            ResetMessage result;
            if (is(message)) {
                result = (ResetMessage) message;
            } else {
                result = null;
            }
            return result;
        }

    }

}
