/*
 * Subscribes to notification updates with a stateless AppKit message. Its Delegate supplies texts,
 * rewards multipliers, an idle-timeout flag and timeline events, each as a default method that
 * does nothing, so a listener overrides only what it needs. The shared TYPE matches instances by
 * exact class and narrows them, and cast returns the callback only when it implements Delegate.
 */
package com.taldatix.panelsync.message;

import com.taldatix.panelsync.RewardsMultiplier;
import com.taldatix.panelsync.Text;
import com.taldatix.panelsync.TimelineEvent;

import java.util.List;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public class NotificationListenerMessage implements AppKitMessage<NotificationListenerMessage.Delegate>
{
    public interface Delegate extends AppKitMessageDelegate
    {
        default void texts(List<Text> messages) {}
        default void multipliers(List<RewardsMultiplier> multipliers) {}
        default void idleTimeout(boolean timedOut) {}
        default void events(List<TimelineEvent> timelineEvents) {}
    }

    public NotificationListenerMessage() {}

    @Override
    public String name()
    {
        return "NotificationListener";
    }

    @Override
    public String toString()
    {
        return String.format("%s()", name());
    }

    public static final class Type implements Condition, Cast<NotificationListenerMessage>
    {
        @Override
        public final boolean is(final AppKitMessage message)
        {
            // The class is not final, yet this test compares exact classes, so a subclass instance
            // is not recognised and as() returns null for it.
            return NotificationListenerMessage.class == message.getClass();
        }

        @Override
        public final NotificationListenerMessage as(final AppKitMessage message)
        {
            return is(message) ? (NotificationListenerMessage)message : null;
        }
    }

    @Override public final Class<Delegate> getDelegateClass()
    {
        return Delegate.class;
    }

    @Override public final Delegate cast(final AppKitMessageDelegate callback)
    {
        // A callback that does not implement Delegate comes back as null, so callers must check
        // before calling its methods.
        return callback instanceof Delegate ? (Delegate)callback : null;
    }

    public static Type TYPE = new Type();
}
