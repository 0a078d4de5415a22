/*
 * Registers interest in geofence events as a stateless AppKit message. Replies arrive through the
 * nested Delegate as a list of geofences, check-ins with an automatic flag, and check-outs with an
 * int duration. getDelegateClass and cast tie the message to that interface, and the shared TYPE
 * recognises instances by exact class.
 */
package com.taldatix.panelsync.message;

import com.taldatix.panelsync.Geofence;

import java.util.List;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class GeofenceListenerMessage implements AppKitMessage<GeofenceListenerMessage.Delegate>
{
    public interface Delegate extends AppKitMessageDelegate
    {
        void geofences(List<Geofence> geofences);
        void checkIn(Geofence geofence, boolean automatic);
        void checkOut(Geofence geofence, int duration);
    }

    public GeofenceListenerMessage() {}

    @Override
    public String name()
    {
        return "GeofenceListener";
    }

    @Override
    public String toString()
    {
        return String.format("%s", name());
    }

    public static final class Type implements Condition, Cast<GeofenceListenerMessage>
    {
        @Override
        public final boolean is(final AppKitMessage message)
        {
            // A null message throws NullPointerException from getClass.
            return GeofenceListenerMessage.class == message.getClass();
        }

        @Override
        public final GeofenceListenerMessage as(final AppKitMessage message)
        {
            return is(message) ? (GeofenceListenerMessage)message : null;
        }
    }

    @Override public final Class<Delegate> getDelegateClass()
    {
        return Delegate.class;
    }

    @Override public final Delegate cast(final AppKitMessageDelegate callback)
    {
        // A callback that does not implement Delegate yields null, so the caller must check the
        // result before invoking it.
        return callback instanceof Delegate ? (Delegate)callback : null;
    }

    public static Type TYPE = new Type();
}
