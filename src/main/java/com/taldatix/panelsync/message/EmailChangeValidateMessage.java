/*
 * Submits a token that validates an email change. Success is reported through
 * Delegate.emailChanged, and failure carries a reason plus flags for whether the user can recover
 * and whether a restart is needed. The token is fixed at construction and exposed through
 * getToken. Type matches the message by exact class and narrows messages and callbacks.
 */
package com.taldatix.panelsync.message;

import androidx.annotation.NonNull;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class EmailChangeValidateMessage implements AppKitMessage<EmailChangeValidateMessage.Delegate> {
    
    public static Type TYPE = new Type();

    /**
     * public union type that works like java's instanceof for this message.
     */
    public static final class Type implements Condition, Cast<EmailChangeValidateMessage> {
        /**
         * A non-matching message yields null. A matching one casts the callback unchecked, so a
         * non-Delegate callback throws ClassCastException.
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
            return EmailChangeValidateMessage.class == c;
        }

        @Override
        public EmailChangeValidateMessage as(AppKitMessage<?> message) {
            if (is(message)) {
                return (EmailChangeValidateMessage) message;
            }
            else {
                return null;
            }
        }

        
    }

    /**
    * used for validating an email change request.
    *
    */
    private final String token;

    /**
    * used to validate a change to the email address.
    *
    * @param token used for validating an email change request.
    */
    public EmailChangeValidateMessage(@NonNull String token) {
        // Kept as given. @NonNull is not enforced at runtime, so a null can still reach getToken.
        this.token = token;
    }

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    public String getToken() {
        return this.token;
    }
    
    @Override
    public String toString() {
        // Omits the token, printing only EmailChangeValidate().
        return String.format("%s()", name());
    }

    @Override
    public Delegate cast(AppKitMessageDelegate delegate) {
        if (delegate instanceof Delegate) {
            // Null for any delegate that does not implement Delegate, including null itself.
            return (Delegate) delegate;
        }
        else {
            return null;
        }
    }

    @Override
    public String name() {
        return "EmailChangeValidate";
    }

    public interface Delegate extends AppKitMessageDelegate {
    	
    	void emailChanged();
    	
    	/**
    	 * The two flags are separate booleans, so a failure may report any of the four
    	 * combinations alongside its reason text.
    	 */
    	void failure(boolean userRecoverable, boolean requiresRestart, String reason);
    	
    }

}
