/*
 * Defines a parameterless notification that takes no reply, since its delegate type is the
 * library's NoOp delegate. Type recognises it by exact class and narrows it with as. The instance
 * cast returns the delegate only if it is a NoOp.
 */
package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class AppActivityChangedMessage implements AppKitMessage<AppKitMessageDelegate.NoOp> {
    
    public static Type TYPE = new Type();

    /**
     * public union type that works like java's instanceof for this message.
     */
    public static final class Type implements Condition, Cast<AppActivityChangedMessage> {
        @Override
        public boolean is(AppKitMessage<?> message) {
            final Class c = message.getClass();
            // The class is final, so this exact comparison agrees with instanceof for every
            // non-null message.
            return AppActivityChangedMessage.class == c;
        }

        @Override
        public AppActivityChangedMessage as(AppKitMessage<?> message) {
            if (is(message)) {
                return (AppActivityChangedMessage) message;
            }
            else {
                return null;
            }
        }

    }

    @Override
    public Class<AppKitMessageDelegate.NoOp> getDelegateClass() {
        return AppKitMessageDelegate.NoOp.class;
    }

    @Override
    public String toString() {
        // Renders as the name followed by empty parentheses, for example AppActivityChanged().
        return String.format("%s()", name());
    }

    @Override
    public AppKitMessageDelegate.NoOp cast(AppKitMessageDelegate delegate) {
        // Any delegate that is not a NoOp, null included, gives null.
        if (delegate instanceof AppKitMessageDelegate.NoOp) {
            return (AppKitMessageDelegate.NoOp) delegate;
        }
        else {
            return null;
        }
    }

    @Override
    public String name() {
        return "AppActivityChanged";
    }

}
