/*
 * Defines a parameterless, non-final message whose delegate is told an Action's busy state through
 * actionStatus. The nested Type matcher tests messages by exact class and narrows them with as.
 * Once the message matches, Type.cast narrows a callback. The instance cast narrows a delegate by
 * instanceof.
 */
package com.taldatix.panelsync.message;

import com.taldatix.panelsync.Action;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public class ActionStatusMessage implements AppKitMessage<ActionStatusMessage.Delegate> {
                    
    public static Type TYPE = new Type();

    /**
     * public union type that works like java's instanceof for this message.
     */
    public static final class Type implements Condition, Cast<ActionStatusMessage> {
        /**
         * Narrows the callback only when the message matches. The cast is unchecked against
         * Delegate, so a matching message paired with a callback that does not implement Delegate
         * throws ClassCastException rather than returning null.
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
            // The class is not final, so a subclass instance gives false here even though
            // instanceof would accept it.
            return ActionStatusMessage.class == c;
        }

        @Override
        public ActionStatusMessage as(AppKitMessage<?> message) {
            if (is(message)) {
                return (ActionStatusMessage) message;
            }
            else {
                return null;
            }
        }

        
    }

    public interface Delegate extends AppKitMessageDelegate {
    	
    	void actionStatus(Action action, boolean busy);
    	
    }

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    @Override
    public String toString() {
        return String.format("%s()", name());
    }

    @Override
    public Delegate cast(AppKitMessageDelegate delegate) {
        if (delegate instanceof Delegate) {
            // Returns null for any delegate that does not implement Delegate, including a null
            // delegate, since instanceof is false for null.
            return (Delegate) delegate;
        }
        else {
            return null;
        }
    }

    @Override
    public String name() {
        return "ActionStatus";
    }

}
