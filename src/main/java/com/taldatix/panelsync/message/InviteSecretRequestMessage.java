/*
 * Requests an invite secret with a stateless AppKit message; the nested Delegate receives either
 * the secret string or a failure message. The Type helper shared as TYPE matches instances by
 * exact class and narrows them with as. Its two-argument cast converts the callback once the
 * message matches, while the instance cast checks the callback itself.
 */
package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class InviteSecretRequestMessage implements AppKitMessage<InviteSecretRequestMessage.Delegate>
{
    public interface Delegate extends AppKitMessageDelegate
    {
        void inviteSecret(String secret);
        void failure(String message);
    }

    public InviteSecretRequestMessage() {}

    @Override
    public String name()
    {
        return "InviteSecretRequest";
    }

    @Override
    public String toString()
    {
        return String.format("%s()", name());
    }

    public static final class Type implements Condition, Cast<InviteSecretRequestMessage>
    {
        @Override
        public final boolean is(final AppKitMessage<?> message)
        {
            return InviteSecretRequestMessage.class == message.getClass();
        }

        @Override
        public final InviteSecretRequestMessage as(final AppKitMessage<?> message)
        {
            return is(message) ? (InviteSecretRequestMessage)message : null;
        }

        public Delegate cast(AppKitMessage<?> message, AppKitMessageDelegate callback)
        {
            // A callback that does not implement Delegate throws ClassCastException here instead
            // of giving null.
            return is(message) ? (Delegate)callback : null;
        }
    }

    @Override public final Class<Delegate> getDelegateClass()
    {
        return Delegate.class;
    }

    @Override public final Delegate cast(final AppKitMessageDelegate callback)
    {
        // Returns null for a callback lacking the Delegate interface.
        return callback instanceof Delegate ? (Delegate)callback : null;
    }

    public static Type TYPE = new Type();
}
