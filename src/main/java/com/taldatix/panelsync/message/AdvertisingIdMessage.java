/*
 * Defines a parameterless request for the advertising ID, answered through Delegate with either
 * advertisingId or failure. It implements the synchronous message variant and reports true from
 * synchronousDelegate. Type matches the message by exact class, and both Type.cast and the
 * instance cast hand back the callback as Delegate.
 */
package com.taldatix.panelsync.message;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;
import org.quanodor.appkit.AppKitSynchronousMessage;

public final class AdvertisingIdMessage implements AppKitSynchronousMessage<AdvertisingIdMessage.Delegate> {
    
    public static Type TYPE = new Type();

    /**
     * public union type that works like java's instanceof for this message.
     */
    public static final class Type implements Condition, Cast<AdvertisingIdMessage> {
        /**
         * Returns null for any other message type. For a match the callback is cast without an
         * instanceof check, unlike the instance cast below, which yields null for a non-Delegate.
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
            // Exact class test. With the class final this matches every AdvertisingIdMessage, and
            // a null message throws NullPointerException at getClass.
            return AdvertisingIdMessage.class == c;
        }

        @Override
        public AdvertisingIdMessage as(AppKitMessage message) {
            if (is(message)) {
                return (AdvertisingIdMessage) message;
            }
            else {
                return null;
            }
        }

        
    }

    /**
     * used to retrieve the advertising ID
     *
     * @see AdvertisingIdMessage
     */
    public interface Delegate extends AppKitMessageDelegate {
    	
    	/**
         * returns the advertising id.
    	 *   
    	 * @param advertisingId the advertising id.
    	 */
    	void advertisingId(String advertisingId);
    	
    	/**
    	 *   
    	 * @param reason The reason for the failure. 
    	 */
    	void failure(String reason);
    	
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
            return (Delegate) delegate;
        }
        else {
            return null;
        }
    }

    @Override
    public String name() {
        return "AdvertistingId";
    }

    @Override
    public boolean synchronousDelegate() {
        return true;
    }
}
