/*
 * Represents a match action as a field-less AppKit message handled through the no-op delegate. The
 * shared TYPE tests for this exact class and narrows a generic message, returning null when it is
 * some other message. cast passes the callback back only when it is a NoOp.
 */
package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class MatchMessage implements AppKitMessage<AppKitMessageDelegate.NoOp>
{
    public MatchMessage() {}

    @Override
    public String name()
    {
        return "Match";
    }

    @Override
    public String toString()
    {
        // Nothing but the name is printed, so the result is always Match().
        return String.format("%s()", name());
    }

    public static final class Type implements Condition, Cast<MatchMessage>
    {
        @Override
        public final boolean is(final AppKitMessage message)
        {
            // A null message throws NullPointerException from getClass.
            return MatchMessage.class == message.getClass();
        }

        @Override
        public final MatchMessage as(final AppKitMessage message)
        {
            return is(message) ? (MatchMessage)message : null;
        }
    }

    @Override public final Class<AppKitMessageDelegate.NoOp> getDelegateClass()
    {
        return AppKitMessageDelegate.NoOp.class;
    }

    @Override public final AppKitMessageDelegate.NoOp cast(final AppKitMessageDelegate callback)
    {
        // Returns null rather than throwing when the callback is not a NoOp.
        return callback instanceof AppKitMessageDelegate.NoOp ? (AppKitMessageDelegate.NoOp)callback : null;
    }

    public static Type TYPE = new Type();
}
