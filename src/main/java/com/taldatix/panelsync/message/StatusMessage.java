package com.taldatix.panelsync.message;

import com.taldatix.panelsync.Status;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitSynchronousMessage;

/**
 * AppKitMessage for requesting sound capture status
 */
public class StatusMessage implements AppKitSynchronousMessage< StatusMessage.Delegate > {

    /**
     * Shared discriminator for recognising and casting this message.
     */
    public static Type TYPE = new Type();

    /**
     * Get the delegate class in which this message responds
     * @return  Delegate class
     */
    @Override
    public Class< StatusMessage.Delegate > getDelegateClass() {
        return StatusMessage.Delegate.class;
    }

    /**
     * Cast the delegate class
     *
     * @param callback The callback class
     *
     * @return Callback cast to the delegate class
     */
    @Override
    public StatusMessage.Delegate cast( AppKitMessageDelegate callback ) {
        // Returns null for a delegate of another type and for a null callback.
        return callback instanceof StatusMessage.Delegate ? (StatusMessage.Delegate) callback : null;
    }

    /**
     * Message name
     * @return Message name
     */
    @Override
    public String name() {
        return "Status";
    }

    /**
     * Whether the delegate is called synchronously
     * @return True when synchronous delegates callback is requested
     */
    @Override
    public boolean synchronousDelegate() {
        // Always true, so the status delegate is asked to be called synchronously.
        return true;
    }

    /**
     * Get a string representation of current message
     *
     * @return A string representation of this object
     */
    @Override
    public String toString( ) {
        // Prints only the name, since the message carries no fields.
        return String.format( "%s()", name() );
    }

    /**
     * Delegate for completion or failure of the message
     */
    public interface Delegate extends AppKitMessageDelegate {

        /**
         * Callback when the requested status has been delivered
         * @param status Sound capture status
         */
        void status( Status status );

        /**
         * Callback when sound status failed
         * @param reason Reason why sound status failed
         */
        void failure( String reason );
    }

    /**
     * AppKitMessage discriminator
     */
    public final static class Type implements AppKitMessage.Condition, AppKitMessage.Cast< StatusMessage > {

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

            // The class is not final, yet a subclass instance fails this exact class test. A null
            // message throws NullPointerException here.
            return StatusMessage.class == messageClass;
        }

        /**
         * Cast given AppKitMessage to the AppKitMessage class
         *
         * @param message  The message
         * @param callback The callback class
         *
         * @return Callback cast to the message class
         */
        public StatusMessage.Delegate cast( AppKitMessage< ? > message, AppKitMessageDelegate callback ) {
            // Only the message is tested. The callback is cast without an instanceof check, so the
            // caller must pass a Delegate or a ClassCastException follows.
            if ( is( message ) ) return (StatusMessage.Delegate) callback;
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
        public StatusMessage as( AppKitMessage< ? > message ) {
            // Returns null when the message is of another class.
            if( is( message ) ) return (StatusMessage) message;
            else return null;
        }
    }
}
