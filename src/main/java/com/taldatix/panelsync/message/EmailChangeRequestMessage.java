/*
 * Requests that the email address be changed to a new address given at construction. The outcome
 * is reported through Delegate as emailChangeRequested or failure, and the address is read back
 * with getEmail. Type recognises the message by exact class and can narrow its callback to
 * Delegate.
 */
package com.taldatix.panelsync.message;

import androidx.annotation.NonNull;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class EmailChangeRequestMessage implements AppKitMessage<EmailChangeRequestMessage.Delegate> {
    
    public static Type TYPE = new Type();

    /**
     * public union type that works like java's instanceof for this message.
     */
    public static final class Type implements Condition, Cast<EmailChangeRequestMessage> {
        /**
         * Pairs the message check with callback narrowing. A non-matching message gives null, and
         * a matching one casts the callback unchecked, throwing ClassCastException if it lacks
         * Delegate.
         */
        public Delegate cast(AppKitMessage<?> message, AppKitMessageDelegate callback){
            if(is(message)) {
                return (Delegate) callback;
            }
            else {
                return null;
            }
        }

        @Override
        public boolean is(AppKitMessage<?> message) {
            final Class c = message.getClass();
            // The class is final, so exact equality behaves like instanceof except that a null
            // message throws NullPointerException.
            return EmailChangeRequestMessage.class == c;
        }

        @Override
        public EmailChangeRequestMessage as(AppKitMessage<?> message) {
            if (is(message)) {
                return (EmailChangeRequestMessage) message;
            }
            else {
                return null;
            }
        }

        
    }

    /**
    * the new email address
    *
    */
    private final String email;

    /**
    * used to request a change to the email address.
    *
    * @param email the new email address
    */
    public EmailChangeRequestMessage(@NonNull String email) {
        // Stored as given. The @NonNull annotation states the expectation but performs no runtime
        // check.
        this.email = email;
    }

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    public String getEmail() {
        return this.email;
    }
    
    @Override
    public String toString() {
        // Only the name and empty parentheses, so the address stays out of the formatted string.
        return String.format("%s()", name());
    }

    @Override
    public Delegate cast(AppKitMessageDelegate delegate) {
        if (delegate instanceof Delegate) {
            return (Delegate) delegate;
        }
        else {
            return null;
        }
    }

    @Override
    public String name() {
        return "EmailChangeRequest";
    }

    public interface Delegate extends AppKitMessageDelegate {
    	
    	void emailChangeRequested();
    	
    	void failure(String reason);
    	
    }

}
