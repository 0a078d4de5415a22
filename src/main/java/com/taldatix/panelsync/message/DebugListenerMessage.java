/*
 * Registers a listener for debug output, passing each line to Delegate.debug. A single flag asks
 * for debug history. It is fixed at construction, false by default, and read back with getHistory.
 * Type matches the message by exact class and narrows messages with as.
 */
package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class DebugListenerMessage implements AppKitMessage<DebugListenerMessage.Delegate> {
    
    public static Type TYPE = new Type();

    /**
     * public union type that works like java's instanceof for this message.
     */
    public static final class Type implements Condition, Cast<DebugListenerMessage> {
        @Override
        public boolean is(AppKitMessage message) {
            final Class c = message.getClass();
            // Final class, so exact equality accepts every DebugListenerMessage and rejects all
            // other message types.
            return DebugListenerMessage.class == c;
        }

        @Override
        public DebugListenerMessage as(AppKitMessage message) {
            if (is(message)) {
                return (DebugListenerMessage) message;
            }
            else {
                return null;
            }
        }

        
    }

    public interface Delegate extends AppKitMessageDelegate {
    	
    	void debug(String message);
    	
    }

    /**
    * enable debug history
    *
    */
    private final boolean history;

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    public boolean getHistory() {
        return this.history;
    }
    
    @Override
    public String toString() {
        // Only the name is printed, so the history flag does not show in the string.
        return String.format("%s", name());
    }

    public DebugListenerMessage(boolean history) {
        this.history = history;
    }

    public DebugListenerMessage() {
    	// Chains to the flag constructor with history off, so getHistory returns false.
    	this(false);
    }

    @Override
    public Delegate cast(AppKitMessageDelegate delegate) {
        if (delegate instanceof Delegate) {
            // A delegate not implementing Delegate, or a null one, gives null.
            return (Delegate) delegate;
        }
        else {
            return null;
        }
    }

    @Override
    public String name() {
        return "DebugListener";
    }

}
