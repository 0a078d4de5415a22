/*
 * Wraps one line of debug text as a message whose delegate type is the library's NoOp delegate, so
 * getDelegateClass and cast deal in NoOp. The text is fixed at construction, exposed by getMessage
 * and included in toString. Type recognises the message by exact class.
 */
package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class DebugMessage implements AppKitMessage<AppKitMessageDelegate.NoOp> {
    
    public static Type TYPE = new Type();

    /**
     * public union type that works like java's instanceof for this message.
     */
    public static final class Type implements Condition, Cast<DebugMessage> {
        @Override
        public boolean is(AppKitMessage message) {
            final Class c = message.getClass();
            return DebugMessage.class == c;
        }

        @Override
        public DebugMessage as(AppKitMessage message) {
            if (is(message)) {
                return (DebugMessage) message;
            }
            else {
                return null;
            }
        }

        
    }

    public interface Delegate extends AppKitMessageDelegate {
    	
    	/**
    	 *   
    	 * @param reason The reason the message failed 
    	 */
    	void failure(String reason);
    	
    	void log(String message);
    	
    }

    /**
    * the debug message text
    *
    */
    private final String message;

    @Override
    public Class<AppKitMessageDelegate.NoOp> getDelegateClass() {
        return AppKitMessageDelegate.NoOp.class;
    }
    
    public String getMessage() {
        return this.message;
    }
    
    @Override
    public String toString() {
        // Includes the text, so new DebugMessage("ready") prints as Debug(ready), and a null text
        // prints as Debug(null).
        return String.format("%s(%s)", name(), getMessage());
    }

    /**
     *
     * @param message the debug message text
     */
    public DebugMessage(String message) {
        // Stored as given, null included; nothing here checks or trims it.
        this.message = message;
    }

    @Override
    public AppKitMessageDelegate.NoOp cast(AppKitMessageDelegate delegate) {
        // Returns the delegate only when it is a NoOp; any other delegate gives null.
        if (delegate instanceof AppKitMessageDelegate.NoOp) {
            return (AppKitMessageDelegate.NoOp) delegate;
        }
        else {
            return null;
        }
    }

    @Override
    public String name() {
        return "Debug";
    }

}
