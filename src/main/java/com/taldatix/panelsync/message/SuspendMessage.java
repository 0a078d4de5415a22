package com.taldatix.panelsync.message;

import java.util.Date;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

/**
 * AppKitMessage to suspend capturing
 */
public final class SuspendMessage implements AppKitMessage< AppKitMessageDelegate.NoOp > {

    /**
     * Shared discriminator for recognising and casting this message.
     */
    public static Type TYPE = new Type();
    private final boolean interactive;
    /**
     * Holds the epoch milliseconds at which capture resumes. A value of 0 means there is no
     * automatic resume.
     */
    private final long until;

    /**
     * Defaults to until 0, meaning indefinite, and non-interactive.
     */
    public SuspendMessage( ) {
        this( 0L );
    }

    public SuspendMessage( boolean interactive ) {
        this( 0L, interactive );
    }

    /**
     * An int literal such as 0 widens to long and selects this overload, not the boolean one.
     */
    public SuspendMessage( long until ) {
        this( until, false );
    }

    public SuspendMessage( long until, boolean interactive ) {
        this.until = until;
        this.interactive = interactive;
    }

    /**
     * Get the delegate class in which this message responds
     * @return  Delegate class
     */
    @Override
    public Class< AppKitMessageDelegate.NoOp > getDelegateClass() {
        return AppKitMessageDelegate.NoOp.class;
    }

    /**
     * Cast the delegate class
     *
     * @param callback The callback class
     *
     * @return Callback cast to the delegate class
     */
    @Override
    public AppKitMessageDelegate.NoOp cast( AppKitMessageDelegate callback ) {
        // Returns null for a delegate of another type and for a null callback.
        return callback instanceof AppKitMessageDelegate.NoOp ? (AppKitMessageDelegate.NoOp) callback : null;
    }

    /**
     * Test if interaction with a user is allowed
     * @return True when interactivity is allowed
     */
    public boolean isInteractive() {
        return interactive;
    }

    /**
     * Message name
     * @return Message name
     */
    @Override
    public String name() {
        return "Suspend";
    }

    /**
     * Get a string representation of current message
     *
     * @return A string representation of this object
     */
    @Override
    public String toString( ) {
        return String.format( "%s(until=%s, interactive=%b)",
                              name(),
                              until() == 0  ? "Indefinitely" : new Date( until() ),
                              isInteractive() );
    }

    /**
     * Timestamp when the capture should resume
     *
     * @return Timestamp or 0 when it should not resume automatically
     */
    public long until() {
        return until;
    }

    /**
     * AppKitMessage discriminator
     */
    public final static class Type implements AppKitMessage.Condition, AppKitMessage.Cast< SuspendMessage > {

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
            return SuspendMessage.class == messageClass;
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
        public SuspendMessage as( AppKitMessage message ) {
            // Returns null when the message is of another class.
            if ( is( message ) ) return (SuspendMessage) message;
            else return null;
        }
    }
}
