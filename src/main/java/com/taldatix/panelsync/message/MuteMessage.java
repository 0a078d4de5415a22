/*
 * Signals a mute action through a field-less AppKit message answered by the no-op delegate. TYPE,
 * shared by all callers, detects this exact class and narrows a generic message or returns null.
 * cast likewise returns the callback only when it is a NoOp.
 */
package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class MuteMessage implements AppKitMessage<AppKitMessageDelegate.NoOp>
{
    public MuteMessage() {}

    @Override
    public String name()
    {
        return "Mute";
    }

    @Override
    public String toString()
    {
        // Having no fields, it always prints Mute().
        return String.format("%s()", name());
    }

    public static final class Type implements Condition, Cast<MuteMessage>
    {
        @Override
        public final boolean is(final AppKitMessage message)
        {
            // A null message throws NullPointerException from getClass.
            return MuteMessage.class == message.getClass();
        }

        @Override
        public final MuteMessage as(final AppKitMessage message)
        {
            return is(message) ? (MuteMessage)message : null;
        }
    }

    @Override public final Class<AppKitMessageDelegate.NoOp> getDelegateClass()
    {
        return AppKitMessageDelegate.NoOp.class;
    }

    @Override public final AppKitMessageDelegate.NoOp cast(final AppKitMessageDelegate callback)
    {
        // A callback of any other kind gives null instead of a ClassCastException.
        return callback instanceof AppKitMessageDelegate.NoOp ? (AppKitMessageDelegate.NoOp)callback : null;
    }

    public static Type TYPE = new Type();
}
