/*
 * Carries a token to be authenticated and reports the outcome through Delegate. The result is
 * either authenticated, or failure with flags saying whether the user can recover and whether a
 * restart is needed. The token is fixed at construction and read back with getToken. Type matches
 * the message by exact class.
 */
package com.taldatix.panelsync.message;

import androidx.annotation.NonNull;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class AuthenticateMessage implements AppKitMessage<AuthenticateMessage.Delegate> {
    
    public static Type TYPE = new Type();

    /**
     * public union type that works like java's instanceof for this message.
     */
    public static final class Type implements Condition, Cast<AuthenticateMessage> {
        /**
         * A non-matching message gives null. A matching one casts the callback unchecked, so a
         * callback lacking Delegate throws ClassCastException.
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
            return AuthenticateMessage.class == c;
        }

        @Override
        public AuthenticateMessage as(AppKitMessage<?> message) {
            if (is(message)) {
                return (AuthenticateMessage) message;
            }
            else {
                return null;
            }
        }

        
    }

    /**
     * Final and set once, so every reader sees the same token for the life of the message.
     */
    private final String token;

    public AuthenticateMessage(@NonNull String token) {
        // Stored as given. @NonNull is an annotation only, so the constructor does not reject null
        // at runtime.
        this.token = token;
    }

    public interface Delegate extends AppKitMessageDelegate {
    	
    	void authenticated();
    	
    	void failure(boolean userRecoverable, boolean requiresRestart, String reason);
    	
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
        // Prints only the name and empty parentheses, so the token never appears in the formatted
        // string.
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
        return "Authenticate";
    }

}
