package com.taldatix.panelsync.message;

import com.taldatix.panelsync.Rewards;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

/**
 * AppKitMessage for setting up a listener to receive rewards.
 */
public final class RewardsListenerMessage implements AppKitMessage< RewardsListenerMessage.Delegate > {

    /**
     * Shared discriminator for recognising and casting this message.
     */
    public static Type TYPE = new Type();

    /**
     * Get the delegate class in which this message responds
     * @return  Delegate class
     */
    @Override
    public Class< RewardsListenerMessage.Delegate > getDelegateClass() {
        return RewardsListenerMessage.Delegate.class;
    }

    /**
     * Cast the delegate class
     *
     * @param callback The callback class
     *
     * @return Callback cast to the delegate class
     */
    @Override
    public RewardsListenerMessage.Delegate cast( AppKitMessageDelegate callback ) {
        // Returns null for a delegate of another type and for a null callback.
        return callback instanceof RewardsListenerMessage.Delegate ? (RewardsListenerMessage.Delegate) callback : null;
    }

    /**
     * Message name
     * @return Message name
     */
    @Override
    public String name() {
        // RewardsMessage returns the same name, so the name cannot tell the two apart. Type.is
        // compares classes instead.
        return "Rewards";
    }

    /**
     * Get a string representation of current message
     *
     * @return A string representation of this object
     */
    @Override
    public String toString( ) {
        return String.format( "%s()", name() );
    }

    /**
     * Delegate for completion or failure of the message
     */
    public interface Delegate extends AppKitMessageDelegate {

        /**
         * Callback when rewards is received from native layer
         * @param rewards Rewards data
         */
        void rewards( Rewards rewards );
    }

    /**
     * AppKitMessage discriminator
     */
    public final static class Type implements AppKitMessage.Condition, AppKitMessage.Cast< RewardsListenerMessage > {

        /**
         * Test whether message is of the given type
         *
         * @param message The message
         *
         * @return True if given message is an instance of the callback class
         */
        @Override
        public boolean is( AppKitMessage< ? > message ) {
            Class messageClass = message.getClass();

            // The classes must match exactly. A null message throws NullPointerException here.
            return RewardsListenerMessage.class == messageClass;
        }

        /**
         * Cast given AppKitMessage to the AppKitMessage class
         *
         * @param message  The message
         * @param callback The callback class
         *
         * @return Callback cast to the message class
         */
        public RewardsListenerMessage.Delegate cast( AppKitMessage< ? > message, AppKitMessageDelegate callback ) {
            // Only the message is tested. The callback is cast without an instanceof check, so the
            // caller must pass a Delegate or a ClassCastException follows.
            if ( is( message ) ) return (RewardsListenerMessage.Delegate) callback;
            else return null;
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
        public RewardsListenerMessage as( AppKitMessage< ? > message ) {
            // Returns null when the message is of another class.
            if( is( message ) ) return (RewardsListenerMessage) message;
            else return null;
        }
    }
}
