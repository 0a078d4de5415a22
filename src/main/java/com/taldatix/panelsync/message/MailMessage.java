/*
 * Marks a mail action as an AppKit message with no fields, answered through the no-op delegate.
 * The shared TYPE recognises it by exact class, and as narrows a generic message or yields null.
 * cast returns the callback only when it is a NoOp.
 */
package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class MailMessage implements AppKitMessage<AppKitMessageDelegate.NoOp>
{
    public MailMessage() {}

    @Override
    public String name()
    {
        return "Mail";
    }

    @Override
    public String toString()
    {
        // With no fields the string form is always Mail().
        return String.format("%s()", name());
    }

    public static final class Type implements Condition, Cast<MailMessage>
    {
        @Override
        public final boolean is(final AppKitMessage message)
        {
            // A null message throws NullPointerException from getClass.
            return MailMessage.class == message.getClass();
        }

        @Override
        public final MailMessage as(final AppKitMessage message)
        {
            return is(message) ? (MailMessage)message : null;
        }
    }

    @Override public final Class<AppKitMessageDelegate.NoOp> getDelegateClass()
    {
        return AppKitMessageDelegate.NoOp.class;
    }

    @Override public final AppKitMessageDelegate.NoOp cast(final AppKitMessageDelegate callback)
    {
        // A callback that is not a NoOp gives null.
        return callback instanceof AppKitMessageDelegate.NoOp ? (AppKitMessageDelegate.NoOp)callback : null;
    }

    public static Type TYPE = new Type();
}
