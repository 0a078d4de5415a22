package com.taldatix.panelsync.message;

import java.nio.ByteBuffer;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

/**
 * AppKitMessage for setting up a listener to receive spectrum data.
 */
public class SpectrumListenerMessage implements AppKitMessage< SpectrumListenerMessage.Delegate > {

    /**
     * Shared discriminator for recognising and casting this message.
     */
    public static Type TYPE = new Type();

    /**
     * Get the delegate class in which this message responds
     * @return  Delegate class
     */
    @Override
    public Class< SpectrumListenerMessage.Delegate > getDelegateClass() {
        return SpectrumListenerMessage.Delegate.class;
    }

    /**
     * Cast the delegate class
     *
     * @param callback The callback class
     *
     * @return Callback cast to the delegate class
     */
    @Override
    public SpectrumListenerMessage.Delegate cast( AppKitMessageDelegate callback ) {
        // Returns null for a delegate of another type and for a null callback.
        return callback instanceof SpectrumListenerMessage.Delegate ? (SpectrumListenerMessage.Delegate) callback : null;
    }

    /**
     * Message name
     * @return Message name
     */
    @Override
    public String name() {
        // This name differs from the class name. Recognise these messages through Type, not
        // through this string.
        return "SpectrumAnalyzer";
    }

    /**
     * Get a string representation of current message
     *
     * @return A string representation of this object
     */
    @Override
    public String toString( ) {
        // Prints only the name, since the message carries no fields.
        return String.format( "%s",
                              name() );
    }

    /**
     * Delegate for completion or failure of the message
     */
    public interface Delegate extends AppKitMessageDelegate {

        /**
         * Callback when the current spectrum has been delivered
         * @param spectrum Current spectrum
         */
        void spectrum( ByteBuffer spectrum );
    }

    /**
     * AppKitMessage discriminator
     */
    public final static class Type implements AppKitMessage.Condition, AppKitMessage.Cast< SpectrumListenerMessage > {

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

            // The class is not final, yet a subclass instance fails this exact class test, so both
            // is and as reject it. A null message throws NullPointerException here.
            return SpectrumListenerMessage.class == messageClass;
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
        public SpectrumListenerMessage as( AppKitMessage message ) {
            // Returns null whenever is rejects the message.
            if ( is( message ) ) return (SpectrumListenerMessage) message;
            else return null;
        }
    }
}
