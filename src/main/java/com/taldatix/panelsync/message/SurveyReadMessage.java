package com.taldatix.panelsync.message;

import com.taldatix.panelsync.Survey;

import java.util.Locale;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

/**
 * AppKitMessage for retrieving survey information
 */
public final class SurveyReadMessage implements AppKitMessage< SurveyReadMessage.Delegate > {

    /**
     * Shared discriminator for recognising and casting this message.
     */
    public static Type TYPE = new Type();
    /**
     * Set only in the constructor. There is no setter.
     */
    private int id;

    /**
     * An id is required, since there is no no-argument constructor.
     */
    public SurveyReadMessage( int id ) {
        this.id = id;
    }

    /**
     * Get the delegate class in which this message responds
     * @return  Delegate class
     */
    @Override
    public Class< SurveyReadMessage.Delegate > getDelegateClass() {
        return SurveyReadMessage.Delegate.class;
    }

    /**
     * Cast the delegate class
     *
     * @param callback The callback class
     *
     * @return Callback cast to the delegate class
     */
    @Override
    public SurveyReadMessage.Delegate cast( AppKitMessageDelegate callback ) {
        // Returns null for a delegate of another type and for a null callback.
        return callback instanceof SurveyReadMessage.Delegate ? (SurveyReadMessage.Delegate) callback : null;
    }

    public int getId() {
        return id;
    }
    /**
     * Message name
     * @return Message name
     */
    @Override
    public String name() {
        return "SurveyRead";
    }

    /**
     * Get a string representation of current message
     *
     * @return A string representation of this object
     */
    @Override
    public String toString( ) {
        // The locale has no effect on a plain %s. The id is not printed.
        return String.format( Locale.getDefault(), "%s()", name() );
    }

    /**
     * Delegate for completion or failure of the message
     */
    public interface Delegate extends AppKitMessageDelegate {

        /**
         * Callback when the requested survey has been delivered
         * @param survey The survey that has been read
         */
        void read( Survey survey );

        /**
         * Callback when reading the requested survey has failed
         * @param reason The reason why reading the requested survey failed
         */
        void failure( String reason );
    }

    /**
     * AppKitMessage discriminator
     */
    public static final class Type implements AppKitMessage.Condition, AppKitMessage.Cast< SurveyReadMessage > {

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
            return SurveyReadMessage.class == messageClass;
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
        public SurveyReadMessage as( AppKitMessage message ) {
            // Returns null when the message is of another class.
            if ( is( message ) ) return (SurveyReadMessage) message;
            else return null;
        }
    }
}
