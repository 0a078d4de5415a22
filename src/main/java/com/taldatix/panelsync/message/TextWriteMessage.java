package com.taldatix.panelsync.message;

import com.taldatix.panelsync.Text;
import com.taldatix.panelsync.TextType;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

/**
 * AppKitMessage for writing text to the native layer
 */
public final class TextWriteMessage implements AppKitMessage< TextWriteMessage.Delegate > {

    /**
     * Shared discriminator for recognising and casting this message.
     */
    public static Type TYPE = new Type();
    private final Text text;

    public TextWriteMessage( final String body, TextType textType ) {
        // The Text is built once here, so getText returns the same instance on every call. Body
        // and type are passed on without checks in this class.
        text = new Text( body, textType );
    }

    /**
     * Get the delegate class in which this message responds
     * @return  Delegate class
     */
    @Override
    public Class< TextWriteMessage.Delegate > getDelegateClass() {
        return TextWriteMessage.Delegate.class;
    }

    /**
     * Cast the delegate class
     *
     * @param callback The callback class
     *
     * @return Callback cast to the delegate class
     */
    @Override
    public TextWriteMessage.Delegate cast( AppKitMessageDelegate callback ) {
        // Returns null for a delegate of another type and for a null callback.
        return callback instanceof TextWriteMessage.Delegate ? (TextWriteMessage.Delegate) callback : null;
    }

    /**
     * Get the text that should be written
     * @return Text
     */
    public Text getText() {
        return text;
    }

    /**
     * Message name
     * @return Message name
     */
    @Override
    public String name() {
        return "TextWrite";
    }

    /**
     * Get a string representation of current message
     *
     * @return A string representation of this object
     */
    @Override
    public String toString( ) {
        // The text itself is not printed, only the name.
        return String.format( "%s()", name() );
    }

    /**
     * Delegate for completion or failure of the message
     */
    public interface Delegate extends AppKitMessageDelegate {

        /**
         * Callback when the requested line of text has been delivered
         * @param text Text that has been written
         */
        void wrote( Text text );

        /**
         * Callback when writing the given line of text has failed
         * @param text Text that should have been written
         * @param reason The reason why writing the given text has failed
         */
        void failure( Text text, String reason );
    }

    /**
     * AppKitMessage discriminator
     */
    public final static class Type implements AppKitMessage.Condition, AppKitMessage.Cast< TextWriteMessage > {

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
            return TextWriteMessage.class == messageClass;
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
        public TextWriteMessage as( AppKitMessage message ) {
            // Returns null when the message is of another class.
            if ( is( message ) ) return (TextWriteMessage) message;
            else return null;
        }
    }
}
