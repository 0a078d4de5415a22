/*
 * Defines a parameterless request for the Configuration, answered through Delegate with configured
 * or failure. Type recognises the message by exact class, narrows a message with as and narrows a
 * callback with cast. The instance cast narrows a delegate by instanceof and returns null
 * otherwise.
 */
package com.taldatix.panelsync.message;

import com.taldatix.panelsync.Configuration;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class ConfigurationMessage implements AppKitMessage<ConfigurationMessage.Delegate> {
    
    public static Type TYPE = new Type();

    /**
     * public union type that works like java's instanceof for this message.
     */
    public static final class Type implements Condition, Cast<ConfigurationMessage> {
        /**
         * Checks only the message. For a match the callback is cast unchecked, so a callback
         * lacking Delegate throws ClassCastException instead of giving null.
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
        public boolean is(AppKitMessage message) {
            final Class c = message.getClass();
            // Exact class equality. With the class final this matches every ConfigurationMessage,
            // and a null message throws NullPointerException at getClass.
            return ConfigurationMessage.class == c;
        }

        @Override
        public ConfigurationMessage as(AppKitMessage message) {
            if (is(message)) {
                return (ConfigurationMessage) message;
            }
            else {
                return null;
            }
        }

        
    }

    /**
     * used for retrieving the configuration
     * 
     * @see ConfigurationMessage
     */
    public interface Delegate extends AppKitMessageDelegate {
    	
    	/**
    	 *   
    	 * @param configuration the configuration 
    	 */
    	void configured(Configuration configuration);
    	
    	/**
    	 *   
    	 * @param reason The reason for the failure 
    	 */
    	void failure(String reason);
    	
    }

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    @Override
    public String toString() {
        // Formats as Configuration() since the message carries no fields.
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
        return "Configuration";
    }

}
