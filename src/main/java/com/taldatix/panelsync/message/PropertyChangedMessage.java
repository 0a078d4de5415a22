/*
 * Defines a PropertyChanged signal with no fields and NoOp as its delegate type. Its nested Type,
 * shared as TYPE, recognizes messages by exact runtime class and downcasts them. It returns null
 * rather than throwing on a mismatch.
 */
package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitMessageDelegate.NoOp;

public final class PropertyChangedMessage implements AppKitMessage<NoOp> {

    public static Type TYPE = new Type();

    @Override
    public String name() {
        return "PropertyChanged";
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
        return String.format("%s", name());
    }

    public static final class Type
            implements
                AppKitMessage.Condition, AppKitMessage.Cast<PropertyChangedMessage> {

        @Override
        public boolean is(AppKitMessage<?> message) {
            Class<?> c = message.getClass();
            return PropertyChangedMessage.class == c;
        }

        @Override
        public PropertyChangedMessage as(AppKitMessage<?> message) {
            PropertyChangedMessage result;
            if (is(message)) {
                result = (PropertyChangedMessage) message;
            } else {
                result = null;
            }
            return result;
        }

    }

}
