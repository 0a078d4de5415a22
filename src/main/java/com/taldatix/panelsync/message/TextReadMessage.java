package com.taldatix.panelsync.message;

import com.taldatix.panelsync.Text;

import java.util.List;
import java.util.Locale;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

/**
 * AppKitMessage for retrieving texts from the native layer
 */
public final class TextReadMessage implements AppKitMessage< TextReadMessage.Delegate > {

    /**
     * Shared discriminator for recognising and casting this message.
     */
    public static Type TYPE = new Type();

    /**
     * Get the delegate class in which this message responds
     * @return  Delegate class
     */
    @Override
    public Class< TextReadMessage.Delegate > getDelegateClass() {
        return TextReadMessage.Delegate.class;
    }

    /**
     * Cast the delegate class
     *
     * @param callback The callback class
     *
     * @return Callback cast to the delegate class
     */
    @Override
    public TextReadMessage.Delegate cast( AppKitMessageDelegate callback ) {
        // Returns null for a delegate of another type and for a null callback.
        return callback instanceof TextReadMessage.Delegate ? (TextReadMessage.Delegate) callback : null;
    }

    /**
     * Message name
     * @return Message name
     */
    @Override
    public String name() {
        return "TextRead";
    }

    /**
     * Get a string representation of current message
     *
     * @return A string representation of this object
     */
    @Override
    public String toString( ) {
        // The locale has no effect here, because only a string is formatted with %s.
        return String.format( Locale.getDefault(), "%s()", name() );
    }

    /**
     * Delegate for completion or failure of the message
     */
    public interface Delegate extends AppKitMessageDelegate {

        /**
         * Callback when the requested list of texts has been delivered
         * @param texts List of texts
         */
        void read( List< Text > texts );

        /**
         * Callback when reading the texts has failed
         * @param reason Reason why reading the texts failed
         */
        void failure( String reason );
    }

    /**
     * AppKitMessage discriminator
     */
    public static final class Type implements AppKitMessage.Condition, AppKitMessage.Cast< TextReadMessage > {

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
            return TextReadMessage.class == messageClass;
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
        public TextReadMessage as( AppKitMessage message ) {
            // Returns null rather than throwing when the message is of another class.
            if ( is( message ) ) return (TextReadMessage) message;
            else return null;
        }
    }
}
