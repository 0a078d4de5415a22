package com.taldatix.panelsync.message;

import com.taldatix.panelsync.Profile;
import com.taldatix.panelsync.RejectReason;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

/**
 * AppKitMessage to start sound recording
 */
public final class StartMessage implements AppKitMessage< AppKitMessageDelegate.NoOp > {

    /**
     * Shared discriminator for recognising and casting this message.
     */
    public static Type TYPE = new Type();
    private boolean captureWhileSuspended;
    private final boolean interactive;
    private Map< String, String > info;
    private boolean internal;
    private boolean interval;
    /**
     * Stays null until setProfile is called.
     */
    private Profile profile;
    private final EnumSet< RejectReason > rejectReason;

    /**
     * Defaults to non-interactive.
     */
    public StartMessage( ) {
        this( false );
    }

    public StartMessage( boolean interactive ) {
        this.interactive = interactive;
        // Reject reasons start empty. The field is final, so callers fill this set through
        // getRejectReason.
        rejectReason = EnumSet.noneOf( RejectReason.class );
        // Interval support and capture while suspended both default to true. The internal flag
        // defaults to false.
        interval = true;
        captureWhileSuspended = true;
        // Infos keep the order in which they were inserted.
        info = new LinkedHashMap<>();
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
     * Message name
     * @return Message name
     */
    @Override
    public String name() {
        return "Start";
    }

    /**
     * Get additional infos
     * @return Additional infos
     */
    public Map< String, String > getInfo() {
        // Returns the map held by this message, so callers add infos by writing into it.
        return info;
    }

    /**
     * Get profile if set
     * @return Profile or null if not set
     */
    public Profile getProfile( ) {
        return profile;
    }

    /**
     * Get reject reason
     * @return Reject reason
     */
    public EnumSet< RejectReason > getRejectReason( ) {
        // Returns the set held by this message. Changes made by one caller are seen by every later
        // reader.
        return rejectReason;
    }

    /**
     * Returns the capture while suspended flag. If true sounds will be recognized while suspended.
     *
     * @return Capture while suspended
     */
    public boolean isCaptureWhileSuspended( ) {
        return captureWhileSuspended;
    }

    /**
     * Test if interaction with a user is allowed
     * @return True when interactivity is allowed
     */
    public boolean isInteractive( ) {
        return interactive;
    }

    /**
     * Test whether this is an internal start
     * @return Internal start
     */
    public boolean isInternal( ) {
        return internal;
    }

    /**
     * Test whether interval is supported or not
     *
     * @return Interval supported or not
     */
    public boolean isIntervalSupported( ) {
        return interval;
    }

    /**
     * Set capture while suspended flag. If true sounds will be captured while suspended.
     *
     * @param captureWhileSuspended Capture while suspended
     */
    public void setCaptureWhileSuspended( boolean captureWhileSuspended ) {
        this.captureWhileSuspended = captureWhileSuspended;
    }


    /**
     * Set internal state
     * @param internal Internal state
     */
    public void setInternal( boolean internal ) {
        this.internal = internal;
    }

    /**
     * Set whether interval is supported or not
     *
     * @param intervalSupported Whether interval is supported or not
     */
    public void setIntervalSupported( boolean intervalSupported ) {
        this.interval = intervalSupported;
    }

    /**
     * Set profile
     * @param profile Profile or null if not set
     */
    public void setProfile( Profile profile ) {
        this.profile = profile;
    }

    /**
     * Get a string representation of current message
     *
     * @return A string representation of this object
     */
    @Override
    public String toString( ) {
        // Prints only the interactive flag. Profile, infos, reject reasons and the other flags are
        // left out.
        return String.format( "%s(interactive=%b)", name(), isInteractive() );
    }

    /**
     * AppKitMessage discriminator
     */
    public static final class Type implements AppKitMessage.Condition, AppKitMessage.Cast< StartMessage > {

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
            return StartMessage.class == messageClass;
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
        public StartMessage as( AppKitMessage message ) {
            // Returns null when the message is of another class.
            if ( is( message ) ) return (StartMessage) message;
            else return null;
        }
    }
}
