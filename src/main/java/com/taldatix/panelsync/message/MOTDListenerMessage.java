/*
 * Subscribes to message-of-the-day updates. The nested Delegate receives the text, a color string,
 * whether the message can be dismissed, a deeplink and a Runnable for acting on that link. A
 * transient flag, false unless given, is the only state. The shared TYPE matches instances by
 * exact class and narrows them, and cast hands back the callback only when it implements Delegate.
 */
package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class MOTDListenerMessage implements AppKitMessage<MOTDListenerMessage.Delegate>
{
    public interface Delegate extends AppKitMessageDelegate
    {
        void messageOfTheDay(String message, String color, boolean dismissable, String deeplink, Runnable deeplinkInvoker);
    }

    /**
     * Fixed at construction; toString does not include it.
     */
    private final boolean transientFlag;

    public MOTDListenerMessage()
    {
        this(false);
    }

    public MOTDListenerMessage(final boolean transientFlag)
    {
        this.transientFlag = transientFlag;
    }

    public final boolean isTransient()
    {
        return transientFlag;
    }

    @Override
    public String name()
    {
        return "MOTDListener";
    }

    @Override
    public String toString()
    {
        return String.format("%s()", name());
    }

    public static final class Type implements Condition, Cast<MOTDListenerMessage>
    {
        @Override
        public final boolean is(final AppKitMessage message)
        {
            // A null message throws NullPointerException from getClass.
            return MOTDListenerMessage.class == message.getClass();
        }

        @Override
        public final MOTDListenerMessage as(final AppKitMessage message)
        {
            return is(message) ? (MOTDListenerMessage)message : null;
        }
    }

    @Override public final Class<Delegate> getDelegateClass()
    {
        return Delegate.class;
    }

    @Override public final Delegate cast(final AppKitMessageDelegate callback)
    {
        // Any callback without the Delegate interface comes back as null.
        return callback instanceof Delegate ? (Delegate)callback : null;
    }

    public static Type TYPE = new Type();
}
