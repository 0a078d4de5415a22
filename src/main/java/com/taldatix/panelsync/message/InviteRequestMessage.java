/*
 * Asks for invitations to be sent to a list of email addresses, answered through a Delegate that
 * reports either inviteRequested or a failure message. The single-address constructor wraps its
 * argument in a singleton list and delegates to the list constructor. The nested Type, shared as
 * TYPE, matches by exact class and can also narrow a callback once the message is known to match.
 */
package com.taldatix.panelsync.message;

import java.util.Collections;
import java.util.List;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class InviteRequestMessage implements AppKitMessage<InviteRequestMessage.Delegate>
{
    public interface Delegate extends AppKitMessageDelegate
    {
        void inviteRequested();
        void failure(String message);
    }

    private final List<String> emails;

    public InviteRequestMessage(final String email)
    {
        this(Collections.singletonList(email));
    }

    public InviteRequestMessage(final List<String> emails)
    {
        // The list is stored by reference without a copy or null check, so getEmails returns
        // exactly what was passed.
        this.emails = emails;
    }

    public final List<String> getEmails()
    {
        return emails;
    }

    @Override
    public String name()
    {
        return "InviteRequest";
    }

    @Override
    public String toString()
    {
        // The addresses are left out of the string form.
        return String.format("%s()", name());
    }

    public static final class Type implements Condition, Cast<InviteRequestMessage>
    {
        @Override
        public final boolean is(final AppKitMessage<?> message)
        {
            return InviteRequestMessage.class == message.getClass();
        }

        @Override
        public final InviteRequestMessage as(final AppKitMessage<?> message)
        {
            return is(message) ? (InviteRequestMessage)message : null;
        }

        public Delegate cast(AppKitMessage<?> message, AppKitMessageDelegate callback)
        {
            // Only the message is checked here; a callback that is not a Delegate raises
            // ClassCastException, whereas the instance cast method returns null for it.
            return is(message) ? (Delegate)callback : null;
        }
    }

    @Override public final Class<Delegate> getDelegateClass()
    {
        return Delegate.class;
    }

    @Override public final Delegate cast(final AppKitMessageDelegate callback)
    {
        return callback instanceof Delegate ? (Delegate)callback : null;
    }

    public static Type TYPE = new Type();
}
