/*
 * Defines a parameterless request to cancel a pending email change, answered through Delegate with
 * emailChangeCanceled or failure. Type identifies the message by exact class and narrows both
 * message and callback. The instance cast narrows a delegate by instanceof.
 */
package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class EmailChangeCancelMessage implements AppKitMessage<EmailChangeCancelMessage.Delegate> {
    
    public static Type TYPE = new Type();

    /**
     * public union type that works like java's instanceof for this message.
     */
    public static final class Type implements Condition, Cast<EmailChangeCancelMessage> {
        /**
         * Returns the callback as Delegate when the message is this type. The cast is unchecked,
         * so a callback not implementing Delegate throws ClassCastException.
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
            // Exact class test. A null message throws NullPointerException at getClass rather than
            // returning false.
            return EmailChangeCancelMessage.class == c;
        }

        @Override
        public EmailChangeCancelMessage as(AppKitMessage<?> message) {
            if (is(message)) {
                return (EmailChangeCancelMessage) message;
            }
            else {
                return null;
            }
        }

        
    }

    /**
     * used for canceling an email change request.
     * 
     * @see EmailChangeCancelMessage
     */
    public interface Delegate extends AppKitMessageDelegate {
    	
    	void emailChangeCanceled();
    	
    	void failure(String reason);
    	
    }

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    @Override
    public String toString() {
        // Prints EmailChangeCancel() since the message has no fields.
        return String.format("%s()", name());
    }

    @Override
    public Delegate cast(AppKitMessageDelegate delegate) {
        if (delegate instanceof Delegate) {
            // Null comes back for a delegate that does not implement Delegate, including a null
            // delegate.
            return (Delegate) delegate;
        }
        else {
            return null;
        }
    }

    @Override
    public String name() {
        return "EmailChangeCancel";
    }

}
