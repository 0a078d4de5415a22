/*
 * Subscribes to monitoring events as a stateless AppKit message. Its Delegate declares nine
 * callbacks: start and finish signals for registration and monitoring, named results with string
 * maps for registration, progressive and live matches, a not-found signal for progressive
 * matching, and a failure detail. getDelegateClass and cast bind the message to that interface,
 * and TYPE matches by exact class.
 */
package com.taldatix.panelsync.message;

import java.util.Map;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class MonitorListenerMessage implements AppKitMessage<MonitorListenerMessage.Delegate>
{
    public interface Delegate extends AppKitMessageDelegate
    {
        void registrationStarted();
        void monitoringStarted();
        void registration(String name, Map<String, String> data);
        void progressiveMatch(String name, Map<String, String> data);
        void progressiveMatchNotFound();
        void liveMatch(String name, Map<String, String> data);
        void registrationFinished();
        void monitoringFinished();
        void failure(String detail);
    }

    public MonitorListenerMessage() {}

    @Override
    public String name()
    {
        return "MonitorListener";
    }

    @Override
    public String toString()
    {
        // The string form is the bare name, without the empty parentheses that MailMessage, for
        // example, appends.
        return String.format("%s", name());
    }

    public static final class Type implements Condition, Cast<MonitorListenerMessage>
    {
        @Override
        public final boolean is(final AppKitMessage message)
        {
            // A null message throws NullPointerException from getClass.
            return MonitorListenerMessage.class == message.getClass();
        }

        @Override
        public final MonitorListenerMessage as(final AppKitMessage message)
        {
            return is(message) ? (MonitorListenerMessage)message : null;
        }
    }

    @Override public final Class<Delegate> getDelegateClass()
    {
        return Delegate.class;
    }

    @Override public final Delegate cast(final AppKitMessageDelegate callback)
    {
        // Null is returned for a callback that does not implement Delegate.
        return callback instanceof Delegate ? (Delegate)callback : null;
    }

    public static Type TYPE = new Type();
}
