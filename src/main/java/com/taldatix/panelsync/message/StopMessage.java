package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

/**
 * AppKitMessage to stop sound recording
 */
public final class StopMessage implements AppKitMessage< AppKitMessageDelegate.NoOp > {

    /**
     * Shared discriminator for recognising and casting this message.
     */
    public static Type TYPE = new Type();
    private final boolean interactive;
    private final boolean autoStart;

    /**
     * Defaults to non-interactive and no auto start.
     */
    public StopMessage( ) {
        this( false );
    }

    public StopMessage( boolean interactive ) {
        this( interactive, false );
    }

    /**
     * Both flags are final and fixed at construction.
     */
    public StopMessage( boolean interactive, boolean autoStart ) {
        this.interactive = interactive;
        this.autoStart = autoStart;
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
     * Returns whether a capture session should auto start, after being fully stopped.
     *
     * @return Auto start flag
     */
    public boolean isAutoStart() {
        return autoStart;
    }

    /**
     * Test if interaction with a user is allowed
     * @return True when interactivity is allowed
     */
    public boolean isInteractive( ) {
        return interactive;
    }

    /**
     * Message name
     * @return Message name
     */
    @Override
    public String name() {
        return "Stop";
    }

    /**
     * Get a string representation of current message
     *
     * @return A string representation of this object
     */
    @Override
    public String toString( ) {
        // Prints both flags, for example Stop(interactive=true, autoStart=false).
        return String.format( "%s(interactive=%b, autoStart=%b)",
                              name(),
                              isInteractive(),
                              isAutoStart() );
    }

    /**
     * AppKitMessage discriminator
     */
    public static final class Type implements AppKitMessage.Condition, AppKitMessage.Cast< StopMessage > {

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
            return StopMessage.class == messageClass;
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
        public StopMessage as( AppKitMessage message ) {
            // Returns null when the message is of another class.
            if ( is( message ) ) return (StopMessage) message;
            else return null;
        }
    }
}
