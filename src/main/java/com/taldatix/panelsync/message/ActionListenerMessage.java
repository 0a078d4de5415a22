/*
 * Defines a parameterless message whose delegate receives requestAction calls with an Action and a
 * busy flag. Its nested Type matcher recognises the message by exact class and narrows it with as.
 * The instance cast narrows a generic delegate to Delegate, or yields null.
 */
package com.taldatix.panelsync.message;

import com.taldatix.panelsync.Action;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class ActionListenerMessage implements AppKitMessage<ActionListenerMessage.Delegate> {
    
    /**
     * Shared matcher instance, so callers can test and narrow incoming messages through it instead
     * of writing instanceof.
     */
    public static Type TYPE = new Type();

    /**
     * public union type that works like java's instanceof for this message.
     */
    public static final class Type implements Condition, Cast<ActionListenerMessage> {
        @Override
        public boolean is(AppKitMessage message) {
            final Class c = message.getClass();
            // Exact class comparison. The class is final, so this agrees with instanceof for any
            // non-null message. A null message throws NullPointerException from getClass instead
            // of returning false.
            return ActionListenerMessage.class == c;
        }

        @Override
        public ActionListenerMessage as(AppKitMessage message) {
            if (is(message)) {
                return (ActionListenerMessage) message;
            }
            else {
                return null;
            }
        }

        
    }

    public interface Delegate extends AppKitMessageDelegate {
    	
    	void requestAction(Action action, boolean busy);
    	
    }

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    @Override
    public String toString() {
        // Formats to the bare name, without the empty parentheses most sibling messages append.
        return String.format("%s", name());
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
        return "ActionListener";
    }

}
