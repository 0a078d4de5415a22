package com.taldatix.panelsync.message;

import com.taldatix.panelsync.TimelineEvent;

import java.util.List;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

/**
 * AppKitMessage for retrieving timeline events from the native layer
 */
public final class TimelineMessage implements AppKitMessage< TimelineMessage.Delegate > {

    /**
     * Shared discriminator for recognising and casting this message.
     */
    public static Type TYPE = new Type();
    /**
     * Set only by the constructor. There is no setter.
     */
    private boolean interactive;

    /**
     * Defaults to non-interactive.
     */
    public TimelineMessage( ) {
        this( false );
    }

    public TimelineMessage( boolean interactive ) {
        this.interactive = interactive;
    }

    /**
     * Get the delegate class in which this message responds
     * @return  Delegate class
     */
    @Override
    public Class< TimelineMessage.Delegate > getDelegateClass() {
        return TimelineMessage.Delegate.class;
    }

    /**
     * Cast the delegate class
     *
     * @param callback The callback class
     *
     * @return Callback cast to the delegate class
     */
    @Override
    public TimelineMessage.Delegate cast( AppKitMessageDelegate callback ) {
        // Returns null for a delegate of another type and for a null callback.
        return callback instanceof TimelineMessage.Delegate ? (TimelineMessage.Delegate) callback : null;
    }

    /**
     * Test if interaction with a user is allowed
     * @return True when interactivity is allowed
     */
    public boolean isInteractive() {
        return interactive;
    }

    /**
     * Get a string representation of current message
     *
     * @return A string representation of this object
     */
    @Override
    public String toString( ) {
        // Unlike ResumeMessage, the interactive flag is not printed here.
        return String.format( "%s()", name() );
    }

    /**
     * AppKitMessage discriminator
     */
    public final static class Type implements AppKitMessage.Condition, AppKitMessage.Cast< TimelineMessage > {

        /**
         * Test whether message is of the given type
         *
         * @param message The message
         *
         * @return True if given message is an instance of the callback class
         */
        @Override
        public boolean is( AppKitMessage message ) {
            Class messageClass = message.getClass();

            // The classes must match exactly. A null message throws NullPointerException here.
            return TimelineMessage.class == messageClass;
        }

        /**
         * Cast given message to the message class
         *
         * @param message The message
         *
         * @return The message casted to the message class
         */
        @Override
        @SuppressWarnings( "unchecked" )
        public TimelineMessage as( AppKitMessage message ) {
            // Returns null when the message is of another class.
            if ( is( message ) ) return (TimelineMessage) message;
            else return null;
        }
    }

    /**
     * Message name
     * @return Message name
     */
    @Override
    public String name() {
        // Also supplies the text printed by toString.
        return "Timeline";
    }

    /**
     * Delegate for completion or failure of the message
     */
    public interface Delegate extends AppKitMessageDelegate {

        /**
         * Callback when the requested timeline has been delivered
         * @param timelineEvent Timeline events that have been read
         */
        void read( List< TimelineEvent > timelineEvent );

        /**
         * Callback when reading the requested timeline has failed
         * @param reason The reason why reading timeline failed
         */
        void failure( String reason );
    }
}
