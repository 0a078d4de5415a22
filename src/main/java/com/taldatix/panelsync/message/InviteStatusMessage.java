/*
 * Queries invite status as an AppKit synchronous message, answered through a Delegate with either
 * an InviteStatus or a failure text. Its only state is the synchronousDelegate flag, false by
 * default, exposed through the synchronous-message contract. The nested Type, shared as TYPE,
 * matches by exact class and narrows either the message or its callback.
 */
package com.taldatix.panelsync.message;

import com.taldatix.panelsync.InviteStatus;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitSynchronousMessage;

public class InviteStatusMessage implements AppKitSynchronousMessage<InviteStatusMessage.Delegate>
{
    public interface Delegate extends AppKitMessageDelegate
    {
        void inviteStatus(InviteStatus status);
        void failure(String message);
    }

    /**
     * Set once at construction and returned unchanged by synchronousDelegate().
     */
    private final boolean synchronousDelegate;

    public InviteStatusMessage()
    {
        this(false);
    }

    public InviteStatusMessage(final boolean synchronousDelegate)
    {
        this.synchronousDelegate = synchronousDelegate;
    }

    @Override
    public final boolean synchronousDelegate()
    {
        return synchronousDelegate;
    }

    @Override
    public String name()
    {
        return "InviteStatus";
    }

    @Override
    public String toString()
    {
        return String.format("%s()", name());
    }

    public static final class Type implements Condition, Cast<InviteStatusMessage>
    {
        @Override
        public final boolean is(final AppKitMessage<?> message)
        {
            // The class is not final, but this test compares exact classes, so a subclass instance
            // fails it and as() returns null for it.
            return InviteStatusMessage.class == message.getClass();
        }

        @Override
        public final InviteStatusMessage as(final AppKitMessage<?> message)
        {
            return is(message) ? (InviteStatusMessage)message : null;
        }

        public Delegate cast(AppKitMessage<?> message, AppKitMessageDelegate callback)
        {
            // Casts the callback without checking it, so a callback that is not a Delegate throws
            // ClassCastException.
            return is(message) ? (Delegate)callback : null;
        }
    }

    @Override public final Class<Delegate> getDelegateClass()
    {
        return Delegate.class;
    }

    @Override public final Delegate cast(final AppKitMessageDelegate callback)
    {
        // Unlike the Type helper, this returns null for a callback that is not a Delegate.
        return callback instanceof Delegate ? (Delegate)callback : null;
    }

    public static Type TYPE = new Type();
}
