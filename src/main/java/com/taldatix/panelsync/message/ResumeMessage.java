package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

/**
 * AppKitMessage to resume capturing
 */
public final class ResumeMessage implements AppKitMessage< AppKitMessageDelegate.NoOp > {

    /**
     * Shared discriminator for recognising and casting this message. A single instance serves
     * every ResumeMessage.
     */
    public static Type TYPE = new Type();
    private final boolean interactive;

    /**
     * Defaults to non-interactive.
     */
    public ResumeMessage( ) {
        this( false );
    }

    public ResumeMessage( boolean interactive ) {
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
        // Returns null for a delegate of another type and for a null callback, because instanceof
        // is false for null.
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
        return "Resume";
    }

    /**
     * Get a string representation of current message
     *
     * @return A string representation of this object
     */
    @Override
    public String toString( ) {
        return String.format( "%s(interactive=%b)", name(), isInteractive() );
    }

    /**
     * AppKitMessage discriminator
     */
    public static final class Type implements AppKitMessage.Condition, AppKitMessage.Cast< ResumeMessage > {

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

            // The classes must match exactly, so a subclass would not count. A null message throws
            // NullPointerException here.
            return ResumeMessage.class == messageClass;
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
        public ResumeMessage as( AppKitMessage message ) {
            // Returns null rather than throwing when the message is of another class.
            if ( is( message ) ) return (ResumeMessage) message;
            else return null;
        }
    }
}
