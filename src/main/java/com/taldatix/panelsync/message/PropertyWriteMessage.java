/*
 * Requests that a map of string properties be written to one PropertyWriteSource, with replies
 * through the Delegate declared at the end of the class. The Delegate receives wrote with the
 * properties, or failure with the properties and an error string. The single-pair constructor
 * stores an immutable singletonMap. The map constructor copies into a LinkedHashMap that keeps the
 * caller's order. Readers get an unmodifiable view through getProperties, and toString prints the
 * properties. The nested Type, shared as TYPE, matches by exact class and downcasts.
 */
package com.taldatix.panelsync.message;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class PropertyWriteMessage implements AppKitMessage<PropertyWriteMessage.Delegate> {

    public static PropertyWriteMessage.Type TYPE = new PropertyWriteMessage.Type();

    public enum PropertyWriteSource {
        USER,
        SESSION
    }

    private final Map<String, String> properties;
    private final PropertyWriteSource source;

    /**
     * Stores the pair as an immutable one-entry map, so the message holds exactly one property.
     */
    public PropertyWriteMessage(String key, String value, PropertyWriteSource source) {
        this.properties = Collections.singletonMap(key, value);
        this.source = source;
    }

    @Override
    public String name() {
        return "PropertyWrite";
    }

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }

    /**
     * Copies the entries, so later changes to the caller's map are not seen. A null map throws
     * NullPointerException.
     */
    public PropertyWriteMessage(Map<String, String> properties, PropertyWriteSource source) {
        this.properties = new LinkedHashMap<String, String>(properties);
        this.source = source;
    }

    /**
     * Wraps the stored map in a fresh read-only view on each call.
     */
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    public PropertyWriteSource getSource() {
        return source;
    }

    @Override
    public PropertyWriteMessage.Delegate cast(final AppKitMessageDelegate delegate) {
        PropertyWriteMessage.Delegate result;
        if (delegate instanceof PropertyWriteMessage.Delegate) {
            result = (PropertyWriteMessage.Delegate) delegate;
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("%s(properties=%s)", name(), getProperties());
    }

    public static final class Type
            implements
                AppKitMessage.Condition, AppKitMessage.Cast<PropertyWriteMessage> {

        @Override
        public boolean is(AppKitMessage<?> message) {
            Class<?> c = message.getClass();
            return PropertyWriteMessage.class == c;
        }

        @Override
        public PropertyWriteMessage as(AppKitMessage<?> message) {
            PropertyWriteMessage result;
            if (is(message)) {
                result = (PropertyWriteMessage) message;
            } else {
                result = null;
            }
            return result;
        }

    }

    public interface Delegate extends AppKitMessageDelegate {
        void wrote(Map<String, String> properties);
        void failure(Map<String, String> properties, String error);
    }

}
