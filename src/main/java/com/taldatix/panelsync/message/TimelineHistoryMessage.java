package com.taldatix.panelsync.message;

import com.taldatix.panelsync.TimelineEvent;

import java.util.List;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

/**
 * AppKitMessage for requesting timeline events starting at a specific timeline event
 */
public final class TimelineHistoryMessage implements AppKitMessage< TimelineHistoryMessage.Delegate > {

    /**
     * Shared discriminator for recognising and casting this message.
     */
    public static Type TYPE = new Type();
    /**
     * The event from which history is requested. It is fixed at construction and has no default.
     */
    private final long timelineEventId;

    public TimelineHistoryMessage( long timelineEventId ) {
        this.timelineEventId = timelineEventId;
    }

    /**
     * Get the delegate class in which this message responds
     * @return  Delegate class
     */
    @Override
    public Class< TimelineHistoryMessage.Delegate > getDelegateClass() {
        return TimelineHistoryMessage.Delegate.class;
    }

    /**
     * Cast the delegate class
     *
     * @param callback The callback class
     *
     * @return Callback cast to the delegate class
     */
    @Override
    public TimelineHistoryMessage.Delegate cast( AppKitMessageDelegate callback ) {
        // Returns null for a delegate of another type and for a null callback.
        return callback instanceof TimelineHistoryMessage.Delegate ? (TimelineHistoryMessage.Delegate) callback : null;
    }

    /**
     * Get the timeline event id
     * @return Timeline event id
     */
    public long getTimelineEventId() {
        return timelineEventId;
    }

    /**
     * Message name
     * @return Message name
     */
    @Override
    public String name() {
        return "TimelineHistory";
    }

    /**
     * Get a string representation of current message
     *
     * @return A string representation of this object
     */
    @Override
    public String toString( ) {
        // The timeline event id is not printed, so two requests for different events look the same
        // here.
        return String.format( "%s()", name() );
    }

    /**
     * Delegate for completion or failure of the message
     */
    public interface Delegate extends AppKitMessageDelegate {

        /**
         * Callback when the requested timeline has been delivered
         * @param historyTimelineEvents Timeline events that have been read
         */
        void read( List< TimelineEvent > historyTimelineEvents );

        /**
         * Callback when reading the timeline history has failed
         * @param reason The reason why reading the timeline history has failed
         */
        void failure( String reason );
    }

    /**
     * AppKitMessage discriminator
     */
    public final static class Type implements AppKitMessage.Condition, AppKitMessage.Cast< TimelineHistoryMessage > {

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
            return TimelineHistoryMessage.class == messageClass;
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
        public TimelineHistoryMessage as( AppKitMessage message ) {
            // Returns null rather than throwing when the message is of another class.
            if ( is( message ) ) return (TimelineHistoryMessage) message;
            else return null;
        }
    }
}
